/*
 * Keeps the SDK's settings in the AppConfig table of the shared SQLite store through AppData, so
 * fetched values survive restarts and are read back as strings. CheckVersion is what fills the
 * table: it builds a GET query from the game id, package type and installed version code, and on a
 * successful reply writes every returned pair before signalling the caller. The typed getters read
 * single keys, and the int ones go through getInt, so a key that was never stored reads as 0.
 */
package com.meltafen;

import android.content.Context;
import android.util.Log;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * The SDK's configuration: the GMKey pairs, the package type and channel, and the remote config
 * that CheckVersion fetches. Each getter reads the key of its own name.
 */
public class AppConfig extends AppData {

    public AppConfig(Context context) {
        super(context, "AppConfig");
    }

    public static AppConfig init() {
        return new AppConfig(SDKApp.mContext);
    }

    public Map<String, String> getConfig() {
        return getAll();
    }

    /**
     * GETs ConfigURL with GameId, PackageType and the version code. A reply {"code":0,"data":{...}}
     * stores every pair of data and calls OnSuccess; anything else calls OnError.
     */
    public void CheckVersion(String GameId, String PackageType, String ConfigURL, GMInterface.AppConfigCallback callback) {
        // Appends with & when ConfigURL already has a query, else starts one with ?; e.g.
        // "h/c?a=1" with GameId 7, PackageType 2 and version code 15 gives
        // "h/c?a=1&GameId=7&PackageType=2&VersionCode=15".
        String url = ConfigURL + (ConfigURL.contains("?") ? "&" : "?") + "GameId=" + GameId + "&PackageType=" + PackageType
                + "&VersionCode=" + comm.getAppVersionCode(mContext);
        // The callback runs on the main thread, so the JSON parsing and the table writes happen
        // there.
        comm.Http_GET(url, (success, result) -> {
            try {
                JSONObject json = new JSONObject(result);
                if (success && json.getInt("code") == 0) {
                    JSONObject data = json.getJSONObject("data");
                    for (Iterator<String> keys = data.keys(); keys.hasNext(); ) {
                        String key = keys.next();
                        set(key, data.getString(key));
                    }
                    callback.OnSuccess();
                    return;
                }
            } catch (Exception e) {
                Log.e("AppConfig.CheckVersion", "=== SDK Log ===: " + e.getMessage());
            }
            // Reached for a transport failure, a non-zero code, a reply that is not JSON or a
            // write that threw; pairs written before a throw stay stored.
            callback.OnError();
        });
    }

    private int getInt(String key) {
        String value = get(key);
        // Empty means missing, since AppData.get returns "" then; a non-numeric value throws
        // NumberFormatException to the caller.
        return value.isEmpty() ? 0 : Integer.parseInt(value);
    }

    public String getAPIDomain() { return get("APIDomain"); }

    public String getAppUserDomain() { return get("AppUserDomain"); }

    public String getAnalysisURL() { return get("AnalysisURL"); }

    public String getBuglyAppId() { return get("BuglyAppId"); }

    public String getForcedUpdateInfo() { return get("ForcedUpdateInfo"); }

    public String getGameId() { return get("GameId"); }

    public String getOpenFloatMenu_FBGroupURL() { return get("OpenFloatMenu_FBGroupURL"); }

    public String getPrivacyURL() { return get("PrivacyURL"); }

    public String getStoreReviewUrl() { return get("StoreReviewUrl"); }

    public String getStoreReviewWebUrl() { return get("StoreReviewWebUrl"); }

    public String getSystemId() { return get("SystemId"); }

    public String getTask_ShareEventId() { return get("Task_ShareEventId"); }

    public String getXuYanZeAppTypeId() { return get("XuYanZeAppTypeId"); }

    /**
     * Milliseconds.
     */
    public int getAnalyHeartbeatTimeInterval() { return getInt("AnalyHeartbeatTimeInterval"); }

    public int getOpenFBTopupEventsRecord() { return getInt("OpenFBTopupEventsRecord"); }

    public int getOpenFirebaseTopupEventsRecord() { return getInt("OpenFirebaseTopupEventsRecord"); }

    public int getOpenFloatMenu() { return getInt("OpenFloatMenu"); }

    public int getPaymentMode() { return getInt("PaymentMode"); }

    public int getPaymentModeRuleStatus() { return getInt("PaymentModeRuleStatus"); }

    public int getisOpenStoreReview() { return getInt("isOpenStoreReview"); }

    public int getisShowPrivacy() { return getInt("isShowPrivacy"); }

    /**
     * Seconds.
     */
    public int getStoreReviewTimeInterval() { return getInt("StoreReviewTimeInterval"); }
}
