/*
 * Sends the SDK's platform requests. Every public method names a path, the highest code that
 * counts as success, and how to turn the reply's data into the callback's value; post does the
 * encoding, sending and parsing. The body is the method's form fields followed by the app's
 * identity fields from getConfigString, which reads AppConfig afresh on each call. Every failure,
 * whether in encoding, the network or the JSON, reaches the caller as onError.
 */
package com.meltafen.utils;

import android.content.Context;
import android.util.Log;

import com.beltavo.sdk.SDKMgr.SDKBase;
import com.meltafen.AppConfig;
import com.meltafen.AppData;
import com.meltafen.EnumDT;
import com.meltafen.GMInterface;
import com.meltafen.comm;

import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client of the game's platform. Each call POSTs its params with getConfigString() to
 * APIDomain + path; the reply is {"code":n,"msg":"...","data":...}. Code 0 calls onSuccess with
 * the data the method names, any other code calls onError(code, msg).
 */
public class PlatformAPI {
    private Context mContext;

    public PlatformAPI(Context context) {
        mContext = context;
    }

    /**
     * Turns the reply's data object into the value handed to onSuccess; a JSONException it throws
     * becomes onError(-1, message).
     */
    private interface Reply {
        Object data(JSONObject data) throws JSONException;
    }

    /**
     * Starts with "&" so it can be appended to a form body or a URL query that already has a
     * field; PaymentView appends it to its page URL.
     */
    public String getConfigString() {
        AppConfig config = new AppConfig(mContext);
        return "&GameId=" + config.getGameId() + "&SystemId=" + config.getSystemId() + "&ChannelId=" + config.get("ChannelId")
                + "&PackageType=" + config.get("PackageType") + "&VersionCode=" + comm.getAppVersionCode(mContext);
    }

    /**
     * params holds name, value, name, value...
     */
    private void post(String path, int maxCode, GMInterface.onResult callback, Reply reply, String... params) {
        // Builds "&name=value" pairs: e.g. "UserKey", "a b" gives "&UserKey=a+b", since URLEncoder
        // writes a space as "+". The leading "&" is dropped by substring(1) below, and a value
        // that cannot be encoded ends the call with onError(-1, message) before anything is sent.
        StringBuilder content = new StringBuilder();
        try {
            for (int i = 0; i < params.length; i += 2) {
                content.append("&").append(params[i]).append("=").append(URLEncoder.encode(params[i + 1], "utf-8"));
            }
        } catch (Exception e) {
            callback.onError(-1, e.getMessage());
            return;
        }
        content.append(getConfigString());
        comm.Http_POST(new AppConfig(mContext).getAPIDomain() + path, content.substring(1), (success, result) -> {
            if (!success) {
                Log.e("PlatformAPI", "=== SDK Log ===: " + path + " failed " + result);
                callback.onError(-1, "network error");
                return;
            }
            try {
                JSONObject json = new JSONObject(result);
                int code = json.getInt("code");
                // Codes from 0 to maxCode count as success and are passed through as onSuccess's
                // code: with maxCode 2, code 1 or 2 succeeds, while 3 or any negative code goes to
                // onError with the reply's msg.
                if (code < 0 || code > maxCode) {
                    callback.onError(code, json.optString("msg"));
                    return;
                }
                // A missing or non-object "data" is replaced by an empty object, so reply
                // functions never see null; a missing "code" throws and ends in onError(-1, ...).
                callback.onSuccess(code, reply.data(json.optJSONObject("data") == null ? new JSONObject() : json.getJSONObject("data")));
            } catch (JSONException e) {
                callback.onError(-1, e.getMessage());
            }
        });
    }

    /**
     * Code 1: the key is known. Code 2: a new UserKey was issued. data is a Map of strings.
     */
    public void GMUserStatus(String UserKey, GMInterface.onResult callback) {
        // The only call here that accepts codes above 0, so its caller must tell codes 0, 1 and 2
        // apart by onSuccess's code.
        post("/user/status", 2, callback, SDKBase::JsonToMapString, "UserKey", UserKey);
    }

    /**
     * The logins answer the user as a Map: UserId, UserName, UserSign, IsNew.
     */
    public void GMGuestLogin(String UserKey, GMInterface.onResult callback) {
        post("/user/guest", 0, callback, SDKBase::JsonToMapString, "UserKey", UserKey);
    }

    public void GMUserLogin(String UserName, String Password, GMInterface.onResult callback) {
        post("/user/login", 0, callback, SDKBase::JsonToMapString, "UserName", UserName, "Password", Password);
    }

    public void GMFacebookLogin(String FBUserId, String FBToken, GMInterface.onResult callback) {
        post("/user/facebook", 0, callback, SDKBase::JsonToMapString, "FBUserId", FBUserId, "FBToken", FBToken);
    }

    /**
     * Creates the order of the item that Payment stored in AppData; msg is its OrderSN.
     */
    public void GMPay_CreateOrder(EnumDT.ENPayTypeId PayTypeId, GMInterface.onResult callback) {
        AppData appData = new AppData(mContext);
        // onSuccess gets the OrderSN string from data, and a reply without it ends in onError(-1,
        // ...) through the JSONException. The UserId sent is that of the last saved login, or 0 if
        // there is none.
        post("/pay/create", 0, callback, data -> data.getString("OrderSN"),
                "UserId", String.valueOf(new Users(mContext).getLoginUserId()),
                "PayTypeId", String.valueOf(PayTypeId.index),
                "ItemCode", appData.get("ItemCode"),
                "GameOrderSN", appData.get("GameOrderSN"),
                "ServerId", appData.get("ServerId"),
                "RoleId", appData.get("RoleId"),
                "RoleName", appData.get("RoleName"),
                "RoleLevel", appData.get("RoleLevel"),
                "Extra", appData.get("Extra"));
    }

    /**
     * Closes the order with the channel's receipt.
     */
    public void GMPay_Callback(EnumDT.ENPayTypeId PayTypeId, String OrderSN, String ChannelOrderSN, String GameOrderSN, String VerifyJSON,
                               String ServerId, String RoleId, String RoleName, String RoleLevel, GMInterface.onResult callback) {
        // The reply's data is ignored, and onSuccess gets back the OrderSN that was passed in.
        post("/pay/callback", 0, callback, data -> OrderSN,
                "PayTypeId", String.valueOf(PayTypeId.index),
                "OrderSN", OrderSN,
                "ChannelOrderSN", ChannelOrderSN,
                "GameOrderSN", GameOrderSN,
                "VerifyJSON", VerifyJSON,
                "ServerId", ServerId,
                "RoleId", RoleId,
                "RoleName", RoleName,
                "RoleLevel", RoleLevel);
    }

    /**
     * msg is the order's data as JSON text: OrderSN, GameOrderSN, ItemCode, Price, Currency, Paid.
     */
    public void GMPaymentResult(String OrderSN, GMInterface.onResult callback) {
        // The whole data object is handed on as its JSON text.
        post("/pay/result", 0, callback, JSONObject::toString, "OrderSN", OrderSN);
    }

    /**
     * msg is the payment mode that the platform's rules give, "" for none.
     */
    public void GMPaymentMode(String VipLv, String Exp, String Stage, GMInterface.onResult callback) {
        post("/pay/mode", 0, callback, data -> data.optString("PaymentMode"), "VipLv", VipLv, "Exp", Exp, "Stage", Stage);
    }
}
