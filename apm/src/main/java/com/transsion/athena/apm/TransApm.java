/*
 * Sets up crash, ANR and startup monitoring and turns what it sees into analytics events sent
 * under the app id. init stores the application context, app id and launch time in shared state
 * and installs CrashHandler. When the config enables ANR or startup tracing, it also starts a
 * Matrix TracePlugin whose listener routes ANR issues to reportAnr and startup issues to
 * reportStartup. The ANR reporter and CrashHandler build events with getStackKey, getStackTag and
 * getDeviceExt, and de-duplicate full events through a last-tag value kept in shared preferences.
 * An optional IssueListener receives the raw stack or JSON for each reported issue.
 */
package com.transsion.athena.apm;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import com.tencent.matrix.Matrix;
import com.tencent.matrix.plugin.Plugin;
import com.tencent.matrix.plugin.PluginListener;
import com.tencent.matrix.report.Issue;
import com.tencent.matrix.trace.TracePlugin;
import com.tencent.matrix.trace.config.TraceConfig;
import com.transsion.athena.data.TrackData;
import com.transsion.ga.AthenaAnalytics;

import java.io.File;
import java.security.MessageDigest;
import java.util.List;

import org.json.JSONObject;

public class TransApm {

    /**
     * Created eagerly at class load, so instance() and issusListener always have an object to work
     * on.
     */
    public static final TransApm sInstance = new TransApm();

    private TransApm() {
    }

    public static TransApm instance() {
        return sInstance;
    }

    public static final String TAG = "TransApm";

    public static final String LOG_NAME = "trans_apm_log";

    public static final String TYPE_ANR = "SIGNAL_ANR";

    public static final String KEY_LAST_CRASH_STACK_TAG = "apm_last_crash_stack_tag";

    public static final String KEY_LAST_ANR_STACK_TAG = "apm_last_anr_stack_tag";

    /**
     * Set by init and read by every track call; it holds 0 until init runs, so init must come
     * first.
     */
    public static int sAppId;

    /**
     * Wall-clock milliseconds at init, sent as start_time with crash and ANR full events.
     */
    public static long sLaunchTime;

    /**
     * Non-null means init has run; it blocks a second init and is the context the ANR reporter
     * uses.
     */
    private Context context = null;

    private IssueListener issueListener;

    /**
     * Needs context already set, since the ANR trace file goes under its files directory;
     * signal-based ANR tracing follows the same switch as regular ANR tracing, and a null splash
     * list becomes an empty string.
     */
    private void startTrace(Application app, TransApmConfig config) {

        TraceConfig traceConfig = new TraceConfig.Builder()
                .enableStartup(config.startupEnable)
                .enableAnrTrace(config.anrEnable)
                .enableSignalAnrTrace(config.anrEnable)
                .anrTracePath(new File(context.getFilesDir(), LOG_NAME).getAbsolutePath())
                .splashActivities(config.splashActivities != null ? config.splashActivities : "")
                .build();

        Matrix.Builder builder = new Matrix.Builder(app);
        builder.pluginListener(new PluginListener() {
            @Override
            public void onInit(Plugin plugin) {
            }

            @Override
            public void onStart(Plugin plugin) {
            }

            @Override
            public void onStop(Plugin plugin) {
            }

            @Override
            public void onDestroy(Plugin plugin) {
            }

            // Issues with empty content are dropped; an ANR is recognised by its detail field and
            // a startup issue by its tag, and any other issue is only logged.
            @Override
            public void onReportIssue(Issue issue) {
                ApmLogger.logger.d("onReportIssue : " + issue.toString());
                JSONObject jsonObject = issue.getContent();
                if (jsonObject == null ||
                        jsonObject.length() < 1) {
                    return;
                }
                if (TextUtils.equals(TYPE_ANR, jsonObject.optString("detail"))) {
                    reportAnr(jsonObject);
                } else if (TextUtils.equals(issue.getTag(), "Trace_StartUp")) {
                    reportStartup(jsonObject);
                }
            }
        });
        builder.plugin(new TracePlugin(traceConfig));
        Matrix.setLogIml(null);
        //build matrix
        Matrix.init(builder.build());
        Matrix.with().startAllPlugins();
    }

    /**
     * get stack_key for crash and anr,
     * search in crash stack for keyword in app,
     * only first line match is considered,
     * or the cause keyword is returned,
     * or exception top type is finally returned
     *
     * @param stackTrace: crash stack
     * @return key of crash stack
     */
    public static String getStackKey(Context context, String stackTrace) {

        // Stack frames start with a tab and "at ", so this matches the first frame inside the
        // app's own package.
        String tag = "\tat " + context.getPackageName();
        String cause = null;
        try {
            String[] all = stackTrace.split("\n");
            for (String s : all) {
                if (s.startsWith(tag)) {
                    // The key runs from the package name up to the opening parenthesis, e.g. "\tat
                    // com.app.Foo.bar(Foo.java:12)" gives "com.app.Foo.bar"; if the line has no
                    // parenthesis, substring throws and the catch returns whatever cause held.
                    int start = s.indexOf(context.getPackageName());
                    int end = s.indexOf("(");
                    Log.d(TAG, "getStackKey " + "start = " + start + ", end = " + end);
                    return s.substring(start, end);
                } else if (cause == null && s.startsWith("Caused by:")) {
                    // Only the first Caused by line counts, keeping the text between the first and
                    // second ": ", e.g. "Caused by: java.io.IOException: x" gives
                    // "java.io.IOException".
                    cause = s.split(": ")[1];
                }
            }

            if (cause != null) {
                return cause;
            }
            // Fallback to the class name before the first ": " of the first line, kept only if it
            // contains "Exception", so "java.lang.OutOfMemoryError: ..." gives null.
            cause = all[0].split(": ")[0];
            if (cause == null || !cause.contains("Exception")) {
                cause = null;
            }
        } catch (Exception e) {
            ApmLogger.logger.e(Log.getStackTraceString(e));
        }

        return cause;
    }

    /**
     * The primary ABI, SDK level and hardware name, added to crash and ANR full events; a failure
     * leaves the bundle partly filled instead of failing the event.
     */
    public static Bundle getDeviceExt(Context context) {
        Bundle bundle = new Bundle();

        try {
            bundle.putString("abi", Build.CPU_ABI);
            bundle.putInt("api", Build.VERSION.SDK_INT);
            bundle.putString("platform", Build.HARDWARE);
        } catch (Exception e) {
            ApmLogger.logger.e(Log.getStackTraceString(e));
        }

        return bundle;
    }

    /**
     * True only when a running process named exactly the package, ignoring case, has foreground
     * importance; a process named with a suffix never matches, and a null process list counts as
     * background.
     */
    public static boolean isAppForeground(Context context) {
        List<ActivityManager.RunningAppProcessInfo> appProcesses =
                ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getRunningAppProcesses();
        if (appProcesses == null) {
            return false;
        }
        String packageName = context.getApplicationInfo().packageName;
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (packageName.equalsIgnoreCase(appProcess.processName) &&
                    appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return true;
            }
        }
        return false;
    }


    /**
     * Available system memory in megabytes, from availMem bytes divided by 1024 twice, e.g.
     * 3221225472 gives 3072; returns -1 if the query fails.
     */
    public static long getFreeMem(Context context) {

        try {
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();

            activityManager.getMemoryInfo(mi);
            return (mi.availMem / 1024) / 1024;
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Digits are stripped before hashing so stacks differing only in line numbers or ids share a
     * tag; the result is a 32-character lowercase hex MD5, or an empty string for empty input or a
     * hashing failure.
     */
    public static String getStackTag(String stack) {
        if (TextUtils.isEmpty(stack)) return "";
        stack = stack.replaceAll("\\d+", "");
        try {
            StringBuilder result = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(stack.getBytes())) {
                // Masking makes the byte unsigned and the pad keeps two digits per byte, e.g. 0x0A
                // becomes "0a", not "a".
                String res = Integer.toHexString(b & 0xFF);
                if (res.length() == 1) {
                    res = '0' + res;
                }
                result.append(res);
            }
            return result.toString();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * The preferences file named after TAG holds the last crash and ANR tags; null on failure,
     * which callers treat as no stored tag.
     */
    public static SharedPreferences getPrefs(Context context) {
        try {
            return context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        } catch (Exception e) {
            ApmLogger.logger.e(Log.getStackTraceString(e));
            return null;
        }
    }

    /**
     * Reads sInstance.context, so it relies on init having set it before Matrix was started.
     */
    private static void reportAnr(JSONObject jsonObject) {
        String threadStack = jsonObject.optString("threadStack");
        String process = jsonObject.optString("process");
        String scene = jsonObject.optString("scene");
        // Matrix gives true for foreground; this is flipped below so the event uses 0 for
        // foreground and 1 for background, as crashes do.
        int status = jsonObject.optBoolean("isProcessForeground") ? 1 : 0;

        Bundle mem = new Bundle();
        // The two values are scaled differently: mem is divided by 1024 twice and mem_free once,
        // e.g. 2097152 gives 2 and 2048 gives 2.
        mem.putLong("mem", jsonObject.optLong("mem") / 1024 / 1024);
        mem.putLong("mem_free", jsonObject.optLong("mem_free") / 1024);

        if (sInstance.issueListener != null) {
            sInstance.issueListener.onAnr(threadStack);
        }

        SharedPreferences prefs = getPrefs(sInstance.context);
        String lastTag = null;
        if (prefs != null) {
            lastTag = prefs.getString(KEY_LAST_ANR_STACK_TAG, null);
        }

        try {
            String key = getStackKey(sInstance.context, threadStack);
            String tag = getStackTag(threadStack);

            AthenaAnalytics.getInstance(sAppId).track("athena_anr_simple", new TrackData()
                    .add("stackTag", tag)
                    .add("stackKey", key), sAppId);

            // Same last-tag rule as crashes but under its own key, so an ANR and a crash never
            // suppress each other.
            if (lastTag != null && lastTag.equals(tag)) {
                return;
            }

            TrackData trackData = new TrackData()
                    .add("pid", Process.myPid())
                    .add("process", process)
                    .add("mem", mem)
                    .add("stackTrace", threadStack)
                    .add("stackTag", tag)
                    .add("stackKey", key)
                    .add("status", (status == 0 ? 1 : 0))
                    .add("scene", scene)
                    .add("start_time", sLaunchTime)
                    .add("device_ext", getDeviceExt(sInstance.context));

            AthenaAnalytics.getInstance(sAppId).track("athena_anr_full", trackData, sAppId);

            if (prefs != null) {
                prefs.edit().putString(KEY_LAST_ANR_STACK_TAG, tag).apply();
            }

        } catch (Exception e) {
            ApmLogger.logger.e(Log.getStackTraceString(e));
        }
    }

    /**
     * Maps Matrix startup fields to short event names; furl_ct is the gap between first activity
     * and application creation, e.g. 1500 minus 1200 gives 300, and splsh_ct is always 0.
     */
    private static void reportStartup(JSONObject jsonObject) {
        try {
            if (jsonObject.length() < 1) return;

            if (sInstance.issueListener != null) {
                sInstance.issueListener.onStartup(jsonObject.toString());
            }

            TrackData data = new TrackData()
                    .add("url", jsonObject.optString("activityName", ""))
                    .add("s_t", jsonObject.optInt("launchType", 0))
                    .add("warm_ind", jsonObject.optBoolean("is_warm_start_up"))
                    .add("app_ct", jsonObject.optLong("application_create"))
                    .add("furl_ct", jsonObject.optLong("first_activity_create") - jsonObject.optLong("application_create"))
                    .add("splsh_ct", 0)
                    .add("ttl_ct", jsonObject.optLong("startup_duration"));

            AthenaAnalytics.getInstance(sAppId).track("athena_performance_trace", data, sAppId);

        } catch (Exception e) {
            ApmLogger.logger.e(Log.getStackTraceString(e));
        }
    }


    /**
     * Optional callbacks made synchronously from the reporting path before events are sent;
     * onStartup receives the startup JSON text rather than a stack.
     */
    public interface IssueListener {

        void onCrash(String stackTrace);

        void onAnr(String stackTrace);

        void onStartup(String stackTrace);
    }

    /**
     * Only the first call takes effect; later calls log and return the singleton unchanged. The
     * app id must have four digits and is checked before any state is set, so a rejected call
     * leaves the instance uninitialised. A null config skips tracing, and a failure inside
     * startTrace is logged while crash handling stays installed.
     */
    public TransApm init(@NonNull Application app, int appId, @NonNull TransApmConfig config) {

        if (context != null) {
            ApmLogger.logger.e("TransApm already inited!");
            return sInstance;
        }

        if (appId < 1000 || appId > 9999) {
            throw new IllegalArgumentException("invalid appid, appid should be in range from 1000 to 9999");
        }

        context = app;
        sAppId = appId;
        sLaunchTime = System.currentTimeMillis();

        // Installed whatever the config says; only ANR and startup tracing are optional.
        CrashHandler.install(context);

        if (config != null && (config.anrEnable || config.startupEnable)) {
            try {
                startTrace(app, config);
            } catch (Exception e) {
                ApmLogger.logger.e(TAG, Log.getStackTraceString(e));
            }
        }

        ApmLogger.logger.d(TAG, " =====> TransApm init success, version : 1.0.0.3 <=====");
        return sInstance;
    }

    public IssueListener getIssueListener() {
        return issueListener;
    }

    /**
     * Replaces any earlier listener on the singleton; it may be set before or after init and is
     * read again for each issue.
     */
    public TransApm issusListener(IssueListener listener) {
        if (sInstance != null) {
            sInstance.issueListener = listener;
            return sInstance;
        }

        throw new IllegalStateException("TransApm has not inited yet");
    }

}
