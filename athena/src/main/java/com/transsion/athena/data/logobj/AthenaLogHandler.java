/*
 * Routes tracked events to storage and drives configuration fetches and uploads. save picks
 * saveToDB for merge-style data or saveToFile for plain data, and records that choice as the tid's
 * data flag in AppConfig. checkAthenaConfig asks for per-app push configs and the global config,
 * depending on the global time mode. checkUpload goes through the tid configs with
 * AppConfig.checkConfig and, for each due or over-cached tid, converts stored event data into the
 * LogBuilder and submits it, resetting the data flag on success. Every path uses the one
 * LogBuilder and sets its tid and stream flag before writing.
 */
package com.transsion.athena.data.logobj;

import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.transsion.athena.constant.Constants;
import com.transsion.athena.data.Config;
import com.transsion.athena.data.LogBuilder;
import com.transsion.athena.data.MultiApps;
import com.transsion.athena.data.transfer.AthenaTransferLog;
import com.transsion.athena.entry.Track;
import com.transsion.athena.entry.config.AppConfig;
import com.transsion.athena.entry.config.GlobalConfig;
import com.transsion.athena.entry.config.TidConfigBean;
import com.transsion.athena.utils.AthenaUtils;
import com.transsion.core.CoreUtil;
import com.transsion.core.deviceinfo.DeviceInfo;
import com.transsion.core.utils.AppUtil;

import org.json.JSONObject;

public class AthenaLogHandler {

    private static final String tag = AthenaLogHandler.class.getName();

    private GlobalConfig globalConfig = GlobalConfig.getInstance();
    private AppConfig appConfig = AppConfig.getInstance();

    private AppDataHandler appDataHandler = new AppDataHandler();

    private AthenaTransferLog transferLog = new AthenaTransferLog(CoreUtil.getContext());
    private LogBuilder logBuilder = new LogBuilder(transferLog);

    public void save(Track track) {
        // A negative push duration marks the tid as not accepting data: the flag is set to -1 and
        // nothing is stored.
        long pushDuring = appConfig.getPushDuring(track.getTid());
        logBuilder.setTid(track.getTid());
        logBuilder.setStreamFlag(appConfig.queryOrGenConfigByTid(track.getTid()).getTidConfig().getStreamFlag());
        if (pushDuring >= 0) {
            String jsonData = track.getJsonData();
            boolean needToDB = false;
            // Plain substring test on the raw JSON, e.g. {"n":"3&add"} goes to the merge path and
            // {"n":"x"} to the file path; ":{" only matches when no space follows the colon.
            if (jsonData.contains("&add") || jsonData.contains("&append") || jsonData.contains(":{")) {
                needToDB = true;
            }
            if (needToDB) {
                track.setFlag(1);
                // Data flag 1 is what later makes checkUpload run convertDBToFile for this tid.
                appConfig.changeDataFlag(track.getTid(), 1);
                AthenaUtils.LOG.i("SaveData succeed " + " tid:" + track.getTid());
                appDataHandler.saveToDB(track);
            } else {
                track.setFlag(0);
                appConfig.changeDataFlag(track.getTid(), 0);
                appDataHandler.saveToFile(logBuilder, track);
            }
        } else {
            track.setFlag(-1);
            AthenaUtils.LOG.w("SaveData error tid:" + track.getTid());
        }
    }

    public void checkAthenaConfig() {
        int timeMode = globalConfig.checkTimeMode();
        for (Integer appId : MultiApps.getExtAppIds()) {
            // Skips an app unless the global mode is init or out, or the app has no config yet.
            // Only the other apps get their push config loaded.
            if (timeMode != GlobalConfig.TIME_MODE_IS_INIT
                    && AppConfig.getInstance().findConfigByAppId(appId) != null
                    && timeMode != GlobalConfig.TIME_MODE_IS_OUT) continue;
            //push
            loadPushConfig(appId);
        }
        // The global config is fetched only in init or out mode.
        if (timeMode == GlobalConfig.TIME_MODE_IS_INIT
                || timeMode == GlobalConfig.TIME_MODE_IS_OUT) {
            //athena_config
            fetchAthenaConfig();
        }
    }

    //tid = -1 check all upload
    public void checkUpload(int tid) {
        // With no data connection nothing is checked or submitted.
        if (!AthenaUtils.isDataConnected(CoreUtil.getContext())) {
            return;
        }
        boolean hasConfig = appConfig.checkConfig(new AppConfigCallBack() {
            @Override
            public void call(TidConfigBean tidBean) {
                int timeMode = appConfig.checkTimeMode(tidBean.getTid());
                boolean overCached = appConfig.checkCachedItems(tidBean.getTid());
                if (overCached) AthenaUtils.LOG.i("Over Cached");
                // Uploads when the tid's push time has run out or its cache is over the limit.
                // Example: tid 5, PUSH_TIME_OUT and argument -1 leads to a submit.
                if (timeMode == AppConfig.PUSH_TIME_OUT || overCached) {
                    // The tid and stream flag are set even when the tid filter below then skips
                    // the submit.
                    logBuilder.setTid(tidBean.getTid());
                    logBuilder.setStreamFlag(tidBean.getTidConfig().getStreamFlag());
                    if (tid == -1 || tid == tidBean.getTid()) {
                        // Flag 1 means merged event files exist, so they are written into the
                        // builder before submitJson.
                        if (tidBean.getTidConfig().getDataFlag() == 1) {
                            appDataHandler.convertDBToFile(logBuilder);
                        }
                        boolean result = logBuilder.submitJson();
                        // The data flag is reset only when submitJson succeeds; on failure it
                        // stays as it was.
                        if (result) appConfig.resetDataFlag(tidBean.getTid());
                    }
                } else {
                    AthenaUtils.LOG.i("The upload condition is not met "
                            + " tid:" + tidBean.getTid() + "  timeMode:" + timeMode
                            + " push during:" + tidBean.getTidConfig().getPushDuration());
                }
            }
        });
        if (!hasConfig)
            AthenaUtils.LOG.i("If there is no matching value, insist that your tid exists in the cloud");
    }

    private void loadPushConfig(int appId) {
        if (!AthenaUtils.isDataConnected(CoreUtil.getContext())) return;
        // Can be null, for ids below RESERVED_TID or on a failed request, and is passed on to
        // setServerData as it is.
        String backInfo = requestLogConfig(appId);
        AthenaUtils.LOG.i("get Push Json:" + backInfo + " tid:" + appId);
        AthenaUtils.LOG.json(backInfo);
        appConfig.setServerData(backInfo);
    }

    private void fetchAthenaConfig() {
        if (!AthenaUtils.isDataConnected(CoreUtil.getContext())) return;
        String json = requestAthenaConfig();
        AthenaUtils.LOG.json(json);
        // The pull time is updated only for a non-empty response, but setServerData gets the
        // response either way.
        if (!TextUtils.isEmpty(json)) {
            globalConfig.setPullTime(System.currentTimeMillis());
        }
        globalConfig.setServerData(json);
    }

    private String requestAthenaConfig() {
        String url = Config.getAthenaConfigUrl();
        // Posts an empty body to the global config URL.
        return AthenaUtils.doPost(url, "");
    }

    private String requestLogConfig(int appId) {
        // Ids below RESERVED_TID produce no request and return null.
        if (appId < Constants.RESERVED_TID) return null;
        String requestJson;
        String paramsJson = "";
        String key = String.valueOf(appId);
        // sname is the first four digits of the id, e.g. 12345678 gives "1234".
        String sname = key.substring(0, 4);
        try {
            JSONObject json = new JSONObject();
            json.put("sname", sname);
            json.put("appver", AppUtil.getVersionCode() + "");
            json.put("model", Build.MODEL);
            json.put("brand", Build.BRAND);
            json.put("anver", Build.VERSION.RELEASE);
            json.put("apppkg", AppUtil.getPkgName());
            json.put("gaid", DeviceInfo.getGAId());
            paramsJson = json.toString();
            requestJson = AthenaUtils.doPost(Config.getLogConfigUrl(), paramsJson);
        } catch (Throwable e) {
            requestJson = null;
            AthenaUtils.LOG.e(Log.getStackTraceString(e));
        }
        return requestJson;
    }

    public TidConfigBean getTidConfig(int tid){
        // Returns the tid's existing config bean or a newly generated one.
        return appConfig.queryOrGenConfigByTid(tid);
    }
}
