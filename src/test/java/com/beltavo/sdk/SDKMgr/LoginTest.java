/*
 * Drives OKGameAndroid.Login by pressing views by their id names and checks the LoginResult sent
 * to Unity. The first login on the device passes the privacy page. Later logins reuse the user
 * stored by the earlier one, so a test that logs in twice depends on the state of its first login.
 * The forced-update and APIDomain checks must stop the flow before any view opens.
 */
package com.beltavo.sdk.SDKMgr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.appevents.AppEventsLogger;
import com.meltafen.Res;
import com.meltafen.view.PrivacyWebView;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Test;

/** OKGameAndroid.Login through the privacy page, the login view, the welcome view and the guest-upgrade alert. */
public class LoginTest extends SDKTestBase {

    private void waitView(String idName) throws InterruptedException {
        // view returns null until a view with that id name is on screen.
        waitFor(idName, () -> view(idName) != null);
    }

    /** The message of the top dialog (tips and alerts). */
    private String message() {
        View v = view("message");
        // Gives "" when the top dialog has no TextView message, so a comparison with expected text
        // fails instead of throwing.
        return v instanceof TextView ? ((TextView) v).getText().toString() : "";
    }

    private String str(String name) {
        return Res.getString(activity, name);
    }

    private void login() {
        // Clearing first makes lastResult and waitResult see only this login's answer.
        UnityPlayer.MESSAGES.clear();
        call("OKGameAndroid", "Login", "{}");
    }

    /** A first Login on this device: privacy page → agree → login view. */
    private void openLoginView() throws InterruptedException {
        login();
        waitView("btnAgree");
        click("btnAgree");
        waitView("btnGuest");
    }

    private void account(String userName, String password) {
        ((EditText) view("editUserName")).setText(userName);
        ((EditText) view("editPassword")).setText(password);
        // Empty fields make btnLogin show the sdk_login_empty tip instead of logging in.
        click("btnLogin");
    }

    @Test
    public void guestLoginThenWelcomeAndUpgradePage() throws Exception {
        AppEventsLogger.RECORDED.clear();
        openLoginView();
        click("btnGuest");
        JSONObject first = waitResult("LoginResult");
        assertEquals("onSuccess", first.getString("ret"));
        assertEquals("Guest", first.getString("userType"));
        assertFalse(first.getString("userSign").isEmpty());
        // A new guest counts as a registration, logged to Facebook as Guest_Register.
        assertTrue(AppEventsLogger.RECORDED.stream().anyMatch(line -> line.contains("Guest_Register")));

        // The stored guest: upgrade alert → later → welcome → enter; the float menu is on.
        config().set("OpenFloatMenu", "1");
        login();
        waitFor("guest alert", () -> str("sdk_guestuptip_message").equals(message()));
        click("button2");
        waitView("btnEnter");
        click("btnEnter");
        JSONObject again = waitResult("LoginResult");
        // Entering from the welcome view returns the same guest userId as the first login.
        assertEquals(first.getString("userId"), again.getString("userId"));
        assertEquals("Guest", again.getString("userType"));
        ArrayList<View> floats = new ArrayList<>();
        // With OpenFloatMenu "1", exactly one view with the sdk_floatmenu text must be in the
        // activity's window.
        activity.getWindow().getDecorView().findViewsWithText(floats, str("sdk_floatmenu"), View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, floats.size());

        // Bind: the upgrade page, whose close returns to the login view.
        login();
        waitFor("guest alert", () -> str("sdk_guestuptip_message").equals(message()));
        click("button1");
        waitView("btnClose");
        click("btnClose");
        waitView("btnGuest");
        // Closing the upgrade page returns to the login view and sends no LoginResult.
        assertNull(lastResult("LoginResult"));
    }

    @Test
    public void privacyPageBridgeLoadsNoOtherHost() throws Exception {
        login();
        waitView("btnAgree");
        WebView web = (WebView) view("webView");
        String privacy = shadowOf(web).getLastLoadedUrl();
        PrivacyWebView bridge = (PrivacyWebView) shadowOf(web).getJavascriptInterface("Android");
        // The bridge is called from another thread, as a page would call it; the WebView must keep
        // the privacy URL while the link opens in an outside activity.
        Thread page = new Thread(() -> bridge.OpenWebView("http://elsewhere.example/page"));
        page.start();
        page.join();
        idle();
        assertEquals(privacy, shadowOf(web).getLastLoadedUrl());
        assertEquals("http://elsewhere.example/page", shadowOf(activity.getApplication()).getNextStartedActivity().getDataString());
    }

    @Test
    public void accountLogin() throws Exception {
        openLoginView();
        click("btnLogin");
        // Both fields are empty here, so the tip is sdk_login_empty; button1 dismisses it.
        assertEquals(str("sdk_login_empty"), message());
        click("button1");

        // A name unique to each run, so the account login always starts with a name not used
        // before.
        String name = "acct" + System.nanoTime();
        account(name, "pw1");
        JSONObject result = waitResult("LoginResult");
        assertEquals("UserLogin", result.getString("userType"));

        // A returning account user gets the welcome view, no guest alert; switch → a wrong password.
        login();
        waitView("btnSwitch");
        // The welcome view shows the stored account's name; after switching, a wrong password
        // shows the tip "wrong password" and sends no result.
        assertEquals(name, ((TextView) view("txtUserName")).getText().toString());
        click("btnSwitch");
        waitView("btnGuest");
        account(name, "wrong");
        waitFor("wrong password tip", () -> "wrong password".equals(message()));
        assertNull(lastResult("LoginResult"));
    }

    @Test
    public void facebookLogin() throws Exception {
        // A current Facebook token with a unique user id is set before the click so the Facebook
        // login can finish with it.
        AccessToken.setCurrentAccessToken(new AccessToken("fb-token", "app", "fb" + System.nanoTime()));
        openLoginView();
        click("btnFacebook");
        assertEquals("Facebook", waitResult("LoginResult").getString("userType"));
    }

    @Test
    public void forcedUpdateAndMissingDomainStopTheLogin() throws Exception {
        // Its button leaves the app, so the alert is only dismissed here.
        config().set("ForcedUpdateInfo", "{\"isUpdateClient\":1,\"UpdateMiniTargetVersion\":999999,\"UpdateClientUrl\":\"http://127.0.0.1/\"}");
        login();
        assertEquals(str("sdk_forcedupdate_msg"), message());
        assertNull(view("btnAgree"));
        topDialog().dismiss();

        // ForcedUpdateInfo that doesn't parse doesn't block: the privacy page still opens.
        config().set("ForcedUpdateInfo", "{broken");
        login();
        waitView("btnAgree");
        topDialog().dismiss();

        config().set("ForcedUpdateInfo", "");
        // With no forced update and an empty APIDomain, the login stops at sdk_appconfig_error2
        // before the privacy page.
        config().set("APIDomain", "");
        login();
        assertEquals(str("sdk_appconfig_error2"), message());
        assertNull(view("btnAgree"));
    }
}
