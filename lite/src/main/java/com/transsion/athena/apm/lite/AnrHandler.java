/*
 * Finds an ANR record among this app's recorded process exits and hands it to a background task.
 * It also supplies the stream, cropping and compression helpers that task uses. init must run
 * first: it stores the context and reads the process name from /proc, and the task later reads
 * both from the shared singleton. On API levels below R only those two fields are set and no exit
 * records are queried. The static helpers turn a trace stream into text, keep just the main
 * thread's frames, and gzip and Base64-encode the full text.
 */
package com.transsion.athena.apm.lite;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.os.Build;
import android.os.Process;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.util.Base64;
import java.util.List;
import java.util.zip.GZIPOutputStream;

public class AnrHandler {

    @SuppressLint("StaticFieldLeak")
    private static final AnrHandler sInstance = new AnrHandler();
    Context context;
    String processName;

    private AnrHandler() {

    }

    static AnrHandler getInstance() {
        return sInstance;
    }

    /**
     * Reads the stream to its end in 1 KiB chunks and decodes the bytes with the platform default
     * charset. The input stream is left open for the caller to close. A read failure yields an
     * empty string, which the caller treats as no trace.
     */
    static String readStream(InputStream inputStream) {
        String writeContent;
        ByteArrayOutputStream byteArrayOutputStream = null;
        try {
            byteArrayOutputStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int len;
            while ((len = inputStream.read(buffer)) != -1) {
                byteArrayOutputStream.write(buffer, 0, len);
            }
            writeContent = byteArrayOutputStream.toString();
        } catch (IOException e) {
            ApmUtils.logger.e("convert TraceInputStream to String failed !!");
            writeContent = "";
        } finally {
            if (byteArrayOutputStream != null) {
                try {
                    byteArrayOutputStream.close();
                } catch (IOException e) {
                    ApmUtils.logger.e(e);
                }
            }
        }
        return writeContent;
    }

    /**
     * Keeps the "at" lines of the main thread's stack, starting at the line that begins
     * with "main" and stopping at the first blank line after it.
     */
    static String cropTrace(String originTrace) {
        BufferedReader bufferedReader = null;
        LineNumberReader lineNumberReader = null;
        try {
            // 创建一个字符串读取流
            bufferedReader = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(originTrace.getBytes())));
            // 创建一个用于读取行号的LineNumberReader
            lineNumberReader = new LineNumberReader(bufferedReader);
            String line;
            // Starts at Integer.MAX_VALUE so every line is skipped until a "main" header is seen;
            // if none appears, the result is an empty string.
            int mainLine = Integer.MAX_VALUE;
            StringBuilder stringBuilder = new StringBuilder();
            while ((line = lineNumberReader.readLine()) != null) {
                // getLineNumber counts the lines read so far, so the header gets its own number
                // and every earlier line compares smaller.
                int currentLineNumber = lineNumberReader.getLineNumber();
                if (line.startsWith("\"main\"")) {
                    mainLine = currentLineNumber;
                }
                if (currentLineNumber < mainLine) continue;
                if (line.trim().startsWith("at")) {
                    stringBuilder.append(line).append("\n");
                }
                // Reached only from the header onward, so blank lines before the main thread's
                // block do not end the scan; the first blank line after the header does.
                if (line.trim().equals("")) break;
            }
            return stringBuilder.toString();
        } catch (IOException e) {
            ApmUtils.logger.e("crop Trace Log failed : " + e.getMessage());
            return "";
        } finally {
            try {
                if (bufferedReader != null) {
                    bufferedReader.close();
                }
                if (lineNumberReader != null) {
                    // 关闭LineNumberReader
                    lineNumberReader.close();
                }
            } catch (IOException ioException) {
                ApmUtils.logger.e(ioException);
            }
        }

    }

    /**
     * Compresses the whole text with gzip and returns it as standard Base64, or an empty string on
     * IOException. Even empty input gives non-empty output, because the gzip header and trailer
     * are always written.
     */
    static String encodeTrace(String originTrace) {
        String result;
        try {
            InputStream is = new ByteArrayInputStream(originTrace.getBytes());

            // The 2 MiB figure is only the starting capacity; the buffer grows if the compressed
            // data is larger.
            ByteArrayOutputStream out = new ByteArrayOutputStream(1024 * 1024 * 2);

            GZIPOutputStream gzipOutputStream = new GZIPOutputStream(out);

            final byte[] buf = new byte[1024];
            int readLen;
            while ((readLen = is.read(buf)) > 0) {
                gzipOutputStream.write(buf, 0, readLen);
            }

            // Closing the gzip stream writes the final block and trailer; taking out's bytes
            // before this would give a truncated archive.
            gzipOutputStream.close();
            byte[] outBytes = out.toByteArray();
            is.close();
            out.close();
            result = Base64.getEncoder().encodeToString(outBytes);
        } catch (IOException e) {
            result = "";
            ApmUtils.logger.e("EncodeTraceLog failed : " + e.getMessage());
        }
        return result;
    }

    void init(Context context) {
        this.context = context;

        int pid = Process.myPid();
        String processName = null;
        BufferedReader bufferedReader = null;
        try {
            bufferedReader = new BufferedReader(new FileReader("/proc/" + pid + "/cmdline"));
            String line = bufferedReader.readLine();

            if (!TextUtils.isEmpty(line)) {
                // cmdline holds NUL-separated arguments; trim removes characters up to U+0020, so
                // NUL padding at the ends is stripped.
                line = line.trim();
                if (!TextUtils.isEmpty(line)) {
                    processName = line;
                }
            }
        } catch (Exception ignore) {
        } finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (Exception ignore) {
                }
            }
        }
        // Stays null if the file cannot be read or is empty; the task then reports the process as
        // "unknown".
        this.processName = processName;

        // Both fields above are set even when this returns; only the exit-record lookup needs API
        // R.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            ApmUtils.logger.d("ANR feature enabled, but device is API " + Build.VERSION.SDK_INT);
            return;
        }
        ActivityManager am = (ActivityManager) this.context.getSystemService(Context.ACTIVITY_SERVICE);
        // A null package, pid 0 and max 0 ask for this package's exit records from every process,
        // with no limit on the count.
        List<ApplicationExitInfo> applicationExitInfoList =
                am.getHistoricalProcessExitReasons(null, 0, 0);

        if (applicationExitInfoList.size() == 0) {
            ApmUtils.logger.d("No ApplicationExitInfo available");
            return;
        }

        ApplicationExitInfo targetAEI = null;
        // Only the first ANR record in the list is reported; any later ones are ignored.
        for (ApplicationExitInfo aei : applicationExitInfoList) {
            if (aei.getReason() == ApplicationExitInfo.REASON_ANR) {
                targetAEI = aei;
                break;
            }
        }

        if (targetAEI != null) {
            // Reading and tracking the trace happen on the executor, not on the calling thread.
            TaskExecutor.submit(new TraceLogTask(this, targetAEI));
        } else {
            ApmUtils.logger.d("No Application Anr Info");
        }

    }
}
