/*
 * Collects the fields of one or more BaseData objects into a single JSON record, then hands the
 * serialized record to a TransferLog under the current tid. Call setTid (and optionally
 * setStreamFlag) before endJson, because endJson reads both when saving.
 */
package com.transsion.athena.data;

import android.util.Log;

import com.transsion.athena.data.transfer.TransferLog;
import com.transsion.athena.entry.data.BaseData;
import com.transsion.athena.utils.AthenaUtils;

import org.json.JSONObject;

public class LogBuilder {

    private static final String tag = LogBuilder.class.getName();
    private JSONObject json;
    /**
     * Passed to saveRecord unchanged, and stays -1 unless setStreamFlag is called.
     */
    private int streamFlag = -1;
    private int tid;

    private TransferLog transferLog;

    public LogBuilder(TransferLog transferLog) {
        this.transferLog = transferLog;
    }

    /**
     * The JSON object is created lazily, and each call writes into the same object, so fields from
     * several BaseData objects merge into one record until endJson runs.
     */
    public void makeJson(BaseData baseData) {
        if (json == null) {
            json = new JSONObject();
        }
        baseData.buildJson(json);
    }

    /**
     * The buffer is cleared only after saveRecord succeeds; if it throws, the error is logged and
     * the same JSON stays for the next makeJson or endJson.
     */
    public void endJson() {
        if (json != null) {
            try {
                String recordString = json.toString();
                transferLog.saveRecord(recordString, tid + "", streamFlag);
                AthenaUtils.LOG.i("endJson:" + recordString);
                Config.getStepCallBack().step(tid, StepCallBack.STEP_END_JSON, "endJson:" + tid);
                json = null;
            } catch (Exception e) {
                AthenaUtils.LOG.e(Log.getStackTraceString(e));
            }
        }
    }

    /**
     * Delegates the upload of the records stored for this tid to the TransferLog and returns its
     * result.
     */
    public boolean submitJson() {
        return transferLog.submitRecorder(tid);
    }

    public void setStreamFlag(int flag) {
        streamFlag = flag;
    }

    public void setTid(int id) {
        tid = id;
    }

    public int getTid() {
        return tid;
    }


}
