/*
 * Builds the event URL from the stored APIDomain and PlatformAPI's config string, fetches it
 * through comm.Http_GET and hands the data object to the listener as the map tree
 * SDKBase.JsonToMapTree makes of it.
 */
package com.meltafen;

import android.content.Context;
import android.util.Log;

import com.beltavo.sdk.SDKMgr.SDKBase;
import com.meltafen.utils.PlatformAPI;

import java.util.Map;

import org.json.JSONObject;

/**
 * Reads an event of the platform (e.g. the share task's image) from APIDomain/event.
 */
public class AppEvent {
    private Context mContext;

    public AppEvent(Context context) {
        mContext = context;
    }

    public interface OnAppEventListener {
        void onSuccess(Map<String, Object> data);
        void onError();
    }

    /**
     * The reply {"code":0,"data":{...}} gives onSuccess(data); anything else gives onError.
     */
    public void getData(String eventId, OnAppEventListener listener) {
        // An empty APIDomain leaves a relative URL, which comm.Http cannot open; the "" result
        // then fails JSON parsing and ends in onError.
        String url = new AppConfig(mContext).getAPIDomain() + "/event?EventId=" + eventId + new PlatformAPI(mContext).getConfigString();
        comm.Http_GET(url, (success, result) -> {
            try {
                JSONObject json = new JSONObject(result);
                if (success && json.getInt("code") == 0) {
                    listener.onSuccess(SDKBase.JsonToMapTree(json.getJSONObject("data")));
                    return;
                }
            } catch (Exception e) {
                Log.e("AppEvent", "=== SDK Log ===: " + e.getMessage());
            }
            // Both listener methods run on the main thread, because comm.Http delivers there.
            listener.onError();
        });
    }
}
