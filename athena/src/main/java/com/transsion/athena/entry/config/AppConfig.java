/*
 * Keeps one upload config per tid as a list of TidConfigBean, saved as JSON in the app's files
 * directory under "app.config" and loaded lazily by getInstance. Server JSON enters through
 * setServerData, which updates entries in place or appends new ones, then rewrites the file.
 * changeDataFlag, changeAppDataFlag and resetDataFlag also rewrite it after every call. Upload
 * code asks checkTimeMode, checkCachedItems and getPushDuring whether a tid should push now. For a
 * tid with no stored entry, queryOrGenConfigByTid builds a default that is never kept. The
 * singleton and its list are shared by all callers, and only some of the methods are synchronized.
 */
package com.transsion.athena.entry.config;

import android.text.TextUtils;
import android.util.Log;

import com.transsion.athena.constant.Constants;
import com.transsion.athena.data.Config;
import com.transsion.athena.data.StepCallBack;
import com.transsion.athena.data.logobj.AppConfigCallBack;
import com.transsion.athena.data.transfer.TransferLog;
import com.transsion.athena.upload.DataUtils;
import com.transsion.athena.utils.AthenaUtils;
import com.transsion.core.CoreUtil;
import com.transsion.core.deviceinfo.DeviceInfo;
import com.transsion.json.Tson;
import com.transsion.json.annotations.TserializedName;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class AppConfig {

    /**
     * Serialized list searched linearly by tid, so the first match wins. setServerData appends
     * only when a tid is not found, so it adds no duplicates itself.
     */
    @TserializedName
    public List<TidConfigBean> tidConfigs = new ArrayList<>();

    @TserializedName(include = false)
    public static final String TAG = AppConfig.class.getName();
    @TserializedName(include = false)
    public static final int PUSH_TIME_ERROR = -1;
    @TserializedName(include = false)
    public static final int PUSH_TIME_OUT = 1;
    @TserializedName(include = false)
    public static final int PUSH_TIME_NORMAL = 2;

    private static String getConfigPath() {
        return CoreUtil.getContext().getFilesDir() + File.separator + "app.config";
    }

    private static AppConfig instance;

    /**
     * The first call reads the file. If the file is missing, empty or fails to parse, a fresh
     * config is built with entries for tids 0 through RESERVED_TID, each with push duration 0, and
     * saved.
     */
    public static AppConfig getInstance() {
        if (instance == null) {
            String value = DataUtils.readFile(new File(getConfigPath()));
            if (!TextUtils.isEmpty(value)) {
                try {
                    instance = Tson.fromJson(value, AppConfig.class);
                    // The session interval is taken from the last entry in the list, whatever tid
                    // it holds.
                    if (instance.tidConfigs.size() > 0) {
                        Config.setSessionInterval(instance.tidConfigs.get(instance.tidConfigs.size() - 1)
                                .getTidConfig().getSessionExpired());
                    }
                } catch (Exception e) {
                    AthenaUtils.LOG.e(Log.getStackTraceString(e));
                }
            }
            if (instance == null) {
                instance = new AppConfig();
                // Duration 0 makes checkTimeMode report PUSH_TIME_OUT at once for any entry whose
                // push time is in the past.
                instance.resetPushDurations(0);
            }
        }
        return instance;
    }

    /**
     * Returns ERROR if push time or duration is -1, OUT once the elapsed time reaches the
     * duration, otherwise NORMAL. Example: pushTime 1,000,000, duration 60,000, now 1,070,000
     * gives 70,000 ≥ 60,000, so PUSH_TIME_OUT. For an unknown tid each lookup here builds a
     * separate default entry.
     */
    public int checkTimeMode(int tid) {
        long pushTime = queryOrGenConfigByTid(tid).getTidConfig().getPushTime();
        long pushDuring = queryOrGenConfigByTid(tid).getTidConfig().getPushDuration();
        AthenaUtils.LOG.i("tid config tid:" + tid + " " + queryOrGenConfigByTid(tid).getTidConfig().toString());
        AthenaUtils.LOG.i("currentTime:" + System.currentTimeMillis() + " pushTime:" + pushTime + " pushDuration:" + pushDuring + " should to post data, out of Time is " + (System.currentTimeMillis() - pushTime >= pushDuring));
        if (pushTime == PUSH_TIME_ERROR || pushDuring == PUSH_TIME_ERROR) {
            return PUSH_TIME_ERROR;
        }
        if (System.currentTimeMillis() - pushTime >= pushDuring) {
            return PUSH_TIME_OUT;
        }
        return PUSH_TIME_NORMAL;
    }

    /**
     * A maxCachedItems of 0 means no item limit. Otherwise this is true once the count reaches the
     * max: max 50 and cached 50 gives true.
     */
    public boolean checkCachedItems(int tid) {
        TidConfig tidConfig = queryOrGenConfigByTid(tid).getTidConfig();
        return tidConfig.getMaxCachedItems() != 0
                && tidConfig.getMaxCachedItems() <= tidConfig.getCachedItems();
    }

    /**
     * Passes each entry whose data flag is not -1 to the callback, and always returns true. The
     * callback runs while this object's lock is held.
     */
    public synchronized boolean checkConfig(AppConfigCallBack cb) {
        for (TidConfigBean configBean : tidConfigs) {
            if (configBean.getTidConfig().getDataFlag() != PUSH_TIME_ERROR) {
                cb.call(configBean);
            }
        }
        return true;
    }

    /**
     * Returns the push duration unless sampling excludes this device, in which case it returns -1.
     * That happens when the local hash exceeds urHash, or when the GAID hash (abs of hashCode mod
     * 100) falls outside [gmin, gmax] inclusive. Example: gaidHash 37 with gmin 0 and gmax 30
     * gives -1.
     */
    public long getPushDuring(int tid) {
        TidConfigBean tidConfigBean = queryOrGenConfigByTid(tid);
        long pushDuring = tidConfigBean.getTidConfig().getPushDuration();
        int urHash = tidConfigBean.getTidConfig().getUrHash();
        long localHash = AthenaUtils.getHashCode();
        int gaidHash = Math.abs(DeviceInfo.getGAId().hashCode()) % 100;
        AthenaUtils.LOG.i("local Hash: " + localHash + "  config urHash: " + urHash);
        AthenaUtils.LOG.i(String.format(Locale.ENGLISH,
                "Local gaidHash = %s config gHash (%d, %d)", gaidHash,
                tidConfigBean.getTidConfig().getGmin(), tidConfigBean.getTidConfig().getGmax()));
        if (localHash > urHash || gaidHash < tidConfigBean.getTidConfig().getGmin()
                || gaidHash > tidConfigBean.getTidConfig().getGmax()) {
            pushDuring = PUSH_TIME_ERROR;
            AthenaUtils.LOG.i("Because of the hash, Ignore this point true");
        }
        return pushDuring;
    }

    /**
     * Returns false only when a stored entry exists and the GAID hash lies strictly between unMin
     * and unMax. With unMin 10 and unMax 20, hash 15 gives false and hash 20 gives true. A missing
     * entry gives true, and no default is generated.
     */
    public boolean isPkgNameNeedHash(int tid) {
        int gaidHash = Math.abs(DeviceInfo.getGAId().hashCode()) % 100;
        TidConfigBean tidConfigBean = findConfigByTid(tid);
        if(tidConfigBean == null) {
            return true;
        }
        if(gaidHash <= tidConfigBean.getTidConfig().getUnMin()
                || gaidHash >= tidConfigBean.getTidConfig().getUnMax()) {
            return true;
        }
        return false;
    }

    public int queryNetWorkFlag(int tid) {
        return queryOrGenConfigByTid(tid).getTidConfig().getNetWorkFlag();
    }

    /**
     * Marks the tid as having data and counts one more cached item, so both checkConfig and
     * checkCachedItems see the change.
     */
    public void changeDataFlag(int tid, int newDataFlag) {
        TidConfigBean tidConfigBean = findConfigByTid(tid);
        if (tidConfigBean != null) {
            tidConfigBean.getTidConfig().setDataFlag(newDataFlag);
            tidConfigBean.getTidConfig().addOneCachedItem();
        } else {
            // An unknown tid only reports STEP_NO_CONFIG. The file is still saved.
            Config.getStepCallBack().step(tid, StepCallBack.STEP_NO_CONFIG, "tid:" + tid);
        }
        saveConfig();
    }

    /**
     * The app id is the tid divided by 10000 using integer division, so tid 12345678 belongs to
     * app 1234. Every matching entry is updated, and the file is saved even when none match.
     */
    public void changeAppDataFlag(int appId, int newDataFlag) {
        for (TidConfigBean tidConfigBean : tidConfigs) {
            if (tidConfigBean.getTid() / 10000 == appId) {
                tidConfigBean.getTidConfig().setDataFlag(newDataFlag);
                tidConfigBean.getTidConfig().addOneCachedItem();
            }
        }
        saveConfig();
    }

    /**
     * Run after a push: flag -1 drops the tid from checkConfig, pushTime restarts the timing
     * window, and the cached count goes back to 0. The file is saved even if the tid is unknown.
     */
    public void resetDataFlag(int tid) {
        TidConfigBean tidConfigBean = findConfigByTid(tid);
        if (tidConfigBean != null) {
            tidConfigBean.getTidConfig().setDataFlag(PUSH_TIME_ERROR);
            tidConfigBean.getTidConfig().setPushTime(System.currentTimeMillis());
            tidConfigBean.getTidConfig().setCachedItems(0);
        }
        saveConfig();
    }

    public synchronized TidConfigBean findConfigByTid(long tid) {
        for (TidConfigBean tidConfigBean : tidConfigs) {
            if (tidConfigBean.getTid() == tid) {
                return tidConfigBean;
            }
        }
        return null;
    }

    /**
     * Matches on the first four decimal digits: appId 1234001 gives "1234", which matches tid
     * 12340002. appId must have at least four digits, or substring throws. This is a prefix match,
     * unlike the division used in changeAppDataFlag.
     */
    public synchronized TidConfigBean findConfigByAppId(long appId) {
        String app = appId + "";
        String id = app.substring(0, 4);
        for (TidConfigBean tidConfigBean : tidConfigs) {
            if ((tidConfigBean.getTid() + "").startsWith(id)) {
                return tidConfigBean;
            }
        }
        return null;
    }

    private AppConfig() {
    }

    /**
     * Defaults are DEFAULT_DURATION, urHash 100, a fixed stream flag and network flag 0. The bean
     * is not added to the list or saved, so changes made to it are lost.
     */
    public TidConfigBean queryOrGenConfigByTid(int tid) {
        TidConfigBean tidConfigBean = findConfigByTid(tid);
        if (tidConfigBean == null) {
            TidConfig config = new TidConfig();
            config.setPushDuration(Constants.DEFAULT_DURATION);
            config.setUrHash(100);
            config.setStreamFlag(TransferLog.STREAM_FLAG_FIXED);
            config.setNetWorkFlag(0);
            tidConfigBean = new TidConfigBean(tid, config);
        }
        return tidConfigBean;
    }

    /**
     * Serializes the whole object. Any failure is ignored, so memory stays ahead of the file until
     * the next successful save.
     */
    private void saveConfig() {
        try {
            DataUtils.bufferSave(getConfigPath(), Tson.toJson(this));
        } catch (Exception e) {
        }
    }

    /**
     * Each top-level key must parse as an int tid, and its object must hold cv, ur, iw and ct.
     * gmin, gmax, enmin, enmax, num and s are optional. A bad key or a missing required field
     * throws and stops the loop. Entries already processed keep their changes, and the file is
     * still saved at the end.
     */
    public synchronized void setServerData(String json) {
        if (TextUtils.isEmpty(json)) {
            return;
        }
        try {
            JSONObject obj = new JSONObject(json);
            // Stays true only when every entry has cv -1, or the object is empty. In that case
            // every reserved tid gets duration -1, which makes checkTimeMode return ERROR.
            boolean init = true;
            Iterator<String> it = obj.keys();
            while (it.hasNext()) {
                String key = it.next();

                int tid = Integer.parseInt(key);

                TidConfigBean configBean = findConfigByTid(tid);
                if (configBean == null) {
                    configBean = new TidConfigBean();
                    // The bean is appended before its fields are read. If a later required field
                    // is missing, the entry stays with only its tid set.
                    tidConfigs.add(configBean);
                }

                configBean.setTid(tid);
                JSONObject jsonObject = obj.getJSONObject(key);

                //cv
                int cv = jsonObject.getInt("cv");
                //ur
                int urHash = jsonObject.getInt("ur");
                //gmin
                if (jsonObject.has("gmin")) {
                    int gmin = jsonObject.getInt("gmin");
                    configBean.getTidConfig().setGmin(gmin);
                }
                //gmax
                if (jsonObject.has("gmax")) {
                    int gmax = jsonObject.getInt("gmax");
                    configBean.getTidConfig().setGmax(gmax);
                }
                if (jsonObject.has("enmin")) {
                    int enmin = jsonObject.getInt("enmin");
                    configBean.getTidConfig().setUnMin(enmin);
                }

                if (jsonObject.has("enmax")) {
                    int enmax = jsonObject.getInt("enmax");
                    configBean.getTidConfig().setUnMax(enmax);
                }
                //iw
                int iw = jsonObject.getInt("iw");
                //ct
                int ct = jsonObject.getInt("ct");

                if (jsonObject.has("num")) {
                    int num = jsonObject.getInt("num");
                    configBean.getTidConfig().setMaxCachedItems(num);
                }

                if (jsonObject.has("s")) {
                    int s = jsonObject.getInt("s");
                    // The server's session value is scaled by TIME_RATE, stored on the tid and
                    // also applied globally.
                    configBean.getTidConfig().setSessionExpired(s * Constants.TIME_RATE);
                    Config.setSessionInterval(s * Constants.TIME_RATE);
                }

                configBean.getTidConfig().setPushDuration(cv * Constants.TIME_RATE);
                configBean.getTidConfig().setUrHash(urHash);
                configBean.getTidConfig().setStreamFlag(ct);
                configBean.getTidConfig().setNetWorkFlag(iw);
                if (cv != -1) {
                    init = false;
                }
            }
            if (init) {
                resetPushDurations(-1);
            }
        } catch (Exception e) {
            AthenaUtils.LOG.e(Log.getStackTraceString(e));
        }
        saveConfig();
    }

    /**
     * Makes sure tids 0 through RESERVED_TID inclusive all exist. It creates defaults with the
     * given duration and overwrites only the duration on existing entries, then saves.
     */
    private synchronized void resetPushDurations(long duration) {
        for (int i = 0; i <= Constants.RESERVED_TID; i++) {
            TidConfigBean configBean = findConfigByTid(i);
            if (configBean == null) {
                TidConfig config = new TidConfig();
                config.setPushDuration(duration);
                config.setUrHash(100);
                config.setStreamFlag(TransferLog.STREAM_FLAG_FIXED);
                config.setNetWorkFlag(0);
                configBean = new TidConfigBean(i, config);
                tidConfigs.add(configBean);
            } else {
                configBean.getTidConfig().setPushDuration(duration);
            }
        }
        saveConfig();
    }

}
