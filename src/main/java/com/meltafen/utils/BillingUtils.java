/*
 * Holds one BillingClient per instance and routes its asynchronous answers to whichever listeners
 * are set at that moment. The order is startConnect, then BuyInApp once onConnectSuccess arrives;
 * BuyInApp queries the product and launches the flow, the purchase outcome comes back through the
 * listener given to the builder in the constructor, and every completed purchase is consumed
 * there. Each listener field may be null and every call site checks it, so an unset listener
 * simply misses its events.
 */
package com.meltafen.utils;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.meltafen.comm;

import java.util.ArrayList;
import java.util.List;

/**
 * Wraps the Google Play Billing client for one in-app purchase: query the product, launch the
 * flow, report the purchase, consume it.
 */
public class BillingUtils {

    public interface onConnectResult {
        void onConnectError();
        void onConnectSuccess();
    }

    public interface onBillingResult {
        void onPurchaseSuccess(Purchase purchase);
        void onPurchaseFail(int responseCode);
        void onPurchaseError(int responseCode, String msg);
    }

    public interface onQueryResult {
        void onQuerySuccess(String InAPPKey, List<SkuDetails> skuDetailsList);
        void onQueryFail(int responseCode);
    }

    public interface onConsumeResult {
        void onConsumeSuccess(String purchaseToken);
        void onConsumeFail(int responseCode);
    }

    private Context mContext;
    private BillingClient mBillingClient;
    private onBillingResult mBillingResult;
    private onQueryResult mQueryResult;
    private onConsumeResult mConsumeResult;

    public BillingUtils(Context context) {
        mContext = context;
        // Purchase updates from every flow of this client arrive here, not in BuyInApp.
        mBillingClient = BillingClient.newBuilder(context).setListener((billingResult, purchases) -> {
            int code = billingResult.getResponseCode();
            Log.i("PurchaseView", "=== SDK Log ===: onPurchasesUpdated responseCode=" + code);
            // A user cancel, an error, or OK with no purchase list all end in onPurchaseFail with
            // the response code.
            if (code != BillingClient.BillingResponseCode.OK || purchases == null) {
                if (mBillingResult != null)
                    mBillingResult.onPurchaseFail(code);
                return;
            }
            for (Purchase purchase : purchases) {
                // Purchases in any other state, such as PENDING, get no callback and are not
                // consumed here.
                if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED)
                    continue;
                if (mBillingResult != null)
                    mBillingResult.onPurchaseSuccess(purchase);
                // Consumed right after the success callback whatever that callback does, so the
                // in-app item can be bought again; the outcome goes to onConsumeResult.
                consumeAsync(purchase.getPurchaseToken());
            }
        }).enablePendingPurchases().build();
    }

    /**
     * Whether the Play Store app is installed.
     */
    public static boolean isGooglePlayServicesAvailable(Context context) {
        // Checks only that the Play Store package is installed.
        return comm.checkApk(context, "com.android.vending");
    }

    public void startConnect(onConnectResult listener) {
        // onBillingSetupFinished decides success; a later disconnect only logs, and using the
        // client again needs another startConnect.
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                Log.i("PurchaseView", "=== SDK Log ===: onBillingSetupFinished responseCode=" + billingResult.getResponseCode());
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
                    listener.onConnectSuccess();
                else
                    listener.onConnectError();
            }

            @Override
            public void onBillingServiceDisconnected() {
                Log.i("PurchaseView", "=== SDK Log ===: onBillingServiceDisconnected");
            }
        });
    }

    public void setBillingResult(onBillingResult listener) {
        mBillingResult = listener;
    }

    public void setQueryResult(onQueryResult listener) {
        mQueryResult = listener;
    }

    public void setConsumeResult(onConsumeResult listener) {
        mConsumeResult = listener;
    }

    /**
     * Queries the product and launches its purchase flow. A product that Play does not know
     * ends in onPurchaseFail(ITEM_UNAVAILABLE).
     */
    public void BuyInApp(String sku) {
        List<String> skuList = new ArrayList<>();
        skuList.add(sku);
        // The query covers one in-app product only; subscriptions are not queried.
        SkuDetailsParams params = SkuDetailsParams.newBuilder().setType(BillingClient.SkuType.INAPP).setSkusList(skuList).build();
        mBillingClient.querySkuDetailsAsync(params, (billingResult, skuDetailsList) -> {
            if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                if (mQueryResult != null)
                    mQueryResult.onQueryFail(billingResult.getResponseCode());
                return;
            }
            // Reported as a success even when the list lacks this sku or is null; the missing case
            // is told apart below.
            if (mQueryResult != null)
                mQueryResult.onQuerySuccess(sku, skuDetailsList);

            SkuDetails product = null;
            if (skuDetailsList != null) {
                for (SkuDetails skuDetails : skuDetailsList) {
                    // If the list held the same sku twice, the last match wins.
                    if (skuDetails.getSku().equals(sku))
                        product = skuDetails;
                }
            }
            if (product == null) {
                Log.i("PurchaseView", "=== SDK Log ===: BuyInApp no product " + sku);
                if (mBillingResult != null)
                    mBillingResult.onPurchaseFail(BillingClient.BillingResponseCode.ITEM_UNAVAILABLE);
                return;
            }
            BillingFlowParams flowParams = BillingFlowParams.newBuilder().setSkuDetails(product).build();
            // mContext must be an Activity for this cast; this result only says whether the flow
            // could start, while the purchase itself later reaches the constructor's listener.
            BillingResult result = mBillingClient.launchBillingFlow((Activity) mContext, flowParams);
            // A failure to launch goes to onPurchaseError with Play's debug message, not to
            // onPurchaseFail.
            if (result.getResponseCode() != BillingClient.BillingResponseCode.OK && mBillingResult != null)
                mBillingResult.onPurchaseError(result.getResponseCode(), result.getDebugMessage());
        });
    }

    public void consumeAsync(String purchaseToken) {
        ConsumeParams params = ConsumeParams.newBuilder().setPurchaseToken(purchaseToken).build();
        mBillingClient.consumeAsync(params, (billingResult, token) -> {
            // With no consume listener the outcome is dropped, though the consume itself has
            // already happened.
            if (mConsumeResult == null)
                return;
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
                mConsumeResult.onConsumeSuccess(token);
            else
                mConsumeResult.onConsumeFail(billingResult.getResponseCode());
        });
    }
}
