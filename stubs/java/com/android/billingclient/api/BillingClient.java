// Stand-in for the Google Play Billing client (billing service): answers unpaid unless a test fills PRODUCTS or PURCHASES; no network.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class BillingClient {
    private static final String TAG = "BillingClient";

    // Test hooks: the store's products, and the purchases that the next flows complete (matched by sku).
    public static final List<SkuDetails> PRODUCTS = new CopyOnWriteArrayList<>();
    public static final List<Purchase> PURCHASES = new CopyOnWriteArrayList<>();

    public static final class SkuType {
        public static final String INAPP = "inapp";
    }

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    private final PurchasesUpdatedListener listener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(BillingClientStateListener stateListener) {
        // Reports OK at once on the caller's thread and never calls onBillingServiceDisconnected;
        // the real client binds the Play service and reports later.
        ready = true;
        Log.i(TAG, "startConnection -> OK");
        stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, ""));
    }

    public boolean isReady() {
        return ready;
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        List<SkuDetails> found = new ArrayList<>();
        List<String> skus = params.getSkusList();
        for (SkuDetails details : PRODUCTS) {
            if (skus != null && skus.contains(details.getSku())) {
                found.add(details);
            }
        }
        Log.i(TAG, "querySkuDetailsAsync " + skus + " -> " + found.size() + " product(s)");
        responseListener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK, ""), found);
    }

    /**
     * No purchase screen appears. The first PURCHASES entry with the flow's sku is removed and
     * reported OK to the listener before this returns; otherwise USER_CANCELED goes out with a
     * null list. The returned result is OK either way.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        String sku = params.getSkuDetails() == null ? null : params.getSkuDetails().getSku();
        Purchase bought = null;
        for (Purchase purchase : PURCHASES) {
            if (purchase.getSku().equals(sku)) {
                bought = purchase;
                break;
            }
        }
        if (bought != null) {
            PURCHASES.remove(bought);
        }
        Log.i(TAG, "launchBillingFlow " + sku + " -> " + (bought != null ? "purchased" : "user canceled"));
        if (listener != null) {
            if (bought != null) {
                List<Purchase> purchases = new ArrayList<>();
                purchases.add(bought);
                listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK, ""), purchases);
            } else {
                listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED, "no purchase for " + sku), null);
            }
        }
        return new BillingResult(BillingResponseCode.OK, "");
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
        Log.i(TAG, "consumeAsync " + params.getPurchaseToken() + " -> OK");
        responseListener.onConsumeResponse(new BillingResult(BillingResponseCode.OK, ""), params.getPurchaseToken());
    }
}
