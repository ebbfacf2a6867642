/*
 * Adapts the network transfer log to DataRecorder storage. Saving, submitting per stream and
 * reporting disk usage all delegate to DataRecorder, with the stream flag reduced to a real-or-not
 * boolean. Upload results are only logged.
 */
package com.transsion.athena.data.transfer;

import android.content.Context;

import com.transsion.athena.constant.Constants;
import com.transsion.athena.upload.DataRecorder;
import com.transsion.athena.utils.AthenaUtils;

public class AthenaTransferLog extends NetWorkTransferLog {

    private static final String tag = AthenaTransferLog.class.getName();

    public AthenaTransferLog(Context context) {
        super(context);
        // Each construction initialises DataRecorder with ATHENA_CACHE_FILE_SIZE.
        DataRecorder.init(context, Constants.ATHENA_CACHE_FILE_SIZE);
    }

    @Override
    public boolean saveRecord(String accept, String tid, int streamFlag) {
        // Only the real stream (0) maps to false; every other flag is treated as fixed.
        return DataRecorder.saveRecorder(streamFlag != STREAM_FLAG_REAL, tid, accept);
    }

    @Override
    protected boolean submitRecords(int tid, int streamFlag) {
        AthenaUtils.LOG.i("submitRecords streamFlag:" + streamFlag);
        // Passing this gives DataRecorder the upload callback that this class and its parent
        // implement.
        return DataRecorder.submitRecorder(tid, streamFlag != STREAM_FLAG_REAL, this);
    }

    @Override
    protected long getDiskBytesUsed() {
        // The parent's submitRecorder checks this before each stream, so a result of zero skips
        // every submission.
        return DataRecorder.getDiskBytesUsed();
    }

    @Override
    public void uploadState(String name, boolean success) {
        AthenaUtils.LOG.i( "upload tid:" + name + " result is " + success);
    }
}
