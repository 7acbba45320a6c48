/*
 * Starts Bugly crash reporting with the given app id and strategy, debug output off, and records
 * in isConfig that this ran.
 */
package com.meltafen.utils;

import android.content.Context;

import com.tencent.bugly.crashreport.CrashReport;

public class Comm_Bugly {
    public static boolean isConfig = false;

    public static void initCrashReport(Context context, String appId, CrashReport.UserStrategy strategy) {
        CrashReport.initCrashReport(context, appId, false, strategy);
        isConfig = true;
    }
}
