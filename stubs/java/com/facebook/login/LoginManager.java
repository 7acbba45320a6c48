// Stand-in for the Facebook SDK's LoginManager (sign-in service): succeeds only with the token a test set; no network.
package com.facebook.login;

import android.app.Activity;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.Collection;

public class LoginManager {
    private static final String TAG = "LoginManager";
    private static final LoginManager INSTANCE = new LoginManager();

    private CallbackManager callbackManager;

    private LoginManager() {
    }

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        callbackManager.setLoginCallback(callback);
        this.callbackManager = callbackManager;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        FacebookCallback<LoginResult> callback = callbackManager == null ? null : callbackManager.getLoginCallback();
        AccessToken token = AccessToken.getCurrentAccessToken();
        Log.i(TAG, "logInWithReadPermissions " + permissions + " -> " + (token != null ? "success" : "cancel"));
        if (callback == null) {
            return;
        }
        // The result rests only on whether a current token is set, and no login screen is shown,
        // while the Facebook SDK opens its login UI.
        if (token != null) {
            callback.onSuccess(new LoginResult(token));
        } else {
            callback.onCancel();
        }
    }
}
