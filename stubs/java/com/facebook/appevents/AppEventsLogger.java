// Stand-in for the Facebook SDK's AppEventsLogger (app events service): records and logs each event; no network.
package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.math.BigDecimal;
import java.util.Currency;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class AppEventsLogger {
    private static final String TAG = "AppEventsLogger";

    // Test hook: one line per call.
    public static final List<String> RECORDED = new CopyOnWriteArrayList<>();

    private AppEventsLogger() {
    }

    /**
     * The context is ignored here, while the Facebook SDK uses it to find the app and its
     * settings.
     */
    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public void logEvent(String eventName, Bundle parameters) {
        record("logEvent " + eventName + " " + text(parameters));
    }

    public void logPurchase(BigDecimal purchaseAmount, Currency currency, Bundle parameters) {
        record("logPurchase " + purchaseAmount + " " + currency + " " + text(parameters));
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
