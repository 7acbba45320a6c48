// Stand-in for the XM common SDK's location loader (attribution/log service): records each call; no location.
package com.xm.xmcommon.business.location;

import android.content.Context;
import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class XMLocationManager {
    private static final String TAG = "XMLocationManager";
    private static final XMLocationManager INSTANCE = new XMLocationManager();

    // Test hook: one line per call.
    public static final List<String> RECORDED = new CopyOnWriteArrayList<>();

    private XMLocationManager() {
    }

    public static XMLocationManager getInstance() {
        return INSTANCE;
    }

    public void startLoadLocation(Context context) {
        record("startLoadLocation");
    }

    private static void record(String line) {
        RECORDED.add(line);
        Log.i(TAG, line);
    }
}
