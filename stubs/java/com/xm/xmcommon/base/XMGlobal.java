// Stand-in for the XM common SDK's global state (attribution/log service): keeps the application and the config.
package com.xm.xmcommon.base;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.xm.xmcommon.XMCommonConfig;

public class XMGlobal {
    private static final String TAG = "XMGlobal";

    private static volatile Application application;
    private static volatile XMCommonConfig config;

    private XMGlobal() {
    }

    public static void preInit(Application app, XMCommonConfig commonConfig) {
        application = app;
        config = commonConfig;
        Log.i(TAG, "preInit appTypeId=" + commonConfig.getAppTypeId() + " appQid=" + commonConfig.getAppQid());
    }

    public static void init() {
        Log.i(TAG, "init");
    }

    public static Context getContext() {
        return application;
    }

    public static XMCommonConfig getConfig() {
        return config;
    }
}
