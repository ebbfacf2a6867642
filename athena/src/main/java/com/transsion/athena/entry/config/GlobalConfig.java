/*
 * Holds app-wide settings: the pull schedule, a size threshold, a once flag, whether device data
 * was uploaded, and the max cache size. They are stored as JSON under "global.config" and loaded
 * lazily, with defaults used when the file is empty or fails to parse. Every setter except
 * setPullDuration writes the file at once. setServerData applies server values and then saves.
 * checkTimeMode reports whether pulling is uninitialised, due, or not yet due.
 */
package com.transsion.athena.entry.config;

import android.text.TextUtils;
import android.util.Log;

import com.transsion.athena.upload.DataRecorder;
import com.transsion.athena.upload.DataUtils;
import com.transsion.athena.utils.AthenaUtils;
import com.transsion.core.CoreUtil;
import com.transsion.json.Tson;
import com.transsion.json.annotations.TserializedName;

import java.io.File;

import org.json.JSONObject;

public class GlobalConfig {
    @TserializedName(include = false)
    public static final long DEFAULT_SYNC_DURATION = 43200000;
    @TserializedName(include = false)
    public static final int TIME_MODE_IS_INIT = 1;
    @TserializedName(include = false)
    public static final int TIME_MODE_IS_OUT = 2;
    @TserializedName(include = false)
    public static final int TIME_MODE_IS_NORM = 3;

    /**
     * -1 means no pull has been recorded, which makes checkTimeMode return TIME_MODE_IS_INIT.
     */
    private long pullTime = -1;
    private long pullDuration = DEFAULT_SYNC_DURATION;
    /**
     * setServerData replaces this with the server value times 1024.
     */
    private long threshold = 150000;
    private long maxCacheSize = 0;
    private boolean once = true;
    private boolean deviceDataUploaded = false;


    private static String getConfigPath() {
        return CoreUtil.getContext().getFilesDir() + File.separator + "global.config";
    }

    @TserializedName(include = false)
    private static GlobalConfig instance;

    public static GlobalConfig getInstance() {
        if (instance == null) {
            String globalConfigData = DataUtils.readFile(new File(getConfigPath()));
            if (!TextUtils.isEmpty(globalConfigData)) {
                try {
                    instance = Tson.fromJson(globalConfigData, GlobalConfig.class);
                } catch (Exception e) {
                    AthenaUtils.LOG.e(Log.getStackTraceString(e));
                }
            }
            if (instance == null) {
                instance = new GlobalConfig();
            }
        }
        return instance;
    }

    public long getThreshold() {
        return threshold;
    }

    /**
     * A value of zero or less is ignored: the old threshold stays and nothing is saved.
     */
    public void setThreshold(long th) {
        if (th <= 0) {
            return;
        }
        this.threshold = th;
        saveConfig();
    }

    public boolean isOnce() {
        return once;
    }

    public void setOnce(boolean once){
        this.once = once;
        saveConfig();
    }

    public long getPullTime() {
        return pullTime;
    }

    public void setPullTime(long pullTime) {
        this.pullTime = pullTime;
        saveConfig();
    }

    public long getPullDuration() {
        return pullDuration;
    }

    /**
     * Nothing is saved here. The value reaches the file only with a later save, such as the one in
     * setServerData.
     */
    public void setPullDuration(long pullDuration) {
        this.pullDuration = pullDuration;
    }

    /**
     * Example: pullTime 1,000,000, duration 43,200,000, now 50,000,000 gives an elapsed 49,000,000
     * ≥ 43,200,000, so TIME_MODE_IS_OUT.
     */
    public int checkTimeMode() {
        if (pullTime == -1 || pullDuration == -1) {
            return TIME_MODE_IS_INIT;
        }
        if (System.currentTimeMillis() - pullTime >= pullDuration) {
            return TIME_MODE_IS_OUT;
        }
        return TIME_MODE_IS_NORM;
    }

    public void setDeviceDataUploaded(boolean uploaded) {
        deviceDataUploaded = uploaded;
        saveConfig();
    }

    public boolean isDeviceDataUploaded() {
        return deviceDataUploaded;
    }

    public void setMaxCacheSize(long size) {
        this.maxCacheSize = size;
        // The limit is also passed to DataRecorder, so the recorder uses the new size right away.
        DataRecorder.setSizeLimit(size);
        saveConfig();
    }

    public long getMaxCacheSize() {
        return maxCacheSize;
    }

    private void saveConfig() {
        try {
            DataUtils.bufferSave(getConfigPath(), Tson.toJson(this));
        } catch (Exception e) {
        }
    }

    /**
     * cv is in hours and becomes milliseconds, so cv 12 gives 43,200,000. A threshold of 150
     * becomes 153,600, and once is true only for 1. The fields are read in order, so a missing
     * "once" still keeps the duration and threshold already set.
     */
    public void setServerData(String json) {
        try {
            if (!TextUtils.isEmpty(json)) {
                JSONObject tobject = new JSONObject(json);
                setPullDuration(tobject.getLong("cv") * 60 * 60 * 1000);
                setThreshold(tobject.getLong("threshold") * 1024);
                setOnce(tobject.getInt("once") == 1);
            }
        } catch (Exception e) {
            AthenaUtils.LOG.e(Log.getStackTraceString(e));
        }
        saveConfig();
    }

    private GlobalConfig() {

    }
}
