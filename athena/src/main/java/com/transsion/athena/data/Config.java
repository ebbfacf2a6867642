package com.transsion.athena.data;

import android.os.Bundle;

import com.transsion.athena.constant.Constants;
import com.transsion.athena.utils.AthenaUtils;

public class Config {

    /**
     * Selects the host for every URL getter, and defaults to the online host.
     */
    private static boolean test = false;

    private static String sessionId = "";
    private static int sessionTid = 0;
    private static Bundle sessionData;
    private static long lastTrackTime;
    private static long sessionInterval = Constants.SESSION_INTERVAL;

    private static String channel = "";

    private static String dataPath = "";

    /**
     * The default is a no-op, so getStepCallBack returns a usable object even if no callback was
     * set, unless setStepCallBack was given null.
     */
    private static StepCallBack stepCallBack = new StepCallBack() {
        @Override
        public void step(int step, int code, String info) {

        }
    };

    public static void setTest(boolean isTest) {
        test = isTest;
    }

    public static String getHost() {
        return "https://" + getHostUrl();
    }

    public static String getHostUrl() {
        if (test) {
            return Constants.TEST_HOST;
        }
        return Constants.ONLINE_HOST;
    }

    public static String getLogConfigUrl() {
        return getHost() + Constants.LOG_CONFIG_URL;
    }

    public static String getUploadUrl() {
        return getHost() + Constants.UPLOAD_URL;
    }

    public static String getAthenaConfigUrl() {
        return getHost() + Constants.ATHENA_CONFIG_URL;
    }

    public static void setChannel(String ch) {
        channel = ch;
    }

    public static String getChannel() {
        return channel;
    }

    public static StepCallBack getStepCallBack() {
        return stepCallBack;
    }

    public static void setStepCallBack(StepCallBack stepCallBack) {
        Config.stepCallBack = stepCallBack;
    }

    public static void setSessionId(String sessionId) {
        Config.sessionId = sessionId;
    }

    public static String getSessionId() {
        return sessionId;
    }

    public static void setSessionData(Bundle bundle) {
        sessionData = bundle;
    }

    public static void setSessionTid(int tid) {
        sessionTid = tid;
    }

    public static int getSessionTid() {
        return sessionTid;
    }

    public static Bundle getSessionData() {
        return sessionData;
    }

    public static void setLastTrackTime(long time) {
        lastTrackTime = time;
    }

    public static long getLastTrackTime() {
        return lastTrackTime;
    }

    /**
     * A value of 0 is ignored and keeps the previous interval, while any other value is stored as
     * given, even if it is negative or short; getSessionInterval applies the range check.
     */
    public static void setSessionInterval(long interval) {
        if (interval != 0) {
            sessionInterval = interval;
            AthenaUtils.LOG.i("set sessionInterval:" + interval);
        }
    }

    /**
     * Values under five minutes are not clamped to five minutes; they fall back to the ten-minute
     * default. For example, a stored 120,000 or -1 returns 600,000, while 300,000 returns 300,000.
     */
    public static long getSessionInterval() {
        // set session interval >= 5 mins
        if (sessionInterval < Constants.SESSION_INTERVAL_MIN) {
            return Constants.SESSION_INTERVAL;
        }
        return sessionInterval;
    }

    public static String getDataPath() {
        return dataPath;
    }

    public static void setDataPath(String folder) {
        dataPath = folder;
    }

    private static boolean forbidUpload;

    public static void setForbidUpload(boolean forbid) {
        forbidUpload = forbid;
    }

    public static boolean getForbidUpload() {
        return forbidUpload;
    }

}
