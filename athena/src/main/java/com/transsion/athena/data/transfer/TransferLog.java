package com.transsion.athena.data.transfer;

public interface TransferLog {

    /**
     * Lies outside the 0..STREAM_FLAG_COUNT-1 range that submitRecorder iterates.
     */
    int STREAM_FLAG_UNKNOWN = -1;

    /**
     * Realtime log stream
     */
    int STREAM_FLAG_REAL = 0;

    /**
     * fixed log stream
     */
    int STREAM_FLAG_FIXED = 1;

    /**
     * total log stream type
     */
    int STREAM_FLAG_COUNT = 2;

    boolean saveRecord(String accept, String tid, int streamFlag);

    boolean submitRecorder(int tid);
}
