// Stand-in for the XM common SDK's attribution manager (attribution/log service): a local key/value store; no network.
package com.xm.xmcommon.business.manager;

import android.text.TextUtils;
import android.util.Log;

import com.xm.xmcommon.business.storage.XMCommonSpManager;
import com.xm.xmcommon.interfaces.IAttributionInfoCallback;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class AppSrcqidManager {
    private static final String TAG = "AppSrcqidManager";
    private static final String KEY_INFO = "key_attribution_info";
    private static final AppSrcqidManager INSTANCE = new AppSrcqidManager();

    // Test hook: how many times the server fetch was asked for.
    public static int FETCH_COUNT;

    private AppSrcqidManager() {
    }

    public static AppSrcqidManager getInstance() {
        return INSTANCE;
    }

    public synchronized void setAttributionInfo(String key, String value) {
        if (TextUtils.isEmpty(key)) {
            return;
        }
        JSONObject info = stored();
        try {
            info.put(key, value);
        } catch (JSONException e) {
            Log.w(TAG, "setAttributionInfo " + key + ": " + e.getMessage());
            return;
        }
        XMCommonSpManager.getInstance().putString(KEY_INFO, info.toString());
    }

    public void fetchAttributionInfo(IAttributionInfoCallback callback) {
        if (callback != null) {
            callback.onResult(storedPairs());
        }
    }

    public void fetchDataFromServer(IAttributionInfoCallback callback) {
        FETCH_COUNT++;
        Log.i(TAG, "fetchDataFromServer (stand-in: no server) #" + FETCH_COUNT);
        if (callback != null) {
            callback.onResult(storedPairs());
        }
    }

    public void executePollingTaskWhenFirstInstall() {
        Log.i(TAG, "executePollingTaskWhenFirstInstall (stand-in: no server)");
    }

    private Map<String, String> storedPairs() {
        JSONObject info = stored();
        Map<String, String> pairs = new LinkedHashMap<>();
        for (Iterator<String> keys = info.keys(); keys.hasNext(); ) {
            String key = keys.next();
            pairs.put(key, info.optString(key));
        }
        return pairs;
    }

    private static JSONObject stored() {
        String raw = XMCommonSpManager.getInstance().getString(KEY_INFO, "");
        if (!TextUtils.isEmpty(raw)) {
            try {
                return new JSONObject(raw);
            } catch (JSONException e) {
                Log.w(TAG, "stored attribution info unreadable: " + e.getMessage());
            }
        }
        return new JSONObject();
    }
}
