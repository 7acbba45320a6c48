// Stand-in for the XM common SDK's device SDK set-up (attribution/log service): records each call; no device SDKs.
package com.xm.xmcommon.base;

import android.content.Context;
import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class XMFlavorShade {
    private static final String TAG = "XMFlavorShade";
    private static final XMFlavorShade INSTANCE = new XMFlavorShade();

    // Test hook: one line per call.
    public static final List<String> RECORDED = new CopyOnWriteArrayList<>();

    private XMFlavorShade() {
    }

    public static XMFlavorShade getInstance() {
        return INSTANCE;
    }

    public void initMdidSdk(Context context) {
        record("initMdidSdk");
    }

    public void initShumeiSdk(Context context) {
        record("initShumeiSdk");
    }

    public void initSecuritySdk(Context context) {
        record("initSecuritySdk");
    }

    public void initGoogleId(Context context) {
        record("initGoogleId");
    }

    private static void record(String line) {
        RECORDED.add(line);
        Log.i(TAG, line);
    }
}
