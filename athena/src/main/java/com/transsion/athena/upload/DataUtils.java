/*
 * Stores collected records in local buffer files and uploads them as JSON over HTTP POST, with
 * helpers to size, list, trim and delete buffer directories. Writers append one record per line.
 * appendBuffer keeps text that failed to write in a per-path memory cache, so the next call for
 * the same path writes it first, and copyBuffer merges one buffer into another under a file lock.
 * Cleanup lists files oldest first by modification time and deletes each one by renaming it to a
 * timestamp name and then deleting that. requestByPost reports each stage to the configured step
 * callback, and on failure adds DNS, public IP and a reachability probe to the report.
 */
package com.transsion.athena.upload;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.transsion.athena.constant.Constants;
import com.transsion.athena.data.Config;
import com.transsion.athena.data.StepCallBack;
import com.transsion.athena.entry.config.GlobalConfig;
import com.transsion.athena.utils.AthenaUtils;
import com.transsion.core.CoreUtil;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class DataUtils {

    /**
     * Matches the first run of digits in a file name, which deleteOldFiles reads as the record id.
     */
    private static Pattern numberPattern = Pattern.compile("\\d+");
    /**
     * Maps a buffer path to text that failed to write, where an empty string means nothing is
     * pending; only appendBuffer reads or writes it, and it does so under its class lock.
     */
    private static HashMap<String,String> bufferCache = new HashMap<>();

    /**
     * Appends one record to the file at path buffer and returns whether the write succeeded.
     * "\r\n" pairs are stripped and the text is trimmed so the record stays on one line. Text
     * cached from an earlier failed call is prepended with a newline, so cached "A" and new "B"
     * write "A\nB". Synchronized so concurrent appenders in this process neither interleave lines
     * nor race on the cache.
     */
    static synchronized boolean appendBuffer(String buffer, String data) {
        AthenaUtils.LOG.i("bufferAppendSave " + buffer);
        data = data.replace("\r\n", "");
        data = data.trim();

        String cacheData = bufferCache.get(buffer);
        if (!TextUtils.isEmpty(cacheData)) {
            data = cacheData + "\n" + data;
        }

        try {
            BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(buffer,true));
            // A separator newline is written only when the file already holds more than 10 bytes,
            // so an empty or near-empty file does not start with a blank line.
            if (new File(buffer).length() > 10){
                bufferedWriter.newLine();

            }
            bufferedWriter.append(data);
            bufferedWriter.flush();
            bufferedWriter.close();
            // Pending text is cleared only after the write has succeeded.
            bufferCache.put(buffer,"");
            return true;
        } catch (Exception e) {
            AthenaUtils.LOG.e(Log.getStackTraceString(e));
            AthenaUtils.LOG.e("buffer append save failed! " + data);
            // The combined text, including any earlier pending text, is kept for the next call, so
            // nothing is dropped while the process lives.
            bufferCache.put(buffer,data);
            return false;
        }
    }

    /**
     * Overwrites the file with data instead of appending; errors are logged and swallowed.
     */
    public static void bufferSave(String buffer,String data){
        AthenaUtils.LOG.i("bufferSave " + buffer);
        try {
            BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(buffer,false));
            bufferedWriter.append(data);
            bufferedWriter.flush();
            bufferedWriter.close();
        } catch (Exception e) {
            AthenaUtils.LOG.e(Log.getStackTraceString(e));
        }
    }

    public static void deleteDir(String dir){
        deleteDirectoryRecursively(new File(dir));
    }


    /**
     * Deletes files at every depth but leaves the directories themselves in place, and returns
     * quietly if the path is missing or is not a directory.
     */
    private static void deleteDirectoryRecursively(File dir){
        if (dir == null || !dir.exists() || !dir.isDirectory()){
            return;
        }

        File[] files = dir.listFiles();
        for (File file:files){
            if (file.isFile()){
                deleteFileSafely(file);
            }else if (file.isDirectory()){
                deleteDirectoryRecursively(file);
            }
        }
    }

    static long getDirectorySize(String dirPath) {
        if(dirPath==null) {
            return 0;
        }
        File dir=new File(dirPath);
        return calculateDirectorySize(dir);
    }

    /**
     * Sums file lengths at every depth; a missing path, a non-directory or a null listing counts
     * as 0.
     */
    private static long calculateDirectorySize(File dir) {
        if (dir == null || !dir.exists() || !dir.isDirectory() ||dir.listFiles()==null){
            return 0;
        }

        long size = 0;
        File[] files = dir.listFiles();
        for (File file : files) {
            if (file.isFile()) {
                size += file.length();
            }else if (file.isDirectory()){
                size += calculateDirectorySize(file);
            }
        }
        return size;
    }

    /**
     * Walks every file under path from oldest to newest and deletes files until at least size
     * bytes are freed. A file's record id is the first digit run in its name, or -1 if there is
     * none. Only ids above Constants.RESERVED_TID are deleted, so reserved and unnumbered files
     * stay. Example: with size 5000 and three eligible 3000-byte files, the first leaves 2000, the
     * second leaves -1000, and the third is kept. A size of 0 or less deletes nothing.
     */
    public static void deleteOldFiles(String path, long size) {
        List<File> files = listFileSortByModifyTime(path);
        for (File file: files){
            if(file.isFile()) {
                Matcher m = numberPattern.matcher(file.getName());
                int tid = -1;
                if( m.find() ){
                    tid= Integer.parseInt(m.group());
                }
                if (size > 0 && tid > Constants.RESERVED_TID) {
                    size-=file.length();
                    deleteFileSafely(file);
                }
            }
        }
    }

    /**
     * Renames the file to the current time in milliseconds within the same directory, then deletes
     * the renamed file and returns the result of that delete. Any other path is first opened
     * read-write and locked through its channel, so this step waits while another holder of a lock
     * on that file keeps it. Returns false when an exception occurs or the rename step is not
     * reached.
     */
    public static boolean deleteFileSafely(File file) {
        // Matching is by substring of the parent path, so any directory whose path contains the
        // app's internal files path takes this direct branch.
        if (file.getParent().contains(CoreUtil.getContext().getFilesDir().getPath())){

            if (file!=null){
                String tmp=file.getParent() + File.separator + System.currentTimeMillis();
                File newFile=new File(tmp);
                file.renameTo(newFile);
                return newFile.delete();
            }
        }else {
            RandomAccessFile raf = null;
            FileChannel channel = null;
            FileLock lock = null;
            try {
                raf = new RandomAccessFile(file.getPath(), "rw");
                channel = raf.getChannel();
                lock = channel.lock();

                if(file != null){
                    String tmp=file.getParent() + File.separator + System.currentTimeMillis();
                    File newFile=new File(tmp);
                    file.renameTo(newFile);
                    // Returning here still runs the finally block, which releases the lock and
                    // closes the channel and the file.
                    return newFile.delete();
                }

                lock.release();
            } catch (Exception e) {
                AthenaUtils.LOG.i("复制单个文件操作出错");
                e.printStackTrace();
            } finally{
                if(lock != null){
                    try {
                        lock.release();
                    } catch (IOException e) {
                        AthenaUtils.LOG.i("File to release file lock");
                    }
                }
                if(channel != null){
                    try {
                        channel.close();
                    } catch (IOException e) {
                        AthenaUtils.LOG.i("File to release file channel");
                    }
                }
                if(raf != null){
                    try {
                        raf.close();
                    } catch (IOException e) {
                        AthenaUtils.LOG.i("File to release file RandomAccessFile");
                    }
                }
            }
        }

        return false;
    }

    //遍历接收一个文件路径，然后把文件子目录中的所有文件遍历并返回
    public static List<File> listFileSortByModifyTime(String path) {
        // Returns every file at any depth under path, excluding directories, sorted oldest first
        // by lastModified. Equal times keep their listing order because Collections.sort is
        // stable. A null path gives null, and a path that is not a directory gives an empty list.
        // If the sort fails, the error is logged and the unsorted list is returned.
        List<File> list = listFilesRecursively(path, new ArrayList<File>());
        if(list != null && list.size() > 0) {
            try{
                Collections.sort(list, new Comparator<File>() {
                    public int compare(File file0, File file1) {
                        if (file0.lastModified() < file1.lastModified()) {
                            return -1;
                        } else if (file0.lastModified() == file1.lastModified()) {
                            return 0;
                        } else {
                            return 1;
                        }
                    }
                });
            }catch (Exception e){
                AthenaUtils.LOG.e(Log.getStackTraceString(e));
            }

        }
        return list;
    }

    /**
     * Adds files to the shared fileList in place and returns that same list, so recursive calls
     * never merge results.
     */
    private static List<File> listFilesRecursively(String path, List<File> fileList) {
        if(path == null) {
            return null;
        }
        File tree = new File(path);
        if (tree.isDirectory()) {
            File[] files = tree.listFiles();
            for (File file : files) {
                if (file.isDirectory()) {
                    listFilesRecursively(file.getAbsolutePath(), fileList);
                } else {
                    fileList.add(file);
                }
            }
        }
        return fileList;
    }

    /**
     * Reads the whole file into one string in the platform default charset, sizing the array from
     * available() and reading once. A missing file or any read error gives the empty string.
     */
    public static String readFile(File file){
        if(!file.exists()){
            return "";
        }
        try {
            FileInputStream inputStream = new FileInputStream(file);
            byte[] bytes = new byte[inputStream.available()];
            inputStream.read(bytes);
            inputStream.close();
            return new String(bytes);
        } catch (Exception e) {
            AthenaUtils.LOG.e(Log.getStackTraceString(e));
            return "";
        }
    }


    /**
     * Posts one JSON payload for record id tid to Config.getUploadUrl() and returns true only when
     * the server answers HTTP 200 with a JSON body whose code is 0. fixed and counts go out as the
     * "fixed" and "count" headers. tid must parse as an int, because it is passed to the step
     * callback as an integer.
     */
    public static boolean requestByPost(boolean fixed, String tid, String data, int counts){
        // Drops anything after the last closing brace so the body ends on a complete object, so
        // "{\"a\":1}\n" becomes "{\"a\":1}". If a non-empty data has no '}', lastIndexOf gives -1
        // and the body becomes empty.
        if (data.lastIndexOf('}') != data.length()-1){
            data = data.substring(0,data.lastIndexOf('}')+1);
        }
        try {
            AthenaUtils.LOG.i(String.format(Locale.ENGLISH,"post tid: %s data: %s",tid,data));
            AthenaUtils.LOG.json(data);
            AthenaUtils.LOG.i(Config.getUploadUrl());
            byte[] postData =  data.getBytes();

            HttpURLConnection connection = (HttpURLConnection) new URL(Config.getUploadUrl()).openConnection();
            connection.setConnectTimeout(30*1000);
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.setRequestMethod("POST");
            connection.setInstanceFollowRedirects(true);

            // Compresses when the payload reaches the configured threshold in KiB. With a
            // threshold of 2, a 2048-byte body is gzipped and a 2047-byte body is sent as is. The
            // 1024L keeps the product in long arithmetic.
            boolean isGzip = GlobalConfig.getInstance().getThreshold() *1024L <= postData.length;

            if (isGzip){
                connection.setRequestProperty("Accept-Encoding", "gzip, deflate");
                AthenaUtils.LOG.i("Upload zip data");
            }else {
                connection.setRequestProperty("Accept-Encoding", "text/example");
                AthenaUtils.LOG.i("Upload normal data");
            }
            if (fixed) {
                connection.setRequestProperty("fixed", "1");
            }else {
                connection.setRequestProperty("fixed", "0");
            }
            connection.setRequestProperty("record-id", tid);
            connection.setRequestProperty("count",counts + "");
            // The hash is taken over the UTF-8 encoding of the uncompressed text, not over the
            // bytes actually sent.
            connection.setRequestProperty("md5",getMD5(data));

            connection.connect();

            if (isGzip){
                GZIPOutputStream outputStream = new GZIPOutputStream(connection.getOutputStream());
                outputStream.write(postData);
                outputStream.flush();
                outputStream.close();
            }else {
                DataOutputStream outputStream = new DataOutputStream(connection.getOutputStream());
                outputStream.write(postData);
                outputStream.flush();
                outputStream.close();
            }

            // getResponseCode() blocks until the status arrives. The status and host are reported
            // before the body is checked.
            Config.getStepCallBack().step(Integer.parseInt(tid),StepCallBack.SUBMIT_RESULT_CODE,"Code:" + connection.getResponseCode() + " " + Config.getHost());

            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                InputStream inputStream = connection.getInputStream();
                String response = readStreamToString(inputStream);
                // optInt yields 0 for a missing field, so a 200 reply of "{}" counts as success.
                // An empty body or a nonzero code falls through to return false.
                if (response != null && !TextUtils.isEmpty(response)){
                    JSONObject responseMsg = new JSONObject(response);
                    int code = responseMsg.optInt("code");
                    if (code == 0) {
                        AthenaUtils.LOG.i(String.format(Locale.ENGLISH,"post tid: %s success!",tid));
                        Config.getStepCallBack().step(Integer.parseInt(tid),StepCallBack.SUBMIT_SUCCESS,"success");
                        return true;
                    }else {
                        AthenaUtils.LOG.i(response);
                    }
                }
            } else {
                // Communication failed
                AthenaUtils.LOG.i(String.format(Locale.ENGLISH,"tid: %s response code: %d",tid,connection.getResponseCode()));
            }

        }catch (Exception e){
            AthenaUtils.LOG.e(Log.getStackTraceString(e));
            // Any exception, including a JSON parse error on the reply, is reported as a network
            // error with the current DNS servers and public IP attached, and then a reachability
            // probe runs. These extra calls run on the same thread and can each take seconds.
            Config.getStepCallBack().step(Integer.parseInt(tid),StepCallBack.SUBMIT_NET_ERROR,"UploadError:" + e.getMessage() + " DNS:" + getDNS() + " IP:" + getPublicIPAddress());
            //Polling网络状态
            isNetworkAvailable();
        }
        return false;
    }

    /**
     * Returns nothing despite its name. It opens a GET to a fixed external URL with a 6-second
     * connect timeout and reports either the status code or the error message to the step callback
     * under record id 0.
     */
    public static void isNetworkAvailable() {
        try {
            HttpURLConnection urlc = (HttpURLConnection) new URL("http://www.google.com").openConnection();
            urlc.setConnectTimeout(6000);
            urlc.setRequestMethod("GET");
            urlc.connect();
            Config.getStepCallBack().step(0,StepCallBack.STEP_CHECK_GOOGLE,"google code:" + urlc.getResponseCode());
        } catch (Exception e) {
            AthenaUtils.LOG.e(Log.getStackTraceString(e));
            Config.getStepCallBack().step(0,StepCallBack.STEP_CHECK_GOOGLE,"google error:" + e.getMessage());
        }
    }

    /**
     * Returns the device's public address as text from an external echo service, joining reply
     * lines without separators. It returns the empty string when no network is active, when the
     * reply is not 200, or on any error.
     */
    public static String getPublicIPAddress() {
        try {
            ConnectivityManager cm = (ConnectivityManager) CoreUtil.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            if (networkInfo == null || !networkInfo.isAvailable() || !networkInfo.isConnected()) {
                return "";
            }

            StringBuilder response = new StringBuilder();

            HttpURLConnection urlConnection = (HttpURLConnection) (new URL("http://checkip.amazonaws.com/").openConnection());
            urlConnection.setRequestProperty("User-Agent", "Android-device");
            urlConnection.setReadTimeout(15000);
            urlConnection.setConnectTimeout(15000);
            urlConnection.setRequestMethod("GET");
            urlConnection.setRequestProperty("Content-type", "application/json");
            urlConnection.connect();
            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                InputStream responseStream = new BufferedInputStream(urlConnection.getInputStream());

                BufferedReader responseStreamReader = new BufferedReader(new InputStreamReader(responseStream));
                String line = "";
                while ((line = responseStreamReader.readLine()) != null) {
                    response.append(line);
                }
            }

            urlConnection.disconnect();
            return response.toString();

        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Returns the DNS server list of the first connected network in its List.toString() form.
     * getAllNetworks needs API 21. On older versions, when no network is connected, or on any
     * exception, it returns the empty string.
     */
    public static String getDNS(){
        try {
            ConnectivityManager cm = (ConnectivityManager) CoreUtil.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                for (Network network : cm.getAllNetworks()) {
                    if (cm.getNetworkInfo(network).isConnected()) {
                        LinkProperties dnsInfo = cm.getLinkProperties(network);
                        Log.d("DnsInfo", "iface = " + dnsInfo.getInterfaceName());
                        Log.d("DnsInfo", "dns = " + dnsInfo.getDnsServers());
                        return dnsInfo.getDnsServers().toString();
                    }
                }
            }
        }catch (Exception e){
            return "";
        }
        return "";
    }

    /**
     * Reads all lines and joins them without line breaks, closing both the reader and the stream;
     * an I/O error gives the empty string.
     */
    public static String readStreamToString(InputStream in) {
        try {
            StringBuilder sb = new StringBuilder();

            BufferedReader br = new BufferedReader(new InputStreamReader(in));
            String read = "";
            while((read = br.readLine()) != null) {
                sb.append(read);
            }

            br.close();
            in.close();
            return sb.toString();

        } catch (IOException e) {
            return "";
        }
    }

    /**
     * Counts lines by reading to the end of the file; a missing file or any error counts as 0.
     */
    public static int readLineNumber(File file) {
        try {
            if (!file.exists()) {
                return 0;
            }
            FileReader fileReader = new FileReader(file);
            LineNumberReader lineNumberReader = new LineNumberReader(fileReader);

            int linenumber = 0;
            while( lineNumberReader.readLine() != null ) linenumber++;
            lineNumberReader.close();
            return linenumber;

        } catch (Exception e) {
            AthenaUtils.LOG.e(Log.getStackTraceString(e));
            return 0;
        }
    }

    /**
     * Returns the lowercase hex MD5 of the UTF-8 bytes of info, always 32 characters long. Each
     * byte is masked to 0..255 and padded to two digits, so 0x0A becomes "0a" rather than "a". If
     * MD5 or UTF-8 is unavailable, it returns the empty string.
     */
    public static String getMD5(String info) {
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(info.getBytes("UTF-8"));
            byte[] encryption = md5.digest();
            StringBuffer strBuf = new StringBuffer();
            for (int i = 0; i < encryption.length; i++) {
                if (Integer.toHexString(0xff & encryption[i]).length() == 1) {
                    strBuf.append("0").append(Integer.toHexString(0xff & encryption[i]));
                } else {
                    strBuf.append(Integer.toHexString(0xff & encryption[i]));
                }
            }

            return strBuf.toString();
        } catch (NoSuchAlgorithmException e) {
            return "";
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }

    /**
     * Parses each line as a JSON object and stops at the first line that fails, reporting that
     * line's text to the step callback as bad data; later lines are not checked. Read errors are
     * printed and not reported.
     */
    public static void validateData(int tid,File file){
        BufferedReader reader = null;
        String line = "";
        try {
            reader = new BufferedReader(new FileReader(file));
            line = reader.readLine();
            while (line != null) {
                new JSONObject(line);
                line = reader.readLine();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
            Config.getStepCallBack().step(tid,StepCallBack.STEP_ERROR_DATA,line);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Appends every line of originFilePath to targetFilePath, creating the target readable and
     * writable by all users when it is missing. The target is locked through a RandomAccessFile
     * channel for the whole copy, so another process taking the same lock waits instead of
     * interleaving lines. A missing origin does nothing, errors are printed, and the finally block
     * closes everything.
     */
    public static void copyBuffer(String originFilePath, String targetFilePath){
        RandomAccessFile raf = null;
        FileChannel channel = null;
        FileLock lock = null;
        BufferedReader reader = null;
        BufferedWriter writer = null;
        try {
            if(new File(originFilePath).exists()){
                File targetFile = new File(targetFilePath);
                if(!targetFile.exists()){
                    targetFile.createNewFile();
                    targetFile.setReadable(true, false);
                    targetFile.setWritable(true, false);
                }
                raf = new RandomAccessFile(targetFilePath, "rw");
                channel = raf.getChannel();
                lock = channel.lock();
                reader = new BufferedReader(new FileReader(originFilePath));
                writer = new BufferedWriter(new FileWriter(targetFilePath,true));
                String line;
                // buffered lines are not yet on disk, so the file length alone does not show them
                boolean written = false;
                while ((line = reader.readLine()) != null){
                    // The first copied line gets a separator only when the target already holds
                    // more than 10 bytes, the same rule appendBuffer uses.
                    if (written || targetFile.length() > 10){
                        writer.newLine();
                    }
                    writer.append(line);
                    written = true;

                }
                writer.flush();
                writer.close();

                lock.release();
            }
        } catch (Exception e) {
            AthenaUtils.LOG.i("复制单个文件操作出错");
            e.printStackTrace();
        } finally{
            if(reader != null){
                try {
                    reader.close();
                } catch (IOException e) {
                    AthenaUtils.LOG.i("File to release file reader");
                }
            }
            if(writer != null){
                try {
                    writer.close();
                } catch (IOException e) {
                    AthenaUtils.LOG.i("File to release file writer");
                }
            }
            if(lock != null){
                try {
                    lock.release();
                } catch (IOException e) {
                    AthenaUtils.LOG.i("File to release file lock");
                }
            }
            if(channel != null){
                try {
                    channel.close();
                } catch (IOException e) {
                    AthenaUtils.LOG.i("File to release file channel");
                }
            }
            if(raf != null){
                try {
                    raf.close();
                } catch (IOException e) {
                    AthenaUtils.LOG.i("File to release file RandomAccessFile");
                }
            }
        }
    }
}
