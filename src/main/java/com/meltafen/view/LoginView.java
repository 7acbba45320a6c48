/*
 * Shows the login dialog as soon as it is built and wires three buttons to the platform's login
 * calls. Each call gets a callback from request, which shows a spinner and routes the reply map to
 * loginSuccess or to an error tip. The Facebook button only starts the library's login; its answer
 * returns through the given CallbackManager, so the host activity must feed it activity results.
 * The shown code closes the dialog only after a successful login.
 */
package com.meltafen.view;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.widget.EditText;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.meltafen.AppData;
import com.meltafen.EnumDT;
import com.meltafen.GMInterface;
import com.meltafen.Res;
import com.meltafen.utils.AnalyUtil;
import com.meltafen.utils.PlatformAPI;
import com.meltafen.utils.Users;
import com.meltafen.utils.module.dialog.GMDialog;

import java.util.Arrays;
import java.util.Map;

/**
 * The login choice: guest, account + password, or Facebook. A success saves the user, posts the
 * Register (new user) or Login analysis, closes the view and calls the callback.
 */
public class LoginView extends SDKBaseView {

    private GMInterface.LoginCallback _cb;
    private PlatformAPI _api;
    private GMDialog _loading;

    public LoginView(Context context, boolean isFullScreen, CallbackManager callbackManager, GMInterface.LoginCallback callback) {
        super(context, "activity_login_view", isFullScreen, false);
        super.show();
        _cb = callback;
        _api = new PlatformAPI(mContext);
        _loading = GMDialog.init(mContext);

        setOnClick("btnGuest", v -> {
            Log.i("LoginView", "=== SDK Log ===: guest login");
            // Guest login sends the device's stored UserKey from AppData.
            _api.GMGuestLogin(AppData.init().get("UserKey"), request(EnumDT.ENUserType.Guest));
        });

        setOnClick("btnLogin", v -> {
            // The name is trimmed but the password is not: "  bob " logs in as "bob", a password
            // with spaces is sent as typed, and an all-space name counts as empty.
            String userName = ((EditText) _view.findViewById(Res.Id(mContext, "editUserName"))).getText().toString().trim();
            String password = ((EditText) _view.findViewById(Res.Id(mContext, "editPassword"))).getText().toString();
            if (userName.isEmpty() || password.isEmpty()) {
                GMDialog.init(mContext).tip(Res.getString(mContext, "sdk_login_empty"));
                return;
            }
            Log.i("LoginView", "=== SDK Log ===: account login " + userName);
            _api.GMUserLogin(userName, password, request(EnumDT.ENUserType.UserLogin));
        });

        // Registered before the button below is wired, so the callback is in place before any
        // Facebook login can start.
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult result) {
                Log.i("LoginView", "=== SDK Log ===: facebook login " + result.getAccessToken().getUserId());
                _api.GMFacebookLogin(result.getAccessToken().getUserId(), result.getAccessToken().getToken(), request(EnumDT.ENUserType.Facebook));
            }

            @Override
            public void onCancel() {
                Log.i("LoginView", "=== SDK Log ===: facebook login cancel");
                GMDialog.init(mContext).tip(Res.getString(mContext, "sdk_login_fbfail"));
            }

            @Override
            public void onError(FacebookException error) {
                Log.e("LoginView", "=== SDK Log ===: facebook login error " + error);
                GMDialog.init(mContext).tip(Res.getString(mContext, "sdk_login_fbfail"));
            }
        });
        // Asks only for the public profile; the access token's user id and token are then sent to
        // the platform.
        setOnClick("btnFacebook", v -> LoginManager.getInstance().logInWithReadPermissions((Activity) mContext, Arrays.asList("public_profile")));
    }

    /**
     * Shows the loading dialog and answers the platform's login reply of that type.
     */
    private GMInterface.onResult request(EnumDT.ENUserType type) {
        // The spinner appears when the callback is built, which is before the login call it is
        // passed to runs; both outcomes close it.
        _loading.loading();
        return new GMInterface.onResult() {
            @Override
            public void onSuccess(int code, Object data) {
                _loading.loadingClose();
                // The cast holds because every login call here converts its data with
                // JsonToMapString.
                loginSuccess((Map<String, String>) data, type);
            }

            @Override
            public void onError(int code, String msg) {
                _loading.loadingClose();
                Log.e("LoginView", "=== SDK Log ===: " + type + " login failed " + code + " " + msg);
                GMDialog.init(mContext).tip(msg);
            }
        };
    }

    private void loginSuccess(Map<String, String> user, EnumDT.ENUserType type) {
        String UserId = user.get("UserId");
        Log.i("LoginView", "=== SDK Log ===: " + type + " login UserId=" + UserId + " IsNew=" + user.get("IsNew"));
        // The UserKey saved is the one in AppData at this moment, not a value from the reply, and
        // type.index is kept as RegType.
        Users.init().save(UserId, user.get("UserName"), user.get("UserSign"), AppData.init().get("UserKey"), type.index);
        // Only an IsNew of "1" counts as a registration; a missing IsNew is treated as a login.
        if ("1".equals(user.get("IsNew"))) {
            AnalyUtil.init(mContext).Register(type, UserId);
        } else {
            AnalyUtil.init(mContext).Login(type, UserId);
        }
        // Closed before the callback, so the game sees the dialog gone when it continues.
        close();
        _cb.onSuccess(UserId, user.get("UserSign"), type);
    }
}
