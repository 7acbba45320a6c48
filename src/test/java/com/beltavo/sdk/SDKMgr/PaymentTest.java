/*
 * Checks OKGameAndroid.Pay from the game call to the PayResult sent to Unity. PaymentMode 1 pays
 * through Google Play billing, 0 through the token app via the payment web page, and 2 through the
 * token app via the purchase view. Orders are rows of the Comm_Order table: a finished purchase
 * removes its row and an unpaid one keeps it. The open views and the current order number are
 * static fields of SDKApp, which the tests read and reset by reflection. The token app answers
 * through onActivityResult with request code 1234, and each Pay first resends stored abnormal
 * orders.
 */
package com.beltavo.sdk.SDKMgr;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.DatabaseUtils;
import android.os.Looper;
import android.webkit.WebView;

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
import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** Pay in its modes, abnormal orders, the token app, FetchProductInformation. */
public class PaymentTest extends SDKTestBase {
    /**
     * The PayResult of a cancelled token-app payment, compared as text, so key order counts.
     */
    private static final String CANCEL = "{\"ret\":\"onFail\",\"msg\":\"user cancel\"}";

    @Before
    public void noModeRules() {
        config().set("PaymentModeRuleStatus", "0");
    }

    @Test
    public void googlePlayPurchaseClosesTheOrder() throws Exception {
        config().set("PaymentMode", "1");
        // Billing needs the Play Store package installed; the listed product and the purchased
        // purchase let the billing flow finish.
        install("com.android.vending");
        BillingClient.PRODUCTS.add(new SkuDetails("{\"productId\":\"p1\"}"));
        BillingClient.PURCHASES.add(new Purchase("{\"productId\":\"p1\",\"orderId\":\"GPA.1\",\"purchaseToken\":\"tok1\",\"purchaseState\":1}", "sig"));
        pay("G1", "");
        // Success carries the SDK's order number starting "SN", and the closed order leaves
        // Comm_Order empty.
        assertTrue(result().toString().startsWith("{\"ret\":\"onSuccess\",\"orderSN\":\"SN"));
        assertEquals(0L, orders());
        waitFor("Purchase events", () -> AppEventsLogger.RECORDED.stream().anyMatch(l -> l.startsWith("logPurchase 0.99 USD")));
    }

    @Test
    public void googlePlayUnpaidOrWithoutPlayStore() throws Exception {
        config().set("PaymentMode", "1");
        install("com.android.vending");
        BillingClient.PRODUCTS.add(new SkuDetails("{\"productId\":\"p1\"}"));
        pay("G2", "");
        // With no purchase the order stays stored and no PayResult is sent.
        waitFor("order stored", () -> orders() == 1);
        assertNull(lastResult("PayResult"));

        // Kept so the next Pay can be shown to create no new order.
        Object orderSN = field("_OrderSN");
        shadowOf(activity.getPackageManager()).deletePackage("com.android.vending");
        pay("G2", "");
        assertTrue(tipShown("sdk_purchase_nobillig"));
        // Advances the main looper 10 s in 250 ms steps, so a delayed step would already have run
        // before the checks.
        for (int i = 0; i < 40; i++, Thread.sleep(20)) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));  // past SDKApp's 1 s delay
        assertEquals(orderSN, field("_OrderSN"));  // no order created
        assertEquals(0L, orders());
    }

    @Test
    public void tokenAppPaysInBothViews() throws Exception {
        install("com.tokenapp.pay");
        config().set("PaymentMode", "0");
        pay("G3", "");
        WebView web = page();
        String url = shadowOf(web).getLastLoadedUrl();
        // The page URL carries the SDK order number and ItemCode; the page bridge's TokenAppPay
        // then starts the token app for result.
        assertTrue(url, url.contains("/payment?OrderSN=SN") && url.contains("&ItemCode=p1&GameId="));
        ((PaymentView) shadowOf(web).getJavascriptInterface("Android")).TokenAppPay();
        Intent start = startedForResult();
        assertEquals("com.tokenapp.pay.PayActivity", start.getComponent().getClassName());
        assertTrue(start.getStringExtra("OrderSN").startsWith("SN"));
        // RESULT_OK with the ChannelOrderSN and VerifyJSON extras reports success with the game's
        // own order number.
        activity.onActivityResult(1234, Activity.RESULT_OK, receipt());
        assertEquals("{\"ret\":\"onSuccess\",\"orderSN\":\"G3\"}", result().toString());

        config().set("PaymentMode", "2");
        pay("G5", "");
        purchaseView();
        click("btnPay");
        // In mode 2 the purchase view's btnPay starts the token app with the product in ItemCode.
        assertEquals("p1", startedForResult().getStringExtra("ItemCode"));
        activity.onActivityResult(1234, Activity.RESULT_OK, receipt());
        assertEquals("{\"ret\":\"onSuccess\",\"orderSN\":\"G5\"}", result().toString());

        // Both views open: a 1234 result goes to PurchaseView first.
        config().set("PaymentMode", "0");
        pay("G6", "");
        page();
        config().set("PaymentMode", "2");
        pay("G7", "");
        purchaseView();
        activity.onActivityResult(1234, Activity.RESULT_CANCELED, null);
        // The cancelled result closes only the purchase view and reports CANCEL; the payment page
        // stays until its close button, which reports CANCEL again.
        assertEquals(CANCEL, result().toString());
        assertNull(field("_PurchaseView"));
        assertNotNull(field("_PaymentView"));
        UnityPlayer.MESSAGES.clear();
        click("btnClose");
        assertEquals(CANCEL, result().toString());
        assertNull(field("_PaymentView"));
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
        // Stores the item, so GMPay_CreateOrder makes an order on the server whose number the
        // reply writes into sn[0].
        new PlatformAPI(activity).GMPay_CreateOrder(EnumDT.ENPayTypeId.Googleplay, reply(sn));
        waitFor("order", () -> sn[0] != null);
        Comm_Order order = Comm_Order.init();  // one order resent 5 times already, one to resend
        // Each order is registered with startListener and marked paid with PurchaseSuccess;
        // AddhandleCount sets SN-stale's resend count to 5.
        order.startListener("0", "p1", "SN-stale", "G0", "s1", "r1", "Hero", 3);
        order.PurchaseSuccess("SN-stale", "GPA.0", "{}", "tok0");
        order.AddhandleCount("SN-stale", 5);
        order.startListener("0", "p1", sn[0], "G8", "s1", "r1", "Hero", 3);
        order.PurchaseSuccess(sn[0], "GPA.7", "{}", "tok7");

        // Pay shows the resend tip, completes the fresh order, shows count-exceeded for SN-stale,
        // and never reaches billing or a PayResult.
        pay("G9", "");
        assertTrue(tipShown("sdk_purchase_Re_Payment"));
        waitFor("recovery", () -> tipShown("sdk_purchase_Re_PaymentComplete"));
        assertTrue(tipShown("sdk_purchase_Re_PaymentCountExcess"));
        assertEquals(0L, orders());  // a failed resend keeps its order
        assertNull(lastResult("PayResult"));
        assertNull(field("_Billing"));
    }

    @Test
    public void tokenAppDownloadThenInstallRestartsPayment() throws Exception {
        config().set("PaymentMode", "2");
        pay("G10", "");
        purchaseView();
        // Without the token app installed, btnPay downloads its apk, which must be 512 bytes, and
        // opens it with the package-archive type.
        click("btnPay");
        Intent[] open = new Intent[1];
        waitFor("apk opened", () -> (open[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals("application/vnd.android.package-archive", open[0].getType());
        assertEquals(512, new File(open[0].getData().getPath()).length());
        // Installing the package afterwards must start the token app for result with the same
        // product, without another click.
        install("com.tokenapp.pay");
        Intent start = startedForResult();
        assertEquals("com.tokenapp.pay", start.getComponent().getPackageName());
        assertEquals("p1", start.getStringExtra("ItemCode"));
    }

    @Test
    public void fetchProductInformation() throws Exception {
        BillingClient.PRODUCTS.add(new SkuDetails("{\"productId\":\"p1\"}"));
        BillingClient.PRODUCTS.add(new SkuDetails("{\"productId\":\"p2\"}"));
        // Products come back in id_list order; with none known the list is empty, and a call
        // without id_list returns "{}" directly.
        call("OKGameAndroid", "FetchProductInformation", "{\"id_list\":[\"p1\",\"p2\"]}");
        JSONArray products = lastResult("FetchProductInformationResult").getJSONArray("products");
        assertEquals("p2", products.getJSONObject(1).getString("productId"));

        BillingClient.PRODUCTS.clear();
        call("OKGameAndroid", "FetchProductInformation", "{\"id_list\":[\"p1\"]}");
        assertEquals("{\"ret\":\"onSuccess\",\"products\":[]}", lastResult("FetchProductInformationResult").toString());
        assertEquals("{}", call("OKGameAndroid", "FetchProductInformation", "{}"));
    }

    private void pay(String gameOrder, String vipLv) {
        UnityPlayer.MESSAGES.clear();
        // Clears Unity messages first, so result() waits for this payment; roleLevel is fixed at 3
        // and vipLv selects the mode rule.
        call("OKGameAndroid", "Pay", "{\"productId\":\"p1\",\"gameOrder\":\"" + gameOrder + "\",\"roleLevel\":\"3\",\"vipLv\":\"" + vipLv + "\"}");
    }

    /** The view that Pay opens for the VIP level. */
    private String openedView(String vipLv) throws Exception {
        pay("G", vipLv);
        // Waits for whichever view opens, then clears it in SDKApp so the next Pay can open a view
        // again.
        waitFor("a view", () -> field("_PurchaseView") != null || field("_PaymentView") != null);
        String name = field("_PurchaseView") != null ? "_PurchaseView" : "_PaymentView";
        setStatic(SDKApp.class, name, null);
        return name;
    }

    private void purchaseView() throws Exception {
        waitFor("purchase view", () -> field("_PurchaseView") != null);
    }

    private WebView page() throws Exception {
        // The web view exists before it loads, so the wait also needs a loaded URL.
        waitFor("payment page", () -> view("webView") != null && shadowOf((WebView) view("webView")).getLastLoadedUrl() != null);
        return (WebView) view("webView");
    }

    private JSONObject result() throws Exception {
        // Waits for any Unity message, then returns the last PayResult.
        waitFor("PayResult", () -> !UnityPlayer.MESSAGES.isEmpty());
        return lastResult("PayResult");
    }

    private void install(String pkg) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        shadowOf(activity.getPackageManager()).installPackage(info);
    }

    private Intent receipt() {
        // The extras of a token-app success: its channel order number and verification JSON.
        return new Intent().putExtra("ChannelOrderSN", "TA1").putExtra("VerifyJSON", "{}");
    }

    private Intent startedForResult() throws Exception {
        Intent[] got = new Intent[1];
        waitFor("token app", () -> {
            ShadowActivity.IntentForResult r = shadowOf(activity).getNextStartedActivityForResult();
            // Skips activities started with other request codes until the token app's 1234 start
            // shows up.
            if (r != null && r.requestCode == 1234) got[0] = r.intent;
            return got[0] != null;
        });
        return got[0];
    }

    private Object field(String name) {
        return ReflectionHelpers.getStaticField(SDKApp.class, name);
    }

    private long orders() {
        // Rows left in the Comm_Order table, counted as a long.
        return DatabaseUtils.queryNumEntries(Comm_Order.init().getDB(), "Comm_Order");
    }

    private boolean tipShown(String name) {
        String tip = Res.getString(activity, name);
        // True if any alert shown so far had that text, so tips from earlier steps count too.
        return ShadowDialog.getShownDialogs().stream()
                .anyMatch(d -> d instanceof AlertDialog && tip.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage())));
    }

    private GMInterface.onResult reply(String[] into) {
        return new GMInterface.onResult() {
            // Either outcome fills into[0], so a failed create also ends the caller's wait.
            public void onSuccess(int code, Object msg) { into[0] = msg.toString(); }
            public void onError(int code, String msg) { into[0] = msg; }
        };
    }
}
