/*
 * Integer step codes that the recorder reports through step(step, resultCode, info), with a
 * free-text info string. Config holds the active implementation, with a no-op default. In the code
 * shown, LogBuilder reports STEP_END_JSON with the tid as the result code.
 */
package com.transsion.athena.data;

public interface StepCallBack {

    /**
     * Interface fields are implicitly static and final, so these are constants. All values are
     * distinct, so a receiver can switch on the step code.
     */
    public static int STEP_TRACK_BIGIN = 101;
    //---------------存储---------
    public static int HANDLE_SAVE_DATA = 102;

    public static int HANDLE_TRAVERSAL_INFO = 103;//遍历

    //---------------上传---------
    public static int SUBMIT_ALL_RECORDS = 104;

    public static int SUBMIT_DATA_SIZE = 105;

    public static int SUBMIT_DATA_FILE = 106;//文件

    public static int SUBMIT_RESULT_CODE = 107;

    public static int SUBMIT_SUCCESS = 108;

    public static int SUBMIT_END = 109;

    public static int SUBMIT_NET_ERROR = 110;

    public static int SUBMIT_UPLOAD_SUCCESS_LINE = 111;

    public static int STEP_SUBMIT_ERROR = 112;

    public static int STEP_TRACK_BIGIN_1 = 121;
    public static int STEP_TRACK_BIGIN_2 = 122;
    public static int STEP_TRACK_BIGIN_3 = 123;

    //-----------------配置------------------------
    public static int STEP_GET_CONFIG = 160;
    public static int STEP_GET_CONFIG_RESULT = 161;
    public static int STEP_GET_CONFIG_ERROR = 162;
    public static int STEP_GET_CONFIG_CONTENT = 164;
    public static int STEP_NO_NETWORK = 165;
    public static int STEP_CHECK_GOOGLE = 166;

    /**
     * Codes from 200 onward are general notices that are not tied to a single stage.
     */
    public static int STEP_ERROR_DATA = 200;
    public static int STEP_END_JSON = 201;
    public static int STEP_WORK_NOT_INIT = 202;
    public static int STEP_DELETE_LARGE_FILE = 203;

    public static int STEP_NO_CONFIG = 204;
    public static int STEP_HOST_IP_ERROR = 205;

    public void step(int step, int resultCode, String info);
}
