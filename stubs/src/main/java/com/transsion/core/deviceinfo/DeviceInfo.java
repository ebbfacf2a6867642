package com.transsion.core.deviceinfo;

import android.provider.Settings;

import com.transsion.core.CoreUtil;

/**
 * Stand-in for the maker's device info library. The advertising id belongs to an ad service that
 * is not rebuilt here: it answers "", as a device without one does.
 */
public class DeviceInfo {

    public static String getGAId() {
        return "";
    }

    public static String getAndroidID() {
        return Settings.Secure.getString(CoreUtil.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
