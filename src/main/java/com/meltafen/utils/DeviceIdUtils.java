/*
 * Reads the telephony device id behind a runtime permission check and a catch, so callers get a
 * string in every case.
 */
package com.meltafen.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;

public class DeviceIdUtils {

    /**
     * The device id, or "" without the READ_PHONE_STATE permission or when the system refuses it.
     */
    public static String getIMEI(Context context) {
        // Context.checkSelfPermission needs API level 23 or above.
        if (context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED)
            return "";
        try {
            String id = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
            return id == null ? "" : id;
        } catch (SecurityException e) {
            return "";
        }
    }
}
