package com.beltavo.sdk.SDKMgr;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.facebook.appevents.AppEventsLogger;
import com.meltafen.AppData;
import com.meltafen.EnumDT;
import com.meltafen.GMInterface;
import com.meltafen.Res;
import com.meltafen.SDKApp;
import com.meltafen.utils.Comm_Order;
import com.meltafen.utils.PlatformAPI;
import com.meltafen.view.PaymentView;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** OKGameAndroid.Pay in its modes, abnormal-order recovery, the token app, FetchProductInformation. */
public class PaymentTest extends SDKTestBase {

    @Before
    public void clearStandIns() {
        BillingClient.PRODUCTS.clear();
        BillingClient.PURCHASES.clear();
        AppEventsLogger.RECORDED.clear();
    }

    @Test
    public void googlePlayPurchaseClosesTheOrder() throws Exception {
        config().set("PaymentMode", "1");
        install("com.android.vending");
        BillingClient.PRODUCTS.add(new SkuDetails("{\"productId\":\"p1\",\"type\":\"inapp\",\"price\":\"$0.99\"}"));
        BillingClient.PURCHASES.add(new Purchase("{\"productId\":\"p1\",\"orderId\":\"GPA.1\",\"purchaseToken\":\"tok1\",\"purchaseState\":1}", "sig"));
        pay("G1", "");
        JSONObject r = result();
        assertEquals("onSuccess", r.getString("ret"));
        assertTrue(r.getString("orderSN").startsWith("SN"));
        assertEquals(0, orders());
        later("Purchase events", () -> AppEventsLogger.RECORDED.stream().anyMatch(l -> l.startsWith("logPurchase 0.99 USD")));
    }

    @Test
    public void googlePlayUnpaidOrWithoutPlayStore() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        config().set("PaymentMode", "1");
        install("com.android.vending");
        BillingClient.PRODUCTS.add(new SkuDetails("{\"productId\":\"p1\",\"type\":\"inapp\"}"));
        pay("G2", "");
        later("order stored", () -> orders() == 1);
        assertNull(lastResult("PayResult"));

        shadowOf(activity.getPackageManager()).deletePackage("com.android.vending");
        assertFalse("still installed", com.meltafen.comm.checkApk(activity, "com.android.vending"));
        pay("G2", "");
        System.out.println("DBG2 " + config().getPaymentMode() + " " + config().getPaymentModeRuleStatus() + " " + com.meltafen.utils.BillingUtils.isGooglePlayServicesAvailable(SDKApp.mContext));
        System.out.println("DBG " + ShadowDialog.getShownDialogs() + " " + org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog() + " " + SDKApp.mContext + " " + field("_Billing"));
        assertTrue(tips().toString(), tips().contains(Res.getString(activity, "sdk_purchase_nobillig")));
        // The 1 s order request is left unrun: SDKApp would reach a billing client it never built.
    }

    @Test
    public void tokenAppPaysInBothViews() throws Exception {
        install("com.tokenapp.pay");
        config().set("PaymentMode", "0");
        pay("G3", "");
        later("payment page", () -> web() != null && shadowOf(web()).getLastLoadedUrl() != null);
        String url = shadowOf(web()).getLastLoadedUrl();
        assertTrue(url, url.contains("/payment?OrderSN=SN") && url.contains("&ItemCode=p1&GameId="));
        ((PaymentView) shadowOf(web()).getJavascriptInterface("Android")).TokenAppPay();
        Intent start = startedForResult();
        assertEquals("com.tokenapp.pay.PayActivity", start.getComponent().getClassName());
        assertTrue(start.getStringExtra("OrderSN").startsWith("SN"));
        activity.onActivityResult(1234, Activity.RESULT_OK, receipt());
        assertEquals("{\"ret\":\"onSuccess\",\"orderSN\":\"G3\"}", result().toString());

        pay("G4", "");
        later("payment view", () -> field("_PaymentView") != null);
        activity.onActivityResult(1234, Activity.RESULT_CANCELED, null);
        assertEquals("{\"ret\":\"onFail\",\"msg\":\"user cancel\"}", result().toString());

        config().set("PaymentMode", "2");
        pay("G5", "");
        later("purchase view", () -> field("_PurchaseView") != null);
        assertEquals("p1", ((TextView) topDialog().findViewById(id("txtItemCode"))).getText().toString());
        click("btnPay");
        assertEquals("p1", startedForResult().getStringExtra("ItemCode"));
        activity.onActivityResult(1234, Activity.RESULT_OK, receipt());
        assertEquals("{\"ret\":\"onSuccess\",\"orderSN\":\"G5\"}", result().toString());

        pay("G6", "");
        later("purchase view", () -> field("_PurchaseView") != null);
        click("btnClose");
        assertEquals("{\"ret\":\"onFail\",\"msg\":\"user cancel\"}", result().toString());
    }

    @Test
    public void paymentModeRulesOverrideTheConfig() throws Exception {
        config().set("PaymentModeRuleStatus", "1");
        config().set("PaymentMode", "0");
        assertEquals("_PurchaseView", openedView("5"));  // rule "2"
        assertEquals("_PaymentView", openedView("9"));   // rule "99" keeps 0
        assertEquals("_PaymentView", openedView("1"));   // no rule, "" keeps 0
        config().set("PaymentMode", "2");
        config().set("APIDomain", "http://127.0.0.1:1"); // the lookup fails and keeps 2
        assertEquals("_PurchaseView", openedView("12"));
    }

    @Test
    public void abnormalOrdersAreResentBeforeAnyPurchase() throws Exception {
        AppData.init().set("ItemCode", "p1");
        String[] sn = new String[1];
        new PlatformAPI(activity).GMPay_CreateOrder(EnumDT.ENPayTypeId.Googleplay, reply(sn));
        later("order", () -> sn[0] != null);
        Comm_Order order = Comm_Order.init();
        order.startListener("0", "p1", "SN-stale", "G0", "s1", "r1", "Hero", 3);
        order.PurchaseSuccess("SN-stale", "GPA.0", "{\"orderId\":\"GPA.0\"}", "tok0");
        order.AddhandleCount("SN-stale", 5);
        order.startListener("0", "p1", sn[0], "G7", "s1", "r1", "Hero", 3);
        order.PurchaseSuccess(sn[0], "GPA.7", "{\"orderId\":\"GPA.7\"}", "tok7");

        pay("G8", "");
        assertTrue(tips().contains(Res.getString(activity, "sdk_purchase_Re_Payment")));
        later("recovery", () -> tips().contains(Res.getString(activity, "sdk_purchase_Re_PaymentComplete")));
        assertTrue(tips().contains(Res.getString(activity, "sdk_purchase_Re_PaymentCountExcess")));
        assertEquals(0, orders());
        String[] paid = new String[1];
        new PlatformAPI(activity).GMPaymentResult(sn[0], reply(paid));
        later("result", () -> paid[0] != null);
        assertEquals("1", new JSONObject(paid[0]).getString("Paid"));
        assertNull(lastResult("PayResult"));
        assertNull(field("_Billing"));
    }

    @Test
    public void tokenAppIsDownloadedAndPaymentRestartsAfterInstall() throws Exception {
        config().set("PaymentMode", "2");
        pay("G9", "");
        later("purchase view", () -> field("_PurchaseView") != null);
        click("btnPay");
        Intent[] open = new Intent[1];
        later("apk opened", () -> (open[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals("application/vnd.android.package-archive", open[0].getType());
        assertEquals(512, new File(open[0].getData().getPath()).length());
        install("com.tokenapp.pay");
        Intent start = startedForResult();
        assertEquals("com.tokenapp.pay", start.getComponent().getPackageName());
        assertEquals("p1", start.getStringExtra("ItemCode"));
    }

    @Test
    public void fetchProductInformation() throws Exception {
        BillingClient.PRODUCTS.add(new SkuDetails("{\"productId\":\"p1\",\"price\":\"$0.99\"}"));
        BillingClient.PRODUCTS.add(new SkuDetails("{\"productId\":\"p2\",\"price\":\"$4.99\"}"));
        call("OKGameAndroid", "FetchProductInformation", "{\"id_list\":[\"p1\",\"p2\"]}");
        JSONArray products = lastResult("FetchProductInformationResult").getJSONArray("products");
        assertEquals("p2", products.getJSONObject(1).getString("productId"));

        BillingClient.PRODUCTS.clear();
        call("OKGameAndroid", "FetchProductInformation", "{\"id_list\":[\"p1\"]}");
        assertEquals("{\"ret\":\"onSuccess\",\"products\":[]}", lastResult("FetchProductInformationResult").toString());
        assertEquals("{}", call("OKGameAndroid", "FetchProductInformation", "{}"));
    }

    @Test
    public void tokenAppResultReachesPurchaseViewBeforePaymentView() throws Exception {
        config().set("PaymentMode", "0");
        pay("G10", "");
        later("payment view", () -> field("_PaymentView") != null);
        config().set("PaymentMode", "2");
        pay("G11", "");
        later("purchase view", () -> field("_PurchaseView") != null);
        activity.onActivityResult(1234, Activity.RESULT_CANCELED, null);
        assertNull(field("_PurchaseView"));
        assertNotNull(field("_PaymentView"));
        assertEquals("user cancel", result().getString("msg"));
    }

    private void pay(String gameOrder, String vipLv) {
        UnityPlayer.MESSAGES.clear();
        call("OKGameAndroid", "Pay", "{\"productId\":\"p1\",\"gameOrder\":\"" + gameOrder + "\",\"serverId\":\"s1\",\"roleId\":\"r1\","
                + "\"roleName\":\"Hero\",\"roleLevel\":\"3\",\"vipLv\":\"" + vipLv + "\"}");
    }

    /** Which view Pay opens for that VIP level; the field is cleared again afterwards. */
    private String openedView(String vipLv) throws Exception {
        pay("G", vipLv);
        later("a view", () -> field("_PurchaseView") != null || field("_PaymentView") != null);
        String name = field("_PurchaseView") != null ? "_PurchaseView" : "_PaymentView";
        setStatic(SDKApp.class, name, null);
        return name;
    }

    /** Runs the main looper with its clock moving (SDKApp waits 1 s in places); fails after 10 s. */
    private void later(String what, BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            if (condition.getAsBoolean()) return;
        }
        fail("timed out waiting for " + what);
    }

    private JSONObject result() throws Exception {
        later("PayResult", () -> !UnityPlayer.MESSAGES.isEmpty());
        return lastResult("PayResult");
    }

    private void install(String pkg) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        shadowOf(activity.getPackageManager()).installPackage(info);
    }

    private Intent receipt() {
        return new Intent().putExtra("ChannelOrderSN", "TA1").putExtra("VerifyJSON", "{\"receipt\":\"TA1\"}");
    }

    private Intent startedForResult() throws Exception {
        Intent[] got = new Intent[1];
        later("token app started", () -> {
            ShadowActivity.IntentForResult r = shadowOf(activity).getNextStartedActivityForResult();
            if (r != null && r.requestCode == 1234) got[0] = r.intent;
            return got[0] != null;
        });
        return got[0];
    }

    private int id(String name) {
        return Res.Id(activity, name);
    }

    private WebView web() {
        Dialog top = topDialog();
        return top == null ? null : top.findViewById(id("webView"));
    }

    private Object field(String name) {
        try {
            Field field = SDKApp.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(null);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private int orders() {
        try (Cursor c = Comm_Order.init().getDB().rawQuery("SELECT COUNT(*) FROM Comm_Order", null)) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    private List<String> tips() {
        List<String> tips = new ArrayList<>();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog) tips.add(String.valueOf(shadowOf((AlertDialog) d).getMessage()));
        }
        return tips;
    }

    private GMInterface.onResult reply(String[] into) {
        return new GMInterface.onResult() {
            @Override
            public void onSuccess(int code, Object msg) {
                into[0] = msg.toString();
            }

            @Override
            public void onError(int code, String msg) {
                into[0] = "error " + msg;
            }
        };
    }
}
