/*
 * Keeps a process-wide list of extra app IDs, each reduced to its first four digits, without
 * duplicates. Lookups walk the copy-on-write list, so reads can run alongside additions.
 */
package com.transsion.athena.data;

import android.util.Log;

import com.transsion.athena.utils.AthenaUtils;

import java.util.concurrent.CopyOnWriteArrayList;

public class MultiApps {

    private static CopyOnWriteArrayList<Integer> appIds = new CopyOnWriteArrayList<>();

    /**
     * Only the first four characters are kept, so 10261234 becomes 1026. An ID shorter than four
     * characters, such as 123, makes substring throw.
     */
    public static void addAppId(int appid) {
        String appStr = String.valueOf(appid);
        appStr = appStr.substring(0, 4);
        if (!isSupport(appStr)) {
            appIds.add(Integer.parseInt(appStr));
        }
    }

    public static boolean isSupport(int appId) {
        for (Integer appid : appIds) {
            if (appid == appId) {
                return true;
            }
        }
        return false;
    }

    /**
     * If the text does not parse, the error is logged and the lookup goes on with 0.
     */
    public static boolean isSupport(String appStr) {

        int appId = 0;
        try {
            appId = Integer.parseInt(appStr);
        } catch (Throwable tr) {
            AthenaUtils.LOG.e(Log.getStackTraceString(tr));
        }

        for (Integer appid : appIds) {
            if (appid == appId) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the live list itself, so changes made by the caller show up in later lookups.
     */
    public static CopyOnWriteArrayList<Integer> getExtAppIds() {
        return appIds;
    }
}
