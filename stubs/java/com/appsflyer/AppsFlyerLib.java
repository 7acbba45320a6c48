// Stand-in for the AppsFlyer SDK (ad attribution service): records and logs what it is given; no network.
package com.appsflyer;

import android.content.Context;
import android.util.Log;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class AppsFlyerLib {
    private static final String TAG = "AppsFlyerLib";
    private static final AppsFlyerLib INSTANCE = new AppsFlyerLib();

    // Test hook: one line per call.
    public static final List<String> RECORDED = new CopyOnWriteArrayList<>();

    private AppsFlyerLib() {
    }

    public static AppsFlyerLib getInstance() {
        return INSTANCE;
    }

    /**
     * The conversion listener is only dropped; the real SDK reports attribution data to it.
     */
    public void init(String devKey, AppsFlyerConversionListener conversionListener, Context context) {
        record("init " + devKey);
    }

    public void start(Context context) {
        record("start");
    }

    public void setImeiData(String imei) {
        record("setImeiData " + imei);
    }

    public void setAndroidIdData(String androidId) {
        record("setAndroidIdData " + androidId);
    }

    public void setCustomerUserId(String userId) {
        record("setCustomerUserId " + userId);
    }

    public void logEvent(Context context, String eventName, Map<String, Object> eventValues) {
        record("logEvent " + eventName + " " + (eventValues == null ? "{}" : new TreeMap<>(eventValues).toString()));
    }

    private static void record(String line) {
        RECORDED.add(line);
        Log.i(TAG, line);
    }
}
