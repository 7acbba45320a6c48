/*
 * Gives every SDK test one shared PlatformServer and a freshly started MainActivity. Helpers then
 * drive the main looper (idle, waitFor), call into the SDK (call), and read the game-bound
 * messages (lastResult, waitResult). Others press views on the dialog shown last (topDialog, view,
 * click). clearStatics resets library and SDK statics after each test, because anything left in
 * them would leak into the next.
 */
package com.beltavo.sdk.SDKMgr;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;

import com.android.billingclient.api.BillingClient;
import com.appsflyer.AppsFlyerLib;
import com.facebook.AccessToken;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.share.widget.ShareDialog;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.meltafen.AppConfig;
import com.meltafen.SDKApp;
import com.meltafen.utils.AnalyUtil;
import com.meltafen.utils.Comm_Bugly;
import com.tencent.bugly.crashreport.CrashReport;
import com.unity3d.player.UnityPlayer;
import com.xm.xmlog.XMLogManager;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import platform.PlatformServer;

/**
 * The hosts' part: the platform stand-in on the port of the GMKey's ConfigURL, and the game's
 * activity, built so that SDKApp starts and loads the remote config.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SDKTestBase {
    /**
     * Static so one server serves every test class in the JVM.
     */
    protected static PlatformServer server;
    protected MainActivity activity;

    @BeforeClass
    public static void startServer() throws Exception {
        // @BeforeClass runs once per subclass, so without this guard a second test class would
        // start another server on the same port.
        if (server != null) return;
        // The path is relative, so the tests must run with the module directory as the working
        // directory.
        String strings = new String(Files.readAllBytes(Paths.get("src/main/res/values/strings.xml")), StandardCharsets.UTF_8);
        // If the resource is absent, find() fails and group(1) throws IllegalStateException, so
        // the class cannot start.
        Matcher key = Pattern.compile("name=\"sdk_gmkey\">([^<]+)<").matcher(strings);
        key.find();
        Matcher port = Pattern.compile("127\\.0\\.0\\.1:(\\d+)").matcher(new String(Base64.getDecoder().decode(key.group(1)), StandardCharsets.UTF_8));
        port.find();
        server = new PlatformServer(Integer.parseInt(port.group(1)));
        server.start();
    }

    @Before
    public void startHost() throws Exception {
        // setup() carries the activity through creation and resume, so SDKApp's startup begins
        // here.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A non-empty API domain is the sign that the remote config has loaded; tests starting
        // earlier would see it empty.
        waitFor("remote config", () -> !config().getAPIDomain().isEmpty());
    }

    /** Robolectric keeps static fields from one test to the next: each test leaves them clean. */
    @After
    public void clearStatics() throws Exception {
        // The heartbeat is stopped while _AnalyUtil still holds the instance; once the field is
        // nulled it can no longer be reached through it.
        AnalyUtil.init(null).StopHeartbeat();
        setStatic(AnalyUtil.class, "_AnalyUtil", null);
        // The names must match the declared fields exactly, or getDeclaredField throws
        // NoSuchFieldException during teardown.
        for (String name : new String[]{"FB_Callback", "_PurchaseView", "_PaymentView", "_Billing", "_dialog", "_platformAPI"}) {
            setStatic(SDKApp.class, name, null);
        }
        Comm_Bugly.isConfig = false;
        AccessToken.setCurrentAccessToken(null);
        // These recording lists are static, so they are emptied to keep lastResult and recording
        // checks from seeing entries of earlier tests.
        for (List<?> list : Arrays.asList(UnityPlayer.MESSAGES, BillingClient.PRODUCTS, BillingClient.PURCHASES, ShareDialog.SHOWN,
                AppsFlyerLib.RECORDED, AppEventsLogger.RECORDED, FirebaseAnalytics.RECORDED, CrashReport.RECORDED, XMLogManager.RECORDED)) {
            list.clear();
        }
    }

    /**
     * setAccessible lets private statics be written, and the null target works because the field
     * is static.
     */
    protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /**
     * Built anew on every call rather than cached, so each poll in startHost reads through a new
     * instance.
     */
    protected AppConfig config() {
        return new AppConfig(RuntimeEnvironment.getApplication());
    }

    /**
     * Runs the tasks due now without moving the looper clock, so posts delayed into the future
     * stay pending.
     */
    protected void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper, its clock moving 250 ms a step (SDKApp waits 1 s in places), until the condition holds; fails after 10 s. */
    protected void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // The limit is wall time because the config arrives over a real socket on other threads,
        // and the 20 ms sleep lets them run. Each step moves the looper clock 250 ms, so a 1 s
        // delay passes after four steps.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            if (condition.getAsBoolean()) return;
        }
        fail("timed out waiting for " + what);
    }

    protected String call(String sdk, String func, String json) {
        // The return is CallSDK's immediate answer; idle then runs what the call posted, so its
        // messages are in place before the test looks.
        String ret = activity.CallSDK(sdk, func, json);
        idle();
        return ret;
    }

    /** The param of the last CallLua with that func_name, or null. */
    protected JSONObject lastResult(String func) throws Exception {
        List<String> messages = UnityPlayer.MESSAGES;
        // The search goes newest first, so the latest message for that func wins. Messages without
        // the CallLua prefix are skipped, and the rest is JSON holding func_name and param.
        for (int i = messages.size() - 1; i >= 0; i--) {
            if (!messages.get(i).startsWith("GameEntry CallLua ")) continue;
            JSONObject msg = new JSONObject(messages.get(i).substring("GameEntry CallLua ".length()));
            if (msg.getString("func_name").equals(func)) return msg.getJSONObject("param");
        }
        return null;
    }

    protected JSONObject waitResult(String func) throws Exception {
        // A JSON error while polling counts as "not yet" rather than failing the wait.
        waitFor(func, () -> {
            try {
                return lastResult(func) != null;
            } catch (Exception e) {
                return false;
            }
        });
        return lastResult(func);
    }

    /** The dialog shown last that is still showing. */
    protected Dialog topDialog() {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        // Dismissed dialogs stay in getShownDialogs, so the newest entry is skipped until one
        // still showing is found.
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (dialogs.get(i).isShowing()) return dialogs.get(i);
        }
        return null;
    }

    /** The view of that id name on the top dialog (the SDK's ids, then Android's, e.g. button1), or null. */
    protected View view(String idName) {
        Dialog dialog = topDialog();
        // getIdentifier gives 0 for an unknown name, which triggers the lookup in android's ids,
        // for example button1 of an AlertDialog.
        int id = activity.getResources().getIdentifier(idName, "id", activity.getPackageName());
        if (id == 0) id = activity.getResources().getIdentifier(idName, "id", "android");
        return dialog == null ? null : dialog.findViewById(id);
    }

    /** Presses that view of the top dialog. */
    protected void click(String idName) {
        View view = view(idName);
        // fail throws, so performClick is never reached with a null view.
        if (view == null) fail("no view " + idName + " on the top dialog");
        view.performClick();
        // Runs what the click posted so its effects are visible to the next assertion.
        idle();
    }
}
