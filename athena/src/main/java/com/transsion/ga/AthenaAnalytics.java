/*
 * Static state is shared by every app id: one instance per id, one single-thread worker and the
 * handler from the latest init. Init must come before track, or track only reports that the work
 * is not started. Because the worker runs tasks in order, the config check queued by init runs
 * before saves tracked after it, and each save is followed by its upload check in the same task.
 */
package com.transsion.ga;

import android.content.Context;

import com.transsion.athena.data.Config;
import com.transsion.athena.data.MultiApps;
import com.transsion.athena.data.StepCallBack;
import com.transsion.athena.data.TrackData;
import com.transsion.athena.data.logobj.AthenaLogHandler;
import com.transsion.athena.entry.Track;
import com.transsion.athena.entry.config.AppConfig;
import com.transsion.athena.entry.config.TidConfigBean;
import com.transsion.core.CoreUtil;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The SDK's start. Config pulls, saves and uploads run in order on one worker thread, so track
 * returns at once.
 */
public class AthenaAnalytics {

    /**
     * computeIfAbsent hands back the same instance on repeated calls for an id.
     */
    private static final Map<Integer, AthenaAnalytics> instances = new ConcurrentHashMap<>();
    private static final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Volatile so a track on any thread sees the handler set by init. Each init replaces it, while
     * queued tasks keep the handler they captured.
     */
    private static volatile AthenaLogHandler logHandler;

    private AthenaAnalytics() {
    }

    /**
     * Each call makes a new handler and queues a new config check.
     */
    public static void init(Context context, int appId) {
        CoreUtil.init(context);
        MultiApps.addAppId(appId);
        AthenaLogHandler handler = new AthenaLogHandler();
        logHandler = handler;
        worker.execute(handler::checkAthenaConfig);
    }

    public static AthenaAnalytics getInstance(int appId) {
        MultiApps.addAppId(appId);
        return instances.computeIfAbsent(appId, id -> new AthenaAnalytics());
    }

    public void track(String eventName, TrackData data, int tid) {
        // The begin step is reported before the init check, so listeners see every call, including
        // the dropped ones.
        Config.getStepCallBack().step(tid, StepCallBack.STEP_TRACK_BIGIN, eventName);
        // Read once, so the null check and the queued task use the same handler even if init runs
        // meanwhile.
        AthenaLogHandler handler = logHandler;
        if (handler == null) {
            Config.getStepCallBack().step(tid, StepCallBack.STEP_WORK_NOT_INIT, eventName);
            return;
        }
        Track track = new Track();
        track.setTid(tid);
        track.setEventName(eventName);
        // Serialized now on the caller's thread, so later adds to the same TrackData are not in
        // this event.
        track.setJsonData(data.toString());
        worker.execute(() -> {
            // Save and upload check share one task, so the check sees the event just saved.
            handler.save(track);
            handler.checkUpload(tid);
        });
    }

    public static boolean isEventEnable(int appId, String eventName) {
        TidConfigBean tidConfigBean = AppConfig.getInstance().findConfigByAppId(appId);
        // In ConfigPullTest, 2001 is enabled, 2002 with gmin 5 and gmax 90 is not, and 3001 has no
        // tid config.
        return tidConfigBean != null && AppConfig.getInstance().getPushDuring(tidConfigBean.getTid()) != AppConfig.PUSH_TIME_ERROR;
    }
}
