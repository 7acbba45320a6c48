// Stand-in for the XM log SDK (attribution/log service): records and logs what it is given; no network.
package com.xm.xmlog;

import android.util.Log;

import com.xm.xmlog.bean.XMActivityBean;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class XMLogManager {
    private static final String TAG = "XMLogManager";
    private static final XMLogManager INSTANCE = new XMLogManager();

    // Test hook: one line per call.
    public static final List<String> RECORDED = new CopyOnWriteArrayList<>();

    private XMLogManager() {
    }

    public static XMLogManager getInstance() {
        return INSTANCE;
    }

    public void init() {
        record("init");
    }

    public void reportActivityLog(XMActivityBean bean) {
        record("reportActivityLog " + bean);
    }

    public void onReadPhoneStatePermissionGranted() {
        record("onReadPhoneStatePermissionGranted");
    }

    private static void record(String line) {
        RECORDED.add(line);
        Log.i(TAG, line);
    }
}
