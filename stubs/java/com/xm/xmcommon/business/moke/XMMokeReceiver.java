// Stand-in for the XM common SDK's broadcast receiver set-up (attribution/log service): records each call; registers nothing.
package com.xm.xmcommon.business.moke;

import android.content.Context;
import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class XMMokeReceiver {
    private static final String TAG = "XMMokeReceiver";

    // Test hook: one line per call.
    public static final List<String> RECORDED = new CopyOnWriteArrayList<>();

    private XMMokeReceiver() {
    }

    public static void register(Context context) {
        record("register");
    }

    private static void record(String line) {
        RECORDED.add(line);
        Log.i(TAG, line);
    }
}
