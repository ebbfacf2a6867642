/*
 * Catches uncaught exceptions for the whole process, reports them as analytics events, and then
 * passes them on to whichever handler was the default before it. install creates a single instance
 * whose constructor saves the previous default handler and puts itself in its place, and
 * TransApm.init calls it once. On a crash, uncaughtException computes a stack key and tag through
 * TransApm helpers and sends a short event. It sends the full event from fullCrashData only when
 * the tag differs from the one stored in shared preferences, and then stores the new tag. A few
 * exception kinds skip reporting entirely.
 */
package com.transsion.athena.apm;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Process;
import android.util.Log;

import com.transsion.athena.data.TrackData;
import com.transsion.ga.AthenaAnalytics;

public class CrashHandler implements Thread.UncaughtExceptionHandler {

    /**
     * Set once by install; later calls with another context keep the first one.
     */
    private static CrashHandler instance;

    private final Context context;

    /**
     * The default handler from before this one; every crash ends by delegating to it, or by
     * killing the process when there was none.
     */
    private final Thread.UncaughtExceptionHandler defaultHandler;


    private CrashHandler(Context context) {
        this.context = context;
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    /**
     * Double-checked locking stops a second call, even from another thread, from wrapping this
     * handler around itself and chaining it twice.
     */
    public static void install(Context context) {
        if (instance == null) {
            synchronized (CrashHandler.class) {
                if (instance == null) {
                    instance = new CrashHandler(context);
                }
            }
        }
    }

    /**
     * The fields of the full crash event.
     */
    public static TrackData fullCrashData(Context context, Throwable throwable, String stackTrace, String tag,
                                          String key, long launchTime) {
        // status is 0 when the app's main process is in the foreground and 1 otherwise, the same
        // coding reportAnr uses; message is null for exceptions created without one.
        return new TrackData()
                .add("pid", Process.myPid())
                .add("message", throwable.getMessage())
                .add("stackTrace", stackTrace)
                .add("stackTag", tag)
                .add("stackKey", key)
                .add("status", (TransApm.isAppForeground(context)) ? 0 : 1)
                .add("start_time", launchTime)
                .add("device_ext", TransApm.getDeviceExt(context));
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {

        final String exceptionName = throwable.getClass().getName();
        final String stackTrace = Log.getStackTraceString(throwable);

        // These exception kinds, and system-death wrappers recognised by the start of the stack
        // text, are passed straight on with no event or listener call.
        if ("java.util.concurrent.TimeoutException".equals(exceptionName)
                || "android.app.RemoteServiceException".equals(exceptionName)
                || stackTrace.startsWith("java.lang.RuntimeException: android.os.DeadSystemException")) {

            if (defaultHandler != null) {
                defaultHandler.uncaughtException(thread, throwable);
            } else {
                Process.killProcess(Process.myPid());
                System.exit(10);
            }
            return;
        }

        // The listener hears every crash that reaches here, whether or not the full event is later
        // suppressed.
        TransApm.IssueListener issueListener = TransApm.instance().getIssueListener();
        if (issueListener != null) {
            issueListener.onCrash(stackTrace);
        }

        SharedPreferences prefs = TransApm.getPrefs(context);
        // Stays null when preferences are unavailable, in which case the full event is always
        // sent.
        String lastTag = null;
        if (prefs != null) {
            lastTag = prefs.getString(TransApm.KEY_LAST_CRASH_STACK_TAG, null);
        }

        try {
            String key = TransApm.getStackKey(context, stackTrace);
            String tag = TransApm.getStackTag(stackTrace);

            // The short event goes out for every reported crash; only the full event is
            // de-duplicated.
            AthenaAnalytics.getInstance(TransApm.sAppId).track("athena_crash_simple", new TrackData()
                    .add("stackTag", tag)
                    .add("stackKey", key), TransApm.sAppId);

            // Only the last tag is remembered, so crashes A, A, B, A send full events for the
            // first A, B and the last A; since tags ignore digits, a repeat that differs only in
            // line numbers counts as the same crash.
            if (lastTag == null || !lastTag.equals(tag)) {
                TrackData trackData = fullCrashData(context, throwable, stackTrace, tag, key, TransApm.sLaunchTime);

                AthenaAnalytics.getInstance(TransApm.sAppId).track("athena_crash_full", trackData, TransApm.sAppId);

                if (prefs != null) {
                    prefs.edit().putString(TransApm.KEY_LAST_CRASH_STACK_TAG, tag).apply();
                }
            }
        } catch (Exception ignore) {

        }

        // wait briefly before handing over to the previous handler
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // Delegation comes last, after reporting and the pause, so the earlier handler still
        // decides how the process ends.
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, throwable);
        } else {
            Process.killProcess(Process.myPid());
            System.exit(10);
        }

    }
}
