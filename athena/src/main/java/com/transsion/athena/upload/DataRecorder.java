/*
 * Stores recorded data as files in one data directory and uploads them per tid. saveRecorder trims
 * old files when disk use passes sizeLimit, then appends to a file named from a fixed or real-time
 * prefix and the tid. submitRecorder walks the listed files for one tid and one prefix, then
 * uploads, moves or deletes each one. init must run first, because it sets context, dataDir and
 * sizeLimit. All state is static, and saving, file lookup and submitting are synchronized on the
 * class.
 */
package com.transsion.athena.upload;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.transsion.athena.constant.Constants;
import com.transsion.athena.data.Config;
import com.transsion.athena.data.StepCallBack;
import com.transsion.athena.entry.config.GlobalConfig;
import com.transsion.athena.entry.data.AppData;
import com.transsion.athena.utils.AthenaUtils;

import java.io.File;
import java.util.List;

public class DataRecorder {
    private static String dataDir;
    private static long sizeLimit;
    private static Context context;

    /**
     * The limit is raised to at least GlobalConfig's max cache size. For example, maxSize 1 MB
     * against a configured 5 MB gives 5 MB.
     */
    public static void init(Context ctx, long maxSize) {
        context = ctx.getApplicationContext();
        sizeLimit = maxSize;
        if (sizeLimit < GlobalConfig.getInstance().getMaxCacheSize()) {
            sizeLimit = GlobalConfig.getInstance().getMaxCacheSize();
        }
        dataDir = context.getFilesDir() + File.separator + Constants.FOLDER;
        ensureDirectory();
    }

    /**
     * The internal dataDir is used when uploads are forbidden or no custom path is set. Otherwise
     * Config's data path is used, so both save and submit read from the same place.
     */
    private static String getDataDirectory() {
        if (Config.getForbidUpload() || TextUtils.isEmpty(Config.getDataPath())) {
            return dataDir;
        } else {
            return Config.getDataPath();
        }
    }

    /**
     * Usage counts the event folder too, but only the data directory is trimmed, by the excess.
     * For example, 12 MB used against a 10 MB limit asks deleteOldFiles to free 2 MB.
     */
    public static synchronized boolean saveRecorder(boolean isFixed, String tid, String data) {
        ensureDirectory();
        long diskBytesUsed = getDiskBytesUsed();
        if (diskBytesUsed > sizeLimit) {
            DataUtils.deleteOldFiles(getDataDirectory(), diskBytesUsed - sizeLimit);
        }
        String prefix = (isFixed ? Constants.FIXED_TIME_PREFIX : Constants.REAL_TIME_PREFIX);
        String targetName = findRecordFile(prefix,tid);
        return DataUtils.appendBuffer(getDataDirectory() + File.separator + targetName, data);
    }

    /**
     * Names follow prefix + tid + "-" and grow by one "-" per full file. With "P12-" full, the
     * name becomes "P12--"; with that full as well, it becomes "P12---". The first matching file
     * still below PACKAGE_SIZE, in listFiles order, is reused. A tid shorter than two characters
     * skips the scan and always gets the base name.
     */
    private static synchronized String findRecordFile(String prefix,String tid){
        File dir = new File(getDataDirectory());
        File[] files = dir.listFiles();
        String newName = prefix + tid+"-";
        if(tid.length()>=2){
                for (File f : files) {
                    String name = f.getName();
                    if (name.startsWith(prefix + tid + "-")) {
                        // files below 900 KB are still appended to; larger ones roll over to a longer name
                        if (f.length() < Constants.PACKAGE_SIZE) {
                            return name;
                        } else {
                            // Tracks the longest full name so the new name is one "-" longer than
                            // any existing one.
                            if (newName.length() <= name.length()) {
                                newName = name + "-";
                            }
                        }
                    }
                }
        }
        return newName;
    }


    /**
     * The result reflects only the last upload attempted, so an earlier failure followed by a
     * success returns true. It is true when no file matched and false when an exception stops the
     * loop.
     */
    public static synchronized boolean submitRecorder(int tid, boolean isFix, UploadCallback callback) {
        boolean upSuccess = true;
        final List<File> fileList = DataUtils.listFileSortByModifyTime(getDataDirectory());
        AthenaUtils.LOG.i("TEST: upload tid "+tid);
        if (fileList.size() == 0) {
            AthenaUtils.LOG.i("TEST: no file to upload");
            return upSuccess;
        }
        int fileTid = 0;
        try {
            for (File f : fileList) {
                if (!f.isFile()) {
                    continue;
                }
                String fileName = f.getName();
                fileName = fileName.substring(fileName.lastIndexOf("/") + 1);
                if ((isFix && fileName.startsWith(Constants.FIXED_TIME_PREFIX)) || (!isFix && fileName.startsWith(Constants.REAL_TIME_PREFIX))) {
                    long currentFileSize = f.length();
                    // Takes the text from index 2 up to the first '-' as the tid, which assumes a
                    // two-character prefix. A non-numeric tid throws and ends the whole pass
                    // through the catch below.
                    String fTid = fileName.substring(2, fileName.indexOf('-'));
                    fileTid = Integer.parseInt(fTid);
                    if (fileTid != tid) {
                        continue;
                    }

                    Config.getStepCallBack().step(fileTid, StepCallBack.SUBMIT_DATA_SIZE,"size:"+currentFileSize);
                    AthenaUtils.LOG.i("TEST: file size "+currentFileSize);
                    // When uploads are forbidden, each file is copied to the data path and
                    // deleted. Without a data path, the file is left where it is.
                    if (Config.getForbidUpload()) {
                        AthenaUtils.LOG.w("Forbid upload data by app.");
                        if (!TextUtils.isEmpty(Config.getDataPath())) {
                            File forbidFile = new File(Config.getDataPath());
                            if (!forbidFile.exists()) {
                                forbidFile.mkdirs();
                            }
                            AthenaUtils.LOG.w("move file " + f.getPath() + "to " + Config.getDataPath());
                            DataUtils.copyBuffer(f.getPath(), Config.getDataPath() + File.separator + fileName);
                            DataUtils.deleteFileSafely(f);
                        }
                        continue;
                    }
                    // files of 1800 KB or more are discarded instead of uploaded
                    if (currentFileSize < 1843200L) {
                        DataUtils.validateData(tid,f);
                        int dataLine = DataUtils.readLineNumber(f);
                        if (callback != null) {
                            // A refused file is kept on disk for a later pass.
                            if (!callback.canUpload(fTid, dataLine))
                                continue;
                        }
                        Config.getStepCallBack().step(fileTid, StepCallBack.SUBMIT_DATA_FILE,"file:"+fileName+" Line:"+dataLine);
                        // Only a successful upload deletes the file; a failed one stays for the
                        // next submit.
                        upSuccess = DataUtils.requestByPost(isFix, fTid, DataUtils.readFile(f), dataLine);
                        Config.getStepCallBack().step(fileTid, StepCallBack.SUBMIT_END,"result:"+(upSuccess?"true":"false"));
                        if (upSuccess) {
                            AthenaUtils.LOG.i("Upload lines:" + dataLine);
                            Config.getStepCallBack().step(fileTid, StepCallBack.SUBMIT_UPLOAD_SUCCESS_LINE, "success f:" + fileName + " line:" + dataLine);
                            DataUtils.deleteFileSafely(f);
                        }
                        if (callback != null) {
                            callback.uploadState(fTid, upSuccess);
                        }
                    } else {
                        Config.getStepCallBack().step(fileTid, StepCallBack.STEP_DELETE_LARGE_FILE,"file:"+fileName+" size:"+f.length());
                        DataUtils.deleteFileSafely(f);
                    }
                }
            }
        } catch (Exception e) {
            AthenaUtils.LOG.e(Log.getStackTraceString(e));
            Config.getStepCallBack().step(fileTid, StepCallBack.STEP_SUBMIT_ERROR,"SubmitError:"+e.getMessage());
            upSuccess = false;
        }
        return upSuccess;
    }

    /**
     * canUpload gets the tid as text and the file's line count before each upload. uploadState
     * reports each result afterwards.
     */
    public interface UploadCallback {
        boolean canUpload(String tid, int dataSize);

        void uploadState(String tid, boolean success);
    }


    /**
     * Removes only the current data directory, not AppData's event folder.
     */
    public static void clearDisk() {
        DataUtils.deleteDir(getDataDirectory());
    }

    public static long getDiskBytesUsed() {
        long diskUsage = 0;
        diskUsage = diskUsage + DataUtils.getDirectorySize(getDataDirectory());
        diskUsage = diskUsage + DataUtils.getDirectorySize(AppData.getFilePath());
        return diskUsage;
    }


    private static void ensureDirectory() {
        File f = new File(getDataDirectory());
        if (!f.exists()) {
            f.mkdirs();
        }
    }

    /**
     * Sets the limit directly, without the GlobalConfig floor that init applies.
     */
    public static void setSizeLimit(long size) {
        sizeLimit = size;
    }
}
