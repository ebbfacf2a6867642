/*
 * Shared constants for the data recorder: the test and online hosts, the endpoint paths that
 * Config appends to the chosen host, file-name prefixes, and size and time limits. Time values are
 * in milliseconds and size values are in bytes.
 */
package com.transsion.athena.constant;

public final class Constants {

    public final static String TEST_HOST = "ds-test.service.example";
    public final static String ONLINE_HOST = "ds.service.example";

    public static final String LOG_CONFIG_URL = "/logconf/v2/uploadconf";
    public static final String ATHENA_CONFIG_URL = "/logconf/v1/secret";
    public final static String UPLOAD_URL = "/athena/checkpoint/v1/upload";

    public static final String FOLDER = "data_recorder";
    public static final String REAL_TIME_PREFIX = "r_";
    public static final String FIXED_TIME_PREFIX = "f_";

    /**
     * Evaluates to 3,072,000 bytes.
     */
    public static final int ATHENA_CACHE_FILE_SIZE = 3072 * 1000;
    /**
     * Evaluates to 921,600 bytes.
     */
    public static final int PACKAGE_SIZE = 900 * 1024;// 900KB
    public static final int MAX_DB_SIZE = 900 * 1024;
    public static final int RESERVED_TID = 10;
    public static final String TYPE_ADD = "add";
    public static final String TYPE_APPEND = "append";

    public static final long DEFAULT_DURATION = 600000;// 10*60*1000
    /**
     * One minute in milliseconds, 60 × 1000 = 60,000.
     */
    public static final long TIME_RATE = 1000 * 60;

    /**
     * Ten minutes, used by Config as the default session interval and as its fallback for
     * intervals that are too short.
     */
    public static final long SESSION_INTERVAL = 600000;

    /**
     * Five minutes (300,000 ms), the lower bound that Config.getSessionInterval enforces.
     */
    public static final long SESSION_INTERVAL_MIN = 5 * 60 * 1000;

    public static final int GLOBAL_TID_DEVICE = 2;

    public static final int SDK_APP_ID = 1026;

}
