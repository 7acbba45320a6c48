/*
 * Creates a token-app order first and loads the payment page only after that succeeds; on failure
 * the dialog stays with its close button and a tip. The page talks back through two objects bound
 * to its JavaScript: JavaScriptManage as "Android_JSM" and this view as "Android". Every finished
 * payment, whether from the page or from the token app, is confirmed with GMPaymentResult before
 * the game is told.
 */
package com.meltafen.view;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.meltafen.AppConfig;
import com.meltafen.GMInterface;
import com.meltafen.JavaScriptManage;
import com.meltafen.Res;
import com.meltafen.comm;
import com.meltafen.utils.Comm_TokenApp;

import java.util.Map;

import org.json.JSONObject;

/**
 * Payment mode 0: the platform's payment page for a new order. The page pays through the token
 * app (TokenAppPay) or reports an order it paid (PaySuccess); the order is then checked with
 * GMPaymentResult.
 */
public class PaymentView extends PurchaseView {

    public PaymentView(Context context, Map<String, Object> Params, GMInterface.PayCallback cb) {
        super(context, "activity_payment_view", true, Params, cb);

        CreateOrder(this::OpenWebView);
    }

    private void OpenWebView() {
        // Uri.encode turns a space into %20: OrderSN A1 and ItemCode "gem 10" give
        // ".../payment?OrderSN=A1&ItemCode=gem%2010", followed by the config fields, which begin
        // with "&".
        String url = AppConfig.init().getAPIDomain() + "/payment?OrderSN=" + Uri.encode(OrderSN)
                + "&ItemCode=" + Uri.encode(param("ItemCode")) + _platformAPI.getConfigString();

        WebView _webView = _view.findViewById(Res.Id(mContext, "webView"));
        _webView.getSettings().setJavaScriptEnabled(true);
        _webView.getSettings().setDomStorageEnabled(true);
        _webView.addJavascriptInterface(new JavaScriptManage(mContext, _webView), "Android_JSM");
        _webView.addJavascriptInterface(this, "Android");
        _webView.loadUrl(url);
    }

    /**
     * Called by the page: pay the order through the token app.
     */
    @JavascriptInterface
    public void TokenAppPay() {
        // Page calls arrive on a WebView thread rather than the main thread, so the token app is
        // started through postMainThread.
        comm.postMainThread(() -> new Comm_TokenApp(mContext).Start(param("ItemCode"), OrderSN));
    }

    /**
     * Called by the page when it paid the order.
     */
    @JavascriptInterface
    public void PaySuccess(String OrderSN) {
        // The page's own order number is checked, and it may differ from the field OrderSN that
        // this parameter hides.
        comm.postMainThread(() -> check(OrderSN));
    }

    /**
     * The token app's receipt closed the order: it is checked on the platform.
     */
    @Override
    protected void onPaid() {
        // Replaces PurchaseView's immediate success with a check on the platform.
        check(OrderSN);
    }

    /**
     * Paid "1" on the platform → onSuccess with the game's order; anything else → onError.
     */
    private void check(String sn) {
        _platformAPI.GMPaymentResult(sn, new GMInterface.onResult() {
            @Override
            public void onSuccess(int code, Object msg) {
                String paid = "";
                try {
                    // A reply that is not JSON leaves paid as "" and so counts as unpaid;
                    // optString also turns a numeric Paid of 1 into "1".
                    paid = new JSONObject(msg.toString()).optString("Paid");
                } catch (Exception e) {
                    Log.e("PurchaseView", "=== SDK Log ===: PaymentView result " + e.getMessage());
                }
                close();
                if ("1".equals(paid))
                    _cb.onSuccess(param("GameOrderSN"));
                else
                    _cb.onError(Res.getString(mContext, "sdk_pay_unpaid"));
            }

            @Override
            public void onError(int code, String msg) {
                close();
                _cb.onError(msg);
            }
        });
    }
}
