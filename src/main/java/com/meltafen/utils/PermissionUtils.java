/*
 * Checks runtime permissions. If any is missing, it asks for all of them and keeps the listener in
 * one static slot until the host activity passes its permission result to
 * onRequestPermissionsResult. Only one request can wait at a time: a second check made before the
 * first answer replaces the stored listener.
 */
package com.meltafen.utils;

import android.app.Activity;
import android.content.pm.PackageManager;

/**
 * Asks for permissions and hands the answer to the waiting listener.
 */
public class PermissionUtils {
    public static final int REQUEST_CODE = 15862;

    /**
     * Set only when a request is sent, and cleared before the listener runs, so a result that
     * arrives with no request pending is ignored.
     */
    private static OnPermissionListener mListener;

    public interface OnPermissionListener {
        void run(boolean isGranted);
    }

    /**
     * All granted: run(true) at once. Else they are requested, and the result comes through
     * onRequestPermissionsResult.
     */
    public static void check(Activity activity, String[] permissions, OnPermissionListener listener) {
        for (String permission : permissions) {
            if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                mListener = listener;
                activity.requestPermissions(permissions, REQUEST_CODE);
                return;
            }
        }
        listener.run(true);
    }

    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (mListener == null) return;
        // An empty result array, as from an interrupted request, counts as denied; otherwise one
        // denial, e.g. {GRANTED, DENIED}, makes the whole answer false.
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            granted &= result == PackageManager.PERMISSION_GRANTED;
        }
        OnPermissionListener listener = mListener;
        mListener = null;
        listener.run(granted);
    }
}
