/*
 * Device and network helpers the SDK shares: connectivity checks on the active NetworkInfo, a
 * blocking JSON POST, the device's sampling bucket and the time zone id, plus one logger used
 * across the SDK.
 */
package com.transsion.athena.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.transsion.athena.upload.DataUtils;
import com.transsion.core.deviceinfo.DeviceInfo;
import com.transsion.core.log.ObjectLogUtils;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.TimeZone;

public class AthenaUtils {

    public static final ObjectLogUtils LOG = new ObjectLogUtils.Builder()
            .setGlobalTag("Athena")
            .setLogHeadSwitch(false)
            .setBorderSwitch(false)
            .create();

    private static NetworkInfo getActiveNetwork(Context context) {
        // No active network gives null, so both checks below return false.
        return ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
    }

    public static boolean isDataConnected(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        return info != null && info.isConnected();
    }

    public static boolean isWifi(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        // Only a connected network of Wi-Fi type counts; a mobile connection gives false.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * POSTs the body as JSON and returns the response body, or null when the request fails or the
     * server does not answer 200.
     */
    public static String doPost(String url, String body) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // Each timeout is 30 s, so an unreachable server can hold the calling thread for about
            // a minute.
            connection.setConnectTimeout(30 * 1000);
            connection.setReadTimeout(30 * 1000);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            // The body is written and the stream closed before getResponseCode, which sends the
            // request and waits for the answer.
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            // Any code but 200 gives null, including other 2xx codes; the second getResponseCode
            // call returns the code already read.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                LOG.w("post " + url + " response code: " + connection.getResponseCode());
                return null;
            }
            return DataUtils.readStreamToString(connection.getInputStream());
        } catch (Exception e) {
            LOG.e(Log.getStackTraceString(e));
            return null;
        }
    }

    /**
     * This device's bucket, 0..99, from its Android id; 0 when it has none.
     */
    public static long getHashCode() {
        String androidId = DeviceInfo.getAndroidID();
        // The hash is widened to long before abs so that Integer.MIN_VALUE turns positive: hash
        // -2147483648 gives 2147483648 % 100 = 48, and hash -7 gives 7.
        return androidId == null ? 0 : Math.abs((long) androidId.hashCode()) % 100;
    }

    public static String getCurrentTimeZone() {
        return TimeZone.getDefault().getID();
    }
}
