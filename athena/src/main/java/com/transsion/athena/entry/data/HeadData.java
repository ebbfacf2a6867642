/*
 * Supplies the header fields of an upload record: buildJson writes the app version name, current
 * time zone, gaid and tid into a caller's JSON object. The EVENT key is also used by AppData.
 */
package com.transsion.athena.entry.data;

import android.text.TextUtils;
import android.util.Log;

import com.transsion.athena.utils.AthenaUtils;
import com.transsion.core.deviceinfo.DeviceInfo;
import com.transsion.core.utils.AppUtil;

import org.json.JSONObject;

public class HeadData implements BaseData {
    public static final String VERSION_ID = "vid";
    public static final String SESSION_ID = "scode";
    public static final String ANDROID_ID = "aid";
    public static final String GEN_TIME ="ts" ;
    public static final String EVENT = "event";


    private String gaId;
    private long tid;

    /**
     * A null or empty gaid is replaced by the Android ID.
     */
    public void setGaId(String gaid) {
        if (TextUtils.isEmpty(gaid)) {
            this.gaId= DeviceInfo.getAndroidID();
        } else {
            this.gaId= gaid;
        }
    }

    public long getTid() {
        return tid;
    }

    public void setTid(long tid) {
        this.tid = tid;
    }

    @Override
    public void buildJson(JSONObject json) {
        try {
            json.put(VERSION_ID, AppUtil.getVersionName());
            json.put("tz",AthenaUtils.getCurrentTimeZone());
            // gaId stays null until setGaId runs, and JSONObject.put with a null value removes the
            // key, so gaid is then left out.
            json.put("gaid", gaId);
            json.put("tid", tid);
        } catch (Exception e) {
            // A failure is only logged, so fields put before it stay in json.
            AthenaUtils.LOG.e(Log.getStackTraceString(e));
        }
    }


}
