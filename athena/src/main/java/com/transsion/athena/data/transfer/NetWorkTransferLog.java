/*
 * Base for transfer logs that upload over the network. submitRecorder goes through each stream
 * flag, from real up to STREAM_FLAG_COUNT, and hands each one to the subclass's submitRecords.
 * canUpload decides from the tid's network flag whether the current connection may be used.
 * Subclasses supply submitRecords and getDiskBytesUsed.
 */
package com.transsion.athena.data.transfer;

import android.content.Context;

import com.transsion.athena.data.Config;
import com.transsion.athena.data.StepCallBack;
import com.transsion.athena.entry.config.AppConfig;
import com.transsion.athena.upload.DataRecorder;
import com.transsion.athena.utils.AthenaUtils;
import com.transsion.core.utils.NetUtil;

public abstract class NetWorkTransferLog implements TransferLog, DataRecorder.UploadCallback {

    private static final String tag = NetWorkTransferLog.class.getName();

    public static final int NETWORK_FLAG_WIFI = 0x1;

    protected Context context;

    public NetWorkTransferLog(Context context) {
        this.context = context;
    }

    @Override
    public boolean submitRecorder(int tid) {
        boolean result = true;
        // The step is reported with tid 0, whatever tid was passed.
        Config.getStepCallBack().step(0, StepCallBack.SUBMIT_ALL_RECORDS, "submitRecorder");
        for (int streamFlag = TransferLog.STREAM_FLAG_REAL;
             streamFlag < TransferLog.STREAM_FLAG_COUNT; streamFlag++) {
            // Checked before each stream; with nothing on disk no stream is submitted and the
            // result stays true. &= does not short-circuit, so a failed stream still lets the
            // later ones run but makes the result false.
            if (getDiskBytesUsed() > 0) {
                result &= submitRecords(tid, streamFlag);
            }
        }
        return result;
    }

    @Override
    public boolean canUpload(String tid, int size) {
        // The tid string must parse as an int, otherwise a NumberFormatException is thrown.
        int networkFlag = AppConfig.getInstance().queryNetWorkFlag(Integer.parseInt(tid));
        AthenaUtils.LOG.i("networkFlag :" + networkFlag + " tid:" + tid);
        // Flag 1 needs WiFi and flag 0 accepts any data connection. Any other flag, or no fitting
        // connection, reports STEP_NO_NETWORK and returns false.
        if (networkFlag == NETWORK_FLAG_WIFI
                && AthenaUtils.isWifi(context)) {
            return true;
        }
        if (networkFlag == 0
                && AthenaUtils.isDataConnected(context)) {
            return true;
        }
        AthenaUtils.LOG.i("TEST Network Flag:" + networkFlag + " NetState:" + NetUtil.getNetworkType() + " lineNumber:" + size);
        Config.getStepCallBack().step(Integer.parseInt(tid), StepCallBack.STEP_NO_NETWORK, "Network Flag:" + networkFlag + " NetState:" + NetUtil.getNetworkType() + " lineNumber:" + size);
        return false;
    }

    protected abstract boolean submitRecords(int tid, int streamFlag);

    protected abstract long getDiskBytesUsed();

}
