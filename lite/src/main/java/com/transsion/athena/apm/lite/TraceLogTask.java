/*
 * Reads one ANR exit record's trace on the task executor. It keeps both the full dump and its
 * main-thread crop, and encodes the dump with gzip and Base64 when cropping is off. Tags built
 * from the full and cropped traces are compared with tags saved in shared preferences. It relies
 * on AnrHandler.init having stored the context and process name, and on the static settings that
 * TransApmLite.init recorded.
 */
package com.transsion.athena.apm.lite;

import android.app.ApplicationExitInfo;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Process;
import android.text.TextUtils;

import androidx.annotation.RequiresApi;

import com.transsion.athena.data.TrackData;
import com.transsion.ga.AthenaAnalytics;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.Objects;

/**
 * Reports one ANR exit record. Its trace goes either to the listener or to the simple, full and
 * exit events, both deduplicated against tags stored in prefs. The returned strings are
 * status text only.
 */
class TraceLogTask extends TaskExecutor.Task {
    final AnrHandler anrHandler;
    final ApplicationExitInfo exitInfo;

    TraceLogTask(AnrHandler anrHandler, ApplicationExitInfo exitInfo) {
        this.anrHandler = anrHandler;
        this.exitInfo = exitInfo;
    }

    /**
     * Requires API R because getTraceInputStream exists only from that level, and AnrHandler
     * submits this task only there. Every exception is caught and turned into a failure message,
     * and the trace stream is closed in finally on every path.
     */
    @RequiresApi(api = Build.VERSION_CODES.R)
    @Override
    public Object execute() throws Throwable {
        InputStream traceInputStream = null;
        try {
            traceInputStream = exitInfo.getTraceInputStream();
            if (traceInputStream == null) return "getTraceInputStream is null!";
            String originTrace = AnrHandler.readStream(traceInputStream);
            // An empty string also covers a failed read, since readStream returns one on
            // IOException.
            if (TextUtils.isEmpty(originTrace)) return "originTrace is Empty!";
            String mainTrace = AnrHandler.cropTrace(originTrace);
            ApmUtils.logger.d("======================================== ANR MainStackTrace ========================================\n"
                    + mainTrace + "================================================================================");
            // A listener replaces analytics. When one is set, no event is tracked; a trace whose
            // tag equals the last saved one is not handed on again.
            if (TransApmLite.crashListener != null) {
                SharedPreferences prefs = TransApmLite.getPrefs(anrHandler.context);
                String traceTag = ApmUtils.buildStackTag(originTrace);
                // The tag is built from the full dump, so only an identical dump is skipped;
                // without prefs the listener is called every time.
                if (prefs != null && traceTag.equals(prefs.getString(TransApmLite.KEY_LAST_ANR_TRACE_TAG, null))) {
                    return " CrashListener onAnr ignored !!";
                }
                // sCropTrace picks what the listener gets: the main thread's frames or the whole
                // dump.
                if (TransApmLite.sCropTrace) {
                    TransApmLite.crashListener.onAnr(mainTrace);
                } else {
                    TransApmLite.crashListener.onAnr(originTrace);
                }
                // Saved only after onAnr returns; if the listener throws, no tag is stored, and a
                // later run that finds the same record delivers it again.
                if (prefs != null) {
                    prefs.edit().putString(TransApmLite.KEY_LAST_ANR_TRACE_TAG, traceTag).apply();
                }
                return " CrashListener onAnr execute!";
            }
            String encodedTrace = "";
            // With cropping on, encodedTrace stays empty and the exit event later carries an empty
            // exit_info.
            if (!TransApmLite.sCropTrace) {
                encodedTrace = AnrHandler.encodeTrace(originTrace);
                ApmUtils.logger.d("======================================== ANR EncodedTrace ========================================\n"
                        + encodedTrace + "================================================================================");
            }

            if (!TextUtils.isEmpty(originTrace)) {
                String lastTraceTag = null;
                String lastStackTag = null;
                SharedPreferences prefs = TransApmLite.getPrefs(anrHandler.context);
                if (prefs != null) {
                    lastStackTag = prefs.getString(TransApmLite.KEY_LAST_ANR_STACK_TAG, null);
                    lastTraceTag = prefs.getString(TransApmLite.KEY_LAST_ANR_TRACE_TAG, null);
                }
                // stackKey and stackTag come from the cropped main stack, while traceTag comes
                // from the full dump.
                String stackKey = ApmUtils.buildStackKey(anrHandler.context, mainTrace);
                String stackTag = ApmUtils.buildStackTag(mainTrace);
                String traceTag = ApmUtils.buildStackTag(originTrace);
                // The two checks are independent: the simple event fires when the full dump
                // differs from the last one, and the full and exit events fire when the main stack
                // differs. Example: a new ANR whose main-thread frames match the previous one
                // gives a new traceTag but the same stackTag, so only the simple event is sent.
                if (!Objects.equals(lastTraceTag, traceTag)) {
                    ApmUtils.logger.d(String.format(Locale.getDefault(), "stackKey : %s, stackTag : %s, lastStackTag : %s, traceTag : %s",
                            stackKey, stackTag, lastStackTag, traceTag));
                    TrackData trackData = new TrackData().add("stackTag", stackTag).add("stackKey", stackKey);
                    AthenaAnalytics.getInstance(TransApmLite.sAppId).track(TransApmLite.ANR_SIMPLE_EVENT, trackData, TransApmLite.sAppId);
                    if (prefs != null) {
                        prefs.edit().putString(TransApmLite.KEY_LAST_ANR_TRACE_TAG, traceTag).apply();
                    }
                } else {
                    ApmUtils.logger.d(TransApmLite.ANR_SIMPLE_EVENT + " ignored !!");
                }
                if (!Objects.equals(lastStackTag, stackTag)) {
                    String scene;
                    // Checked in order, so a key containing both an activity word and a service
                    // word counts as activity; a key with neither gives "unknow".
                    if (stackKey.contains("activity") || stackKey.contains("Activity")) {
                        scene = "activity";
                    } else if (stackKey.contains("service") || stackKey.contains("Service")) {
                        scene = "service";
                    } else {
                        scene = "unknow";
                    }
                    // status is 0 when ApmUtils reports the app in the foreground and 1 otherwise;
                    // start_time is when TransApmLite.init ran in the current process, not when
                    // the ANR happened.
                    TrackData trackData = new TrackData()
                            .add("pid", Process.myPid())
                            .add("process", TextUtils.isEmpty(anrHandler.processName) ? "unknown" : anrHandler.processName)
                            .add("mem", "unknown")
                            .add("sence", scene)
                            .add("stackTrace", mainTrace)
                            .add("stackTag", stackTag)
                            .add("stackKey", stackKey)
                            .add("status", ApmUtils.isForeground(anrHandler.context) ? 0 : 1)
                            .add("start_time", TransApmLite.sLaunchTime)
                            .add("device_ext", ApmUtils.getDeviceExt());
                    AthenaAnalytics.getInstance(TransApmLite.sAppId).track(TransApmLite.ANR_FULL_EVENT, trackData, TransApmLite.sAppId);
                    // The exit event is sent only if analytics enables it, a separate check from
                    // the two events that TransApmLite requires.
                    if (AthenaAnalytics.isEventEnable(TransApmLite.sAppId, TransApmLite.EXIT_INFO_EVENT)) {
                        trackData = new TrackData();
                        trackData.add("exit_info", encodedTrace).add("stackTag", stackTag).add("stackKey", stackKey);
                        AthenaAnalytics.getInstance(TransApmLite.sAppId).track(TransApmLite.EXIT_INFO_EVENT, trackData, TransApmLite.sAppId);
                    } else {
                        ApmUtils.logger.d(String.format(Locale.getDefault()," %s is disable", TransApmLite.EXIT_INFO_EVENT));
                    }
                    // The stack tag is saved after the full event whether or not the exit event
                    // was sent, so a disabled exit event is not retried for this stack.
                    if (prefs != null) {
                        prefs.edit().putString(TransApmLite.KEY_LAST_ANR_STACK_TAG, stackTag).apply();
                    }
                } else {
                    ApmUtils.logger.d(" " + TransApmLite.EXIT_INFO_EVENT + " and " + TransApmLite.ANR_FULL_EVENT + " ignored !!");
                }
            } else {
                return "Original Trace Log is Empty";
            }

            return "Track trace log success";
        } catch (Exception e) {
            return "Track trace log Failed : " + e.getMessage();
        } finally {
            if (traceInputStream != null) {
                try {
                    traceInputStream.close();
                } catch (IOException ioException) {
                    ApmUtils.logger.e(ioException);
                }
            }
        }
    }
}
