/*
 * Records the app id, crop flag, listener and launch time in static fields. Then, 3 seconds later
 * on the main thread, it starts the crash and ANR handlers whose events analytics enables.
 * TraceLogTask reads those static fields and the shared preferences from getPrefs, so init must
 * run before any report.
 */
package com.transsion.athena.apm.lite;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.transsion.ga.AthenaAnalytics;

import java.util.Locale;

public class TransApmLite {
    public static final String TAG = "TransApm";
    public static final String KEY_LAST_CRASH_STACK_TAG = "apm_last_crash_stack_tag";
    public static final String KEY_LAST_ANR_STACK_TAG = "apm_last_anr_stack_tag";
    public static final String KEY_LAST_ANR_TRACE_TAG = "apm_last_anr_trace_tag";

    public static final String CRASH_SIMPLE_EVENT = "athena_crash_simple";
    public static final String CRASH_FULL_EVENT = "athena_crash_full";
    public static final String ANR_SIMPLE_EVENT = "athena_anr_simple";
    public static final String ANR_FULL_EVENT = "athena_anr_full";
    public static final String EXIT_INFO_EVENT = "athena_exit_log";

    private static final TransApmLite sInstance = new TransApmLite();
    /**
     * Bound to the main looper, so initHandlers runs on the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Stays 0 until init, which accepts only values from 1000 to 9999.
     */
    public static int sAppId = 0;
    public static boolean sCropTrace;
    public static long sLaunchTime;
    private Context context = null;
    static TransCrashListener crashListener;

    private TransApmLite() {

    }

    public static TransApmLite instance() {
        return sInstance;
    }

    /**
     * Each handler starts only if both its simple and full events are enabled for sAppId; one
     * disabled event skips that handler entirely.
     */
    private void initHandlers() {
        if (!AthenaAnalytics.isEventEnable(sAppId, CRASH_SIMPLE_EVENT)
                || !AthenaAnalytics.isEventEnable(sAppId, CRASH_FULL_EVENT)) {
            ApmUtils.logger.d(String.format(Locale.getDefault(), "appId : %d %s or %s is disable", sAppId, CRASH_SIMPLE_EVENT, CRASH_FULL_EVENT));
        } else {
            JavaCrashHandler.getInstance().init(context);
            ApmUtils.logger.d("JavaCrashHandler init success");
        }

        if (!AthenaAnalytics.isEventEnable(sAppId, ANR_SIMPLE_EVENT)
                || !AthenaAnalytics.isEventEnable(sAppId, ANR_FULL_EVENT)) {
            ApmUtils.logger.d(String.format(Locale.getDefault(), "appId : %d %s or %s is disable", sAppId, ANR_SIMPLE_EVENT, ANR_FULL_EVENT));
        } else {
            AnrHandler.getInstance().init(context);
            ApmUtils.logger.d("AnrHandler init success");
        }
        ApmUtils.logger.d("TransApmLite init success, version : 1.0.0.1");
    }

    /**
     * Returns null if getSharedPreferences throws; callers then skip saving and comparing tags.
     */
    public static SharedPreferences getPrefs(Context context) {
        SharedPreferences prefs = null;
        try {
            prefs = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        } catch (Exception e) {
            ApmUtils.logger.e(Log.getStackTraceString(e));
        }
        return prefs;
    }

    /**
     * Init apm
     *
     * @param context  上下文
     * @param appId    对应注册apm 平台生成的id
     * @param cropTrace Trace Log 是否需要裁剪
     */
    public void init(Application context, int appId, boolean cropTrace, TransCrashListener crashListener) {
        // A second call is logged and ignored, even with different arguments; this check runs
        // before the app id is validated.
        if (this.context != null) {
            ApmUtils.logger.e("TransApmLite already inited!");
            return;
        }
        if (appId < 1000 || appId > 9999) {
            throw new IllegalArgumentException("invalid appid, appid should be in range from 1000 to 9999");
        }
        this.context = context;
        sAppId = appId;
        sCropTrace = cropTrace;
        TransApmLite.crashListener = crashListener;
        // Sent as start_time with full ANR events.
        sLaunchTime = System.currentTimeMillis();
        // Nothing is installed or reported until 3000 ms after init.
        mainHandler.postDelayed(this::initHandlers, 3000);
    }


}
