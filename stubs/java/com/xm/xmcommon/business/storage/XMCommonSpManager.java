// Stand-in for the XM common SDK's storage (attribution/log service): SharedPreferences "xm_common_sp" of XMGlobal's context.
package com.xm.xmcommon.business.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.xm.xmcommon.base.XMGlobal;

public class XMCommonSpManager {
    private static final String TAG = "XMCommonSpManager";
    private static final String FILE = "xm_common_sp";
    private static final XMCommonSpManager INSTANCE = new XMCommonSpManager();

    private XMCommonSpManager() {
    }

    public static XMCommonSpManager getInstance() {
        return INSTANCE;
    }

    public String getString(String key, String defValue) {
        SharedPreferences sp = prefs();
        return sp == null ? defValue : sp.getString(key, defValue);
    }

    public void putString(String key, String value) {
        SharedPreferences sp = prefs();
        if (sp != null) {
            sp.edit().putString(key, value).apply();
        }
    }

    public long getLong(String key, long defValue) {
        SharedPreferences sp = prefs();
        return sp == null ? defValue : sp.getLong(key, defValue);
    }

    public void putLong(String key, long value) {
        SharedPreferences sp = prefs();
        if (sp != null) {
            sp.edit().putLong(key, value).apply();
        }
    }

    public void remove(String key) {
        SharedPreferences sp = prefs();
        if (sp != null) {
            sp.edit().remove(key).apply();
        }
    }

    // Null (reads give the default, writes are dropped) until XMGlobal.preInit has given a context.
    private static SharedPreferences prefs() {
        Context context = XMGlobal.getContext();
        if (context == null) {
            Log.w(TAG, "no context yet: XMGlobal.preInit has not run");
            return null;
        }
        return context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }
}
