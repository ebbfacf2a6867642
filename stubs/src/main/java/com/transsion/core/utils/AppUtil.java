package com.transsion.core.utils;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.transsion.core.CoreUtil;

/**
 * Stand-in for the maker's app info helper: reads this app's package from the PackageManager.
 */
public class AppUtil {

    public static String getPkgName() {
        return CoreUtil.getContext().getPackageName();
    }

    public static long getVersionCode() {
        PackageInfo info = getPackageInfo();
        return info == null ? 0 : info.getLongVersionCode();
    }

    public static String getVersionName() {
        PackageInfo info = getPackageInfo();
        return info == null ? "" : info.versionName;
    }

    private static PackageInfo getPackageInfo() {
        try {
            return CoreUtil.getContext().getPackageManager().getPackageInfo(getPkgName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
