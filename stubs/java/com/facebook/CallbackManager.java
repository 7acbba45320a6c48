// Stand-in for the Facebook SDK's CallbackManager (sign-in service): keeps the login callback registered with it.
package com.facebook;

import android.content.Intent;

import com.facebook.login.LoginResult;

public class CallbackManager {
    private FacebookCallback<LoginResult> loginCallback;

    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }

    // Used by LoginManager.registerCallback.
    public void setLoginCallback(FacebookCallback<LoginResult> callback) {
        this.loginCallback = callback;
    }

    public FacebookCallback<LoginResult> getLoginCallback() {
        return loginCallback;
    }

    // No Facebook activity is ever started, so no result is Facebook's.
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
