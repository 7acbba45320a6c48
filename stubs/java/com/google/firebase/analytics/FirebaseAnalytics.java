// Stand-in for Firebase Analytics (analytics service): records and logs each event; no network.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class FirebaseAnalytics {
    private static final String TAG = "FirebaseAnalytics";
    private static final FirebaseAnalytics INSTANCE = new FirebaseAnalytics();

    // Test hook: one line per call.
    public static final List<String> RECORDED = new CopyOnWriteArrayList<>();

    public static final class Event {
        public static final String LOGIN = "login";
        public static final String SIGN_UP = "sign_up";
        public static final String EARN_VIRTUAL_CURRENCY = "earn_virtual_currency";
    }

    public static final class Param {
        public static final String METHOD = "method";
        public static final String TRANSACTION_ID = "transaction_id";
        public static final String VALUE = "value";
        public static final String CURRENCY = "currency";
        public static final String ITEMS = "items";
    }

    private FirebaseAnalytics() {
    }

    public static FirebaseAnalytics getInstance(Context context) {
        return INSTANCE;
    }

    /**
     * Any name and parameters are recorded as given, while Firebase checks them against its limits
     * before logging.
     */
    public void logEvent(String name, Bundle params) {
        record("logEvent " + name + " " + text(params));
    }

    private static String text(Bundle bundle) {
        Map<String, Object> sorted = new TreeMap<>();
        if (bundle != null) {
            for (String key : bundle.keySet()) {
                sorted.put(key, bundle.get(key));
            }
        }
        return sorted.toString();
    }

    private static void record(String line) {
        RECORDED.add(line);
        Log.i(TAG, line);
    }
}
