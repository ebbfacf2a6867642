package com.tencent.matrix.trace;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.util.Log;

import com.tencent.matrix.plugin.Plugin;
import com.tencent.matrix.report.Issue;
import com.tencent.matrix.trace.config.TraceConfig;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for Tencent Matrix's trace plugin. ANR: a watchdog thread posts to the main looper and
 * reports once a post that has not run within 5 s. Startup: activity lifecycle callbacks time a
 * launch up to the first resumed activity that is not a splash. Times are in ms.
 */
public class TracePlugin extends Plugin implements Application.ActivityLifecycleCallbacks {

    private static final String TAG = "TracePlugin";
    private static final String TAG_ANR = "Trace_SignalAnr";
    private static final String TAG_STARTUP = "Trace_StartUp";
    private static final int COLD_STARTUP = 1;
    private static final int WARM_STARTUP = 2;
    private static final long ANR_TIMEOUT = 5000;
    private static final long CHECK_INTERVAL = 1000;

    private final TraceConfig config;
    private volatile String resumedActivity = "";
    private int createdActivities;
    private long applicationCreate;
    private long launchStart = -1;
    private long firstActivityCreate;
    private boolean warm;
    private boolean launched;

    public TracePlugin(TraceConfig config) {
        this.config = config;
    }

    @Override
    public void start() {
        super.start();
        // Matrix starts within Application.onCreate.
        applicationCreate = SystemClock.uptimeMillis() - Process.getStartUptimeMillis();
        application.registerActivityLifecycleCallbacks(this);
        if (config.anrTraceEnable || config.signalAnrTraceEnable) {
            Thread watchdog = new Thread(this::watchMainThread, "AnrWatchdog");
            watchdog.setDaemon(true);
            watchdog.start();
        }
    }

    private void watchMainThread() {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        try {
            while (true) {
                CountDownLatch ran = new CountDownLatch(1);
                mainHandler.post(ran::countDown);
                // Matrix itself detects a signal ANR from the SIGQUIT that the system raises on an
                // ANR; here a watchdog instead counts any main-looper post that has not run within
                // ANR_TIMEOUT (5000 ms) as an ANR, so a stall that long is reported even when the
                // system raises no ANR.
                if (!ran.await(ANR_TIMEOUT, TimeUnit.MILLISECONDS)) {
                    reportAnr();
                    // one report per stall: wait until the main thread runs again
                    ran.await();
                }
                Thread.sleep(CHECK_INTERVAL);
            }
        } catch (InterruptedException e) {
            Log.w(TAG, "ANR watchdog stopped");
        }
    }

    private void reportAnr() {
        StringBuilder stack = new StringBuilder();
        for (StackTraceElement frame : Looper.getMainLooper().getThread().getStackTrace()) {
            // as Android writes a frame, without the JVM's module and loader names
            stack.append("\tat ").append(frame.getClassName()).append('.').append(frame.getMethodName()).append('(')
                    .append(frame.isNativeMethod() ? "Native Method" : frame.getFileName() + ":" + frame.getLineNumber())
                    .append(")\n");
        }
        String trace = stack.toString();
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        ((ActivityManager) application.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(memoryInfo);
        Runtime runtime = Runtime.getRuntime();
        JSONObject content = new JSONObject();
        try {
            content.put("detail", "SIGNAL_ANR")
                    .put("threadStack", trace)
                    .put("process", Application.getProcessName())
                    .put("scene", resumedActivity)
                    .put("isProcessForeground", !resumedActivity.isEmpty())
                    .put("mem", runtime.totalMemory() - runtime.freeMemory())
                    .put("mem_free", memoryInfo.availMem / 1024);
        } catch (JSONException e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }
        try (FileWriter writer = new FileWriter(config.anrTracePath)) {
            writer.write(trace);
        } catch (IOException e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }
        onDetectIssue(new Issue(TAG_ANR, content));
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        long now = SystemClock.uptimeMillis();
        if (createdActivities++ == 0) {
            // a launch begins: from the process start when cold, from now when warm
            warm = launched;
            launchStart = warm ? now : Process.getStartUptimeMillis();
            firstActivityCreate = now - launchStart;
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        String name = activity.getClass().getName();
        resumedActivity = name;
        if (!config.startupEnable || launchStart < 0
                || Arrays.asList(config.splashActivities.split(";")).contains(name)) {
            return;
        }
        JSONObject content = new JSONObject();
        try {
            content.put("activityName", name)
                    .put("launchType", warm ? WARM_STARTUP : COLD_STARTUP)
                    .put("is_warm_start_up", warm)
                    .put("application_create", warm ? 0 : applicationCreate)
                    .put("first_activity_create", firstActivityCreate)
                    .put("startup_duration", SystemClock.uptimeMillis() - launchStart);
        } catch (JSONException e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }
        launchStart = -1;
        launched = true;
        onDetectIssue(new Issue(TAG_STARTUP, content));
    }

    @Override
    public void onActivityPaused(Activity activity) {
        resumedActivity = "";
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        createdActivities--;
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }
}
