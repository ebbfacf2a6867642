/*
 * Java crash handling for the lite APM. TransApmLite installs it once as the process's default
 * handler. A crash goes to TransApmLite.crashListener when one is set. Otherwise the handler
 * always tracks a simple event, and tracks a full event only when the stack tag differs from the
 * one last saved in TransApmLite's preferences. It reads the app id, launch time and preferences
 * from TransApmLite's statics. It always ends by calling the handler that was default before it,
 * so that handler still sees every crash.
 */
package com.transsion.athena.apm.lite;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.transsion.athena.apm.CrashHandler;
import com.transsion.athena.data.TrackData;
import com.transsion.ga.AthenaAnalytics;

/**
 * The default uncaught-exception handler once installed: hands a crash to the listener, or else
 * tracks it, then to the handler that was default before it.
 */
class JavaCrashHandler implements Thread.UncaughtExceptionHandler {

    /**
     * Created eagerly, so getInstance never returns null, even before init.
     */
    private static final JavaCrashHandler sInstance = new JavaCrashHandler();
    private Context context;
    private Thread.UncaughtExceptionHandler defaultHandler;

    static JavaCrashHandler getInstance() {
        return sInstance;
    }

    /**
     * The context check makes every later call a no-op. A second install would save this object as
     * defaultHandler, and uncaughtException would then call itself.
     */
    synchronized void init(Context context) {
        if (this.context != null) {
            return;
        }
        this.context = context;
        // Saved before the handler is replaced. It may be null when no default handler was set.
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        // A listener replaces analytics, as for ANRs.
        if (TransApmLite.crashListener != null) {
            TransApmLite.crashListener.onCrash(thread, throwable);
        } else {
            track(throwable);
        }
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, throwable);
        }
    }

    private void track(Throwable throwable) {
        String stackTrace = Log.getStackTraceString(throwable);
        SharedPreferences prefs = TransApmLite.getPrefs(context);
        // Without preferences lastTag stays null, so tag.equals(lastTag) is false and every crash
        // also gets a full event.
        String lastTag = prefs == null ? null : prefs.getString(TransApmLite.KEY_LAST_CRASH_STACK_TAG, null);
        String key = ApmUtils.buildStackKey(context, stackTrace);
        String tag = ApmUtils.buildStackTag(stackTrace);
        AthenaAnalytics.getInstance(TransApmLite.sAppId).track(TransApmLite.CRASH_SIMPLE_EVENT, new TrackData()
                .add("stackTag", tag)
                .add("stackKey", key), TransApmLite.sAppId);
        // With two identical crashes, the first tracks simple and full and saves the tag. The
        // second tracks only simple. LiteCrashTest checks exactly this sequence.
        if (!tag.equals(lastTag)) {
            TrackData trackData = CrashHandler.fullCrashData(context, throwable, stackTrace, tag, key, TransApmLite.sLaunchTime);
            AthenaAnalytics.getInstance(TransApmLite.sAppId).track(TransApmLite.CRASH_FULL_EVENT, trackData, TransApmLite.sAppId);
            if (prefs != null) {
                prefs.edit().putString(TransApmLite.KEY_LAST_CRASH_STACK_TAG, tag).apply();
            }
        }
        // the worker saves the events before the process goes down
        try {
            // The one-second pause happens only on the tracking path, so a crash handed to a
            // listener reaches the previous handler without delay.
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            ApmUtils.logger.e(e);
        }
    }
}
