// Stand-in for the XM common SDK's host link fetcher (attribution/log service): records each call; no network.
package com.xm.xmcommon.business.manager;

import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AppHostLinkManager {
    private static final String TAG = "AppHostLinkManager";
    private static final AppHostLinkManager INSTANCE = new AppHostLinkManager();

    // Test hook: one line per call.
    public static final List<String> RECORDED = new CopyOnWriteArrayList<>();

    private AppHostLinkManager() {
    }

    public static AppHostLinkManager getInstance() {
        return INSTANCE;
    }

    public void fetchHostLink() {
        record("fetchHostLink");
    }

    private static void record(String line) {
        RECORDED.add(line);
        Log.i(TAG, line);
    }
}
