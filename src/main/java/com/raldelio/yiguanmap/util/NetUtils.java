/*
 * Blocking HTTP helpers plus connectivity checks; the request methods must run off the main
 * thread. Both requests use the same timeouts, treat any status but 200 as failure, and read the
 * body as UTF-8 text. The checks look only at the active network.
 */
package com.raldelio.yiguanmap.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 网络工具：one GET (get, null on failure) and one POST (post, "-1" on failure, since its
 * callers use the reply without a null check).
 */
public class NetUtils {
    /**
     * In milliseconds and used for both connecting and reading, so a request can wait about 10 s
     * at each stage.
     */
    private static final int TIMEOUT = 10000;

    public static String get(String url) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            // Any other status, e.g. 404 or 201, counts as failure.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            return read(conn.getInputStream());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /** POSTs params (a form body, sent as is). */
    public static String post(String url, String params) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
            OutputStream os = conn.getOutputStream();
            os.write(params.getBytes("utf-8"));
            os.close();
            // getResponseCode sends the request, after the body written just above.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return "-1";
            }
            return read(conn.getInputStream());
        } catch (Exception e) {
            e.printStackTrace();
            return "-1";
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * Reads until the stream ends, then decodes all the bytes at once as UTF-8, whatever charset
     * the server names.
     */
    private static String read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        in.close();
        return out.toString("utf-8");
    }

    private static NetworkInfo activeNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Without a ConnectivityManager the device counts as offline.
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    public static boolean isConnected(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected();
    }

    /**
     * Gives the same result as isConnected.
     */
    public static boolean isNetworkAvailable(Context context) {
        return isConnected(context);
    }

    public static boolean isWifi(Context context) {
        NetworkInfo info = activeNetwork(context);
        // Checks only the type of the active network, not whether it is connected.
        return info != null && info.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
