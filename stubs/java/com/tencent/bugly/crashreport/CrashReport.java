// Stand-in for the Bugly crash report SDK (crash-report service): records and logs its setup; no network.
package com.tencent.bugly.crashreport;

import android.content.Context;
import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class CrashReport {
    private static final String TAG = "CrashReport";

    // Test hook: one line per call.
    public static final List<String> RECORDED = new CopyOnWriteArrayList<>();

    public static class UserStrategy {
        private String appChannel;
        private String appVersion;
        private String appPackageName;
        private String deviceID;

        public UserStrategy(Context context) {
        }

        public UserStrategy setAppChannel(String appChannel) {
            this.appChannel = appChannel;
            return this;
        }

        public UserStrategy setAppVersion(String appVersion) {
            this.appVersion = appVersion;
            return this;
        }

        public UserStrategy setAppPackageName(String appPackageName) {
            this.appPackageName = appPackageName;
            return this;
        }

        public UserStrategy setDeviceID(String deviceID) {
            this.deviceID = deviceID;
            return this;
        }
    }

    private CrashReport() {
    }

    /**
     * Only records the call and installs no crash handler, while the Bugly SDK starts catching and
     * reporting crashes here.
     */
    public static void initCrashReport(Context context, String appId, boolean isDebug, UserStrategy strategy) {
        String line = "initCrashReport " + appId + " " + isDebug;
        if (strategy != null) {
            line += " channel=" + strategy.appChannel + " version=" + strategy.appVersion
                    + " package=" + strategy.appPackageName + " deviceId=" + strategy.deviceID;
        }
        record(line);
    }

    private static void record(String line) {
        RECORDED.add(line);
        Log.i(TAG, line);
    }
}
