/*
 * Resolves the target file on the calling thread, then streams the body on a worker thread in 4 KB
 * chunks, posting percentage updates and finally the dismiss and onEnd to the main thread. The
 * dialog supplies both the context for the directory and the progress display, so it must be
 * non-null, and urls must hold at least one entry.
 */
package com.meltafen.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.meltafen.comm;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a file on its own thread into the app's external files dir (the cache dir when
 * there is none), showing the progress in the dialog. onEnd gets the file, or null on failure,
 * on the main thread.
 */
public class DownloadFile {

    public interface DownloadResult {
        void onEnd(File file);
    }

    private ProgressDialog mDialog;
    private DownloadResult mResult;

    public DownloadFile(ProgressDialog dialog, DownloadResult result) {
        mDialog = dialog;
        mResult = result;
    }

    /**
     * Downloads the first url.
     */
    public void execute(String[] urls) {
        Context context = mDialog.getContext();
        File dir = context.getExternalFilesDir(null);
        if (dir == null)
            dir = context.getCacheDir();
        String name = Uri.parse(urls[0]).getLastPathSegment();
        // Named after the last path segment, e.g. "h/p/app.apk?v=2" gives "app.apk"; an existing
        // file of that name is overwritten.
        File file = new File(dir, name == null || name.isEmpty() ? "download" : name);

        new Thread(() -> {
            File result = null;
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(urls[0]).openConnection();
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);
                // Any status but 200 skips the write and ends with a null result.
                if (conn.getResponseCode() == 200) {
                    int total = conn.getContentLength();
                    try (InputStream is = conn.getInputStream(); OutputStream os = new FileOutputStream(file)) {
                        byte[] data = new byte[4096];
                        long done = 0;
                        int len;
                        while ((len = is.read(data)) > 0) {
                            os.write(data, 0, len);
                            done += len;
                            // getContentLength is -1 when the size is unknown, and then no
                            // progress is posted; otherwise e.g. 500,000 of 2,000,000 bytes gives
                            // 25, computed in long.
                            if (total > 0) {
                                final int progress = (int) (done * 100 / total);
                                comm.postMainThread(() -> mDialog.setProgress(progress));
                            }
                        }
                    }
                    // Set only after the whole body is written and both streams are closed; any
                    // throw before this leaves result null.
                    result = file;
                }
            } catch (Exception e) {
                Log.e("DownloadFile", "=== SDK Log ===: download " + urls[0] + " failed " + e);
            }
            final File _result = result;
            comm.postMainThread(() -> {
                // Dismissed before onEnd, so the callback sees the dialog already closed.
                mDialog.dismiss();
                mResult.onEnd(_result);
            });
        }).start();
    }
}
