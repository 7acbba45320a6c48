/*
 * Collects static helpers used across the SDK. Http is the core: it runs one request per new
 * thread with 10-second connect and read timeouts and always answers through postMainThread, so
 * callers such as AppConfig and AppEvent get their results on the main thread. The two URL
 * cleaners share filterParams, which rebuilds only the query part after the first ?.
 */
package com.meltafen;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

/**
 * Shared helpers: main thread, HTTP, time, packages, browser and URL params.
 */
public class comm {

    public static void postMainThread(GMInterface.MainThreadCallback callback) {
        // Always posts, even from the main thread, so the callback runs on a later loop turn and
        // never inside the caller.
        new Handler(Looper.getMainLooper()).post(callback::run);
    }

    public static void Http_POST(String url, String content, GMInterface.HttpCallback callback) {
        Http("POST", url, content, callback);
    }

    public static void Http_GET(String url, GMInterface.HttpCallback callback) {
        Http("GET", url, null, callback);
    }

    /**
     * Runs the request on its own thread and answers on the main thread. Any HTTP status but
     * 200, and any exception, is a failure.
     */
    private static void Http(String method, String url, String content, GMInterface.HttpCallback callback) {
        new Thread(() -> {
            boolean success = false;
            String result = "";
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);
                conn.setRequestMethod(method);
                if (content != null) {
                    conn.setDoOutput(true);
                    // Only requests with a body, i.e. Http_POST, set a content type; content is
                    // sent as UTF-8 and must already be form-encoded.
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    try (OutputStream os = conn.getOutputStream()) {
                        os.write(content.getBytes(StandardCharsets.UTF_8));
                    }
                }
                // Decided before reading, so a non-200 reply still has its error body read into
                // result while success stays false.
                success = conn.getResponseCode() == 200;
                try (InputStream is = success ? conn.getInputStream() : conn.getErrorStream()) {
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    byte[] data = new byte[1024];
                    int len;
                    // getErrorStream can be null when the server sent no body; the null check then
                    // leaves result as "".
                    while (is != null && (len = is.read(data)) > 0) {
                        bos.write(data, 0, len);
                    }
                    result = bos.toString("UTF-8");
                }
            } catch (Exception e) {
                Log.e("comm.Http", "=== SDK Log ===: " + method + " " + url + " " + e);
                // result stays "" unless the whole body was read, because it is only assigned
                // after the loop ends.
                success = false;
            }
            final boolean _success = success;
            final String _result = result;
            postMainThread(() -> callback.Result(_success, _result));
        }).start();
    }

    /**
     * Seconds since the epoch.
     */
    public static long getUTCTimeStamp() {
        return System.currentTimeMillis() / 1000;
    }

    public static int getAppVersionCode(Context context) {
        try {
            // This is the integer version code, not the version name; 0 if the own package cannot
            // be found.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /**
     * Whether the package is installed.
     */
    public static boolean checkApk(Context context, String packageName) {
        try {
            // Any failure, not only NameNotFoundException, counts as not installed.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static void OpenDefaultBrowser(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Lets the user choose the app that opens the url.
     */
    public static void OpenMethodBrowser(Context context, String url) {
        Intent chooser = Intent.createChooser(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), null);
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooser);
    }

    /**
     * Drops the params whose value is empty, e.g. "a?x=&y=1" gives "a?y=1".
     */
    public static String removeNullParam(String url) {
        return filterParams(url, false);
    }

    /**
     * Keeps the first param of each key, e.g. "a?x=1&x=2" gives "a?x=1".
     */
    public static String removeRepeatParam(String url) {
        return filterParams(url, true);
    }

    private static String filterParams(String url, boolean repeat) {
        // Only the first ? splits path from query; a url without one comes back unchanged.
        int q = url.indexOf("?");
        if (q < 0) return url;
        StringBuilder sb = new StringBuilder(url.substring(0, q + 1));
        Set<String> keys = new HashSet<>();
        for (String param : url.substring(q + 1).split("&")) {
            int eq = param.indexOf("=");
            // Empty pieces from "&&" or a trailing & are always dropped; without repeat, a piece
            // with no = is dropped too.
            if (param.isEmpty() || (!repeat && (eq < 0 || eq == param.length() - 1))) continue;
            // The key is the text before the first =, or the whole piece when there is none; e.g.
            // with repeat, "a?x=1&x=2&y&y=3" keeps "x=1" and "y", giving "a?x=1&y".
            if (repeat && !keys.add(eq < 0 ? param : param.substring(0, eq))) continue;
            // No & is written until something follows the ?, so when every param is dropped the
            // result ends in "?", e.g. "a?x=" gives "a?".
            sb.append(sb.length() == q + 1 ? "" : "&").append(param);
        }
        return sb.toString();
    }
}
