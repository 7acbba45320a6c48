/*
 * Checks the program's start and its analysis and XM services. It looks at the config fetched from
 * the local PlatformServer with the key in the app's metadata, at the services started from it, at
 * the analysis template and heartbeat, and at XMCommonManager's checks. Results are read from the
 * posts the server collected and from each library's RECORDED list. Tests that call
 * Application.onCreate again see the state the earlier start left, so they compare counts taken
 * before the second start.
 */
package com.beltavo.sdk.SDKMgr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;
import android.provider.Settings;

import com.appsflyer.AppsFlyerLib;
import com.meltafen.AppConfig;
import com.meltafen.AppData;
import com.meltafen.utils.AnalyUtil;
import com.meltafen.utils.SDKEncrypt1;
import com.tencent.bugly.crashreport.CrashReport;
import com.xm.xmcommon.XMCommonConfig;
import com.xm.xmcommon.XMCommonManager;
import com.xm.xmcommon.base.XMFlavorShade;
import com.xm.xmcommon.business.manager.AppSrcqidManager;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import platform.PlatformServer;

public class AppStartTest extends SDKTestBase {

    /**
     * Counts the server's analysis posts whose Action equals the given action; a post without
     * Action never matches, since action.equals(null) is false.
     */
    private long posted(String action) {
        return server.analysis().stream().filter(post -> action.equals(post.get("Action"))).count();
    }

    @Test
    public void startStoresTheKeysFetchesTheConfigAndActivatesOnce() throws Exception {
        // Checked before any wait, so the start must already have stored the fetched config and
        // the ids decoded from the metadata key.
        AppConfig config = config();
        assertEquals("googleplay", config.get("PackageType"));
        assertEquals("1", config.get("ChannelId"));
        assertEquals("101", config.getGameId());
        assertEquals("xm-app-101", config.getXuYanZeAppTypeId());
        assertEquals("bugly-app-1", config.getBuglyAppId());
        assertTrue(XMFlavorShade.RECORDED.contains("initMdidSdk"));
        assertTrue(AppsFlyerLib.RECORDED.contains("init af-dev-key-101"));
        // Activation ends off the main thread, so the test waits for its mark Analy_Activate = "1"
        // in AppData instead of asserting it at once.
        waitFor("Activate", () -> "1".equals(new AppData(activity).get("Analy_Activate")));
        assertTrue(CrashReport.RECORDED.get(0).startsWith("initCrashReport bugly-app-1 "));

        long activates = posted("Activate");
        // Emptying BuglyAppId lets the test see when the second start has fetched the config
        // again, because only that fetch fills it back in.
        config.set("BuglyAppId", "");
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2");
        // A second start with ANDROID_ID set must copy it into AppData and hand it to AppsFlyer,
        // but must not post Activate again.
        RuntimeEnvironment.getApplication().onCreate();
        assertEquals("a1b2", new AppData(activity).get("ANDROID_ID"));
        assertTrue(AppsFlyerLib.RECORDED.contains("setAndroidIdData a1b2"));
        waitFor("second config", () -> !config().getBuglyAppId().isEmpty());
        // Gives a late Activate post 300 ms to arrive before the counts are compared.
        Thread.sleep(300);
        assertEquals(activates, posted("Activate"));
    }

    @Test
    public void unreachableConfigStartsAppsFlyerWithTheFallbackKey() throws Exception {
        int port = Integer.parseInt(server.base().replaceAll(".*:", ""));
        // With the server stopped the config fetch fails, and the start must still init AppsFlyer
        // with the fallback key.
        server.stop();
        try {
            AppsFlyerLib.RECORDED.clear();
            RuntimeEnvironment.getApplication().onCreate();
            waitFor("fallback AppsFlyer", () -> AppsFlyerLib.RECORDED.contains("init af-dev-key-fallback"));
        } finally {
            // Restarting in finally keeps the server up for later tests even when the wait fails.
            server = new PlatformServer(port);
            server.start();
        }
    }

    @Test
    public void keyMissingOneOfTheFourStopsInitBeforeAppsFlyer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Bundle metaData = new Bundle();
        // The key holds GameId, ConfigURL and AF_DEV_KEY but lacks the fourth field, so the start
        // stores GameId "202" and stops before AppsFlyer.
        metaData.putString("sdk_gmkey", SDKEncrypt1.Base64EnCoding("{\"GameId\":\"202\",\"ConfigURL\":\"" + server.base() + "/config\",\"AF_DEV_KEY\":\"k2\"}"));
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metaData;
        AppsFlyerLib.RECORDED.clear();
        app.onCreate();
        assertEquals("202", config().getGameId());
        assertTrue(AppsFlyerLib.RECORDED.isEmpty());
    }

    @Test
    public void analysisFillsTheTemplateAndDropsEmptyParams() throws Exception {
        // The post takes GameId from the config, sends UserId "0" here, and leaves out keys whose
        // values are empty, such as Extra and UserName.
        AnalyUtil.init(activity).InGame("1", "r1", "Hero One", "3", "2", "10", "1");
        waitFor("InGame", () -> posted("InGame") > 0);
        Map<String, String> post = server.analysis().get(server.analysis().size() - 1);
        assertEquals("101", post.get("GameId"));
        assertEquals("Hero One", post.get("RoleName"));
        assertEquals("0", post.get("UserId"));
        assertFalse(post.containsKey("Extra"));
        assertFalse(post.containsKey("UserName"));
    }

    @Test
    public void heartbeatPostsAtTheIntervalUntilStoppedAndZeroStopsIt() throws Exception {
        AnalyUtil analy = AnalyUtil.init(activity);
        // An interval of "0" starts no heartbeat; only the later 50 ms one posts.
        config().set("AnalyHeartbeatTimeInterval", "0");
        analy.StartHeartbeat();
        config().set("AnalyHeartbeatTimeInterval", "50");
        analy.StartHeartbeat();
        waitFor("heartbeats", () -> posted("Heartbeat") >= 2);
        // 200 ms lets a beat already under way land; after that no beat may arrive for 300 ms.
        analy.StopHeartbeat();
        Thread.sleep(200);
        long beats = posted("Heartbeat");
        Thread.sleep(300);
        assertEquals(beats, posted("Heartbeat"));
    }

    @Test
    public void xmCommonChecksItsConfigAndLimitsAttributionFetches() {
        XMCommonManager xm = XMCommonManager.getInstance();
        Application app = RuntimeEnvironment.getApplication();
        XMCommonConfig config = new XMCommonConfig.Builder().setAppTypeId("xm-app-101").build();
        // preInit rejects a null context, a null config and an empty app type id with
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> xm.preInit(null, config));
        assertThrows(IllegalArgumentException.class, () -> xm.preInit(app, null));
        assertThrows(IllegalArgumentException.class, () -> xm.preInit(app, new XMCommonConfig.Builder().setAppTypeId("").build()));

        // The start fetched once at init and once when the activity came to the foreground.
        int fetches = AppSrcqidManager.FETCH_COUNT;
        xm.init();
        xm.init();
        xm.init();
        // Three more init calls add two fetches, not three.
        assertEquals(fetches + 2, AppSrcqidManager.FETCH_COUNT);

        xm.setAttributionInfo("media", "fb");
        Map<String, String> info = new HashMap<>();
        // The callback receives the attribution map, so the value set above must come back through
        // fetchAttributionInfo.
        xm.fetchAttributionInfo(info::putAll);
        assertEquals("fb", info.get("media"));
    }
}
