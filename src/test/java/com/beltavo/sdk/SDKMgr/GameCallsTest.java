/*
 * Sends game calls to OKGameAndroid and checks what they leave behind. The calls cover role
 * events, the share view, the store review and the Facebook group. The effects are read from
 * AppData, the server's analysis posts, the RECORDED lists of the event libraries and the results
 * sent to Unity. Dialog buttons are pressed by their view id names. Config values are changed
 * between calls to drive each branch.
 */
package com.beltavo.sdk.SDKMgr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.widget.ImageView;

import com.appsflyer.AppsFlyerLib;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.share.widget.ShareDialog;
import com.meltafen.AppData;
import com.meltafen.Res;
import com.unity3d.player.UnityPlayer;
import com.xm.xmlog.XMLogManager;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class GameCallsTest extends SDKTestBase {
    /**
     * Role JSON shared by the role tests; the level-up swaps its only "4", the roleLevel, for "5".
     */
    private static final String ROLE = "{\"serverId\":\"1\",\"roleId\":\"r1\",\"roleName\":\"Hero\",\"roleLevel\":\"4\",\"vipLv\":\"2\",\"exp\":\"10\",\"stage\":\"1\"}";

    /**
     * Message of the latest alert, so an alert must have been shown before this is called.
     */
    private String tip() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void roleEventsStoreTheRoleAndLogTheEvents() throws Exception {
        // OnSelectRole stores the role id in AppData at once, while the InGame post for that role
        // arrives later and is waited for.
        call("OKGameAndroid", "OnSelectRole", ROLE);
        assertEquals("r1", new AppData(activity).get("RoleId"));
        waitFor("InGame", () -> server.analysis().stream().anyMatch(post -> "InGame".equals(post.get("Action")) && "r1".equals(post.get("RoleId"))));
        assertTrue(AppsFlyerLib.RECORDED.stream().anyMatch(line -> line.startsWith("logEvent InGame ")));

        call("OKGameAndroid", "OnRoleLevelUp", ROLE.replace("\"4\"", "\"5\""));
        assertEquals("5", new AppData(activity).get("RoleLevel"));
        // A level-up is logged to Facebook as fb_mobile_level_achieved with the new level and to
        // AppsFlyer as af_level_achieved {af_level=5}.
        assertTrue(AppEventsLogger.RECORDED.stream().anyMatch(line -> line.startsWith("logEvent fb_mobile_level_achieved ") && line.contains("=5")));
        assertTrue(AppsFlyerLib.RECORDED.stream().anyMatch(line -> line.equals("logEvent af_level_achieved {af_level=5}")));
    }

    @Test
    public void shareViewSharesOrSavesTheEventImage() throws Exception {
        call("OKGameAndroid", "TaskInShareView", "{}");
        // The event image loads in the background, so sharing waits until imgMain has a drawable.
        waitFor("event image", () -> topDialog() != null && ((ImageView) topDialog().findViewById(Res.Id(activity, "imgMain"))).getDrawable() != null);
        click("btnFacebookShareText");
        assertEquals(1, ShareDialog.SHOWN.size());
        assertTrue(waitResult("TaskInShareViewResult").getBoolean("is_success"));

        // Clearing the messages leaves lastResult only what the save attempts send.
        UnityPlayer.MESSAGES.clear();
        click("btnSaveImg");
        String[] storage = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // Answers the storage request with both permissions denied: the settings tip is shown and
        // the game gets no result.
        activity.onRequestPermissionsResult(15862, storage, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        idle();
        assertEquals(Res.getString(activity, "sdk_tip_setpermission"), tip());
        assertNull(lastResult("TaskInShareViewResult"));
        click("button1");

        // Once both permissions are granted, saving writes exactly one file under ksgt in external
        // storage and reports success.
        shadowOf(activity.getApplication()).grantPermissions(storage);
        click("btnSaveImg");
        assertTrue(lastResult("TaskInShareViewResult").getBoolean("is_success"));
        assertEquals(1, new File(Environment.getExternalStorageDirectory(), "ksgt").list().length);
    }

    @Test
    public void shareTaskWithoutAnEventSendsNothing() throws Exception {
        // With Task_ShareEventId "0" nothing happens; with "99" the tip "event error" is shown,
        // and neither call sends a result.
        config().set("Task_ShareEventId", "0");
        call("OKGameAndroid", "TaskInShareView", "{}");
        config().set("Task_ShareEventId", "99");
        call("OKGameAndroid", "TaskInShareView", "{}");
        waitFor("event error", () -> ShadowAlertDialog.getLatestAlertDialog() != null && tip().equals("event error"));
        assertNull(lastResult("TaskInShareViewResult"));
    }

    @Test
    public void storeReviewIsOffThenShownOnceAnInterval() throws Exception {
        config().set("isOpenStoreReview", "0");
        call("OKGameAndroid", "OpenStoreReview", "{}");
        // With isOpenStoreReview "0" the call answers code 1.
        assertEquals(1, lastResult("OpenStoreReviewResult").getInt("code"));

        config().set("isOpenStoreReview", "1");
        call("OKGameAndroid", "OpenStoreReview", "{}");
        // The positive button opens the app's market page and reports onSuccess.
        click("button1");
        Intent store = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals("market://details?id=" + activity.getPackageName(), store.getDataString());
        assertEquals("onSuccess", lastResult("OpenStoreReviewResult").getString("ret"));

        call("OKGameAndroid", "OpenStoreReview", "{}");
        // A repeat call within the interval answers code 2; emptying StoreReviewTime in AppData
        // lets the next call show the dialog again.
        assertEquals(2, lastResult("OpenStoreReviewResult").getInt("code"));

        new AppData(activity).set("StoreReviewTime", "");
        call("OKGameAndroid", "OpenStoreReview", "{}");
        // The negative button reports onFail with code 1.
        click("button2");
        JSONObject cancel = lastResult("OpenStoreReviewResult");
        assertEquals("onFail", cancel.getString("ret"));
        assertEquals(1, cancel.getInt("code"));
    }

    @Test
    public void fbGroupOpensTheConfiguredUrlOnly() throws Exception {
        call("OKGameAndroid", "OpenFBGroup", "{}");
        Intent chooser = shadowOf(activity.getApplication()).getNextStartedActivity();
        // The URL opens through a chooser, so the Intent that views it is the chooser's
        // EXTRA_INTENT.
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(server.base() + "/fbgroup", view.getDataString());
        assertEquals("onSuccess", lastResult("OpenFBGroupResult").getString("ret"));

        UnityPlayer.MESSAGES.clear();
        // With an empty OpenFloatMenu_FBGroupURL no result reaches the game.
        config().set("OpenFloatMenu_FBGroupURL", "");
        call("OKGameAndroid", "OpenFBGroup", "{}");
        assertNull(lastResult("OpenFBGroupResult"));
    }

    @Test
    public void phoneStateGrantReachesTheLogSdk() {
        // A READ_PHONE_STATE grant passed to the activity must be forwarded to XMLogManager.
        activity.onRequestPermissionsResult(7, new String[]{Manifest.permission.READ_PHONE_STATE}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(XMLogManager.RECORDED.contains("onReadPhoneStatePermissionGranted"));
    }
}
