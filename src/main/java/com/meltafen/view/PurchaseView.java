/*
 * Keeps the payment params, callback, API client and dialog helper for both payment screens;
 * subclasses use param, CreateOrder and OrderSN and may override onPaid. The flow runs in order:
 * CreateOrder stores the platform's OrderSN, the token app is started with it, the host activity
 * forwards the app's result to onActivityResult, and GMPay_Callback closes the order before onPaid
 * reports success. Each outcome that reaches the PayCallback closes the dialog first.
 */
package com.meltafen.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.meltafen.EnumDT;
import com.meltafen.GMInterface;
import com.meltafen.Res;
import com.meltafen.utils.Comm_TokenApp;
import com.meltafen.utils.PlatformAPI;
import com.meltafen.utils.module.dialog.GMDialog;

import java.util.Map;

/**
 * The native payment screen of the other payment modes: pay creates a token-app order and
 * starts the token app; its answer (request 1234) closes the order on the platform.
 */
public class PurchaseView extends SDKBaseView {

    protected Map<String, Object> _params;
    protected GMInterface.PayCallback _cb;
    protected PlatformAPI _platformAPI;
    protected GMDialog _gmDialog;
    /**
     * Empty until an order is created; each CreateOrder success overwrites it, so a second pay tap
     * makes a new order.
     */
    protected String OrderSN = "";

    public PurchaseView(Context context, Map<String, Object> Params, GMInterface.PayCallback cb) {
        this(context, "activity_purchase_view", false, Params, cb);

        TextView txtItemCode = _view.findViewById(Res.Id(mContext, "txtItemCode"));
        txtItemCode.setText(param("ItemCode"));

        setOnClick("btnPay", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The lambda reads OrderSN when it runs, which is after CreateOrder has stored the
                // new number.
                CreateOrder(() -> new Comm_TokenApp(mContext).Start(param("ItemCode"), OrderSN));
            }
        });
    }

    /**
     * The part that PaymentView shares: the layout shown, the params kept and its close button.
     */
    protected PurchaseView(Context context, String layoutName, boolean isFullScreen, Map<String, Object> Params, GMInterface.PayCallback cb) {
        super(context, layoutName, isFullScreen, false);
        // Shown before the fields are set and before subclasses wire their views.
        super.show();
        _params = Params;
        _cb = cb;
        _platformAPI = new PlatformAPI(context);
        _gmDialog = new GMDialog(context);

        setOnClick("btnClose", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                close();
                _cb.onError("user cancel");
            }
        });
    }

    protected String param(String key) {
        Object value = _params.get(key);
        // A missing key becomes "" and any other value its toString, e.g. an Integer RoleLevel of
        // 12 becomes "12".
        return value == null ? "" : value.toString();
    }

    /**
     * Creates the token-app order of the item, then runs next.
     */
    protected void CreateOrder(Runnable next) {
        // A failed order leaves the dialog open with a tip and does not run next, so the user can
        // tap again or close.
        _gmDialog.loading();
        _platformAPI.GMPay_CreateOrder(EnumDT.ENPayTypeId.TokenApp, new GMInterface.onResult() {
            @Override
            public void onSuccess(int code, Object msg) {
                _gmDialog.loadingClose();
                OrderSN = msg.toString();
                Log.i("PurchaseView", "=== SDK Log ===: order " + OrderSN);
                next.run();
            }

            @Override
            public void onError(int code, String msg) {
                _gmDialog.loadingClose();
                Log.i("PurchaseView", "=== SDK Log ===: create order failed " + msg);
                _gmDialog.tip(msg);
            }
        });
    }

    /**
     * The token app's answer (request 1234): RESULT_OK closes the order with its receipt.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results of other requests are left to whatever else handles them.
        if (requestCode != Comm_TokenApp.TokenApp_RequestCode)
            return;
        // A cancel, or a result with no intent, ends the payment as "user cancel".
        if (resultCode != Activity.RESULT_OK || data == null) {
            Log.i("PurchaseView", "=== SDK Log ===: token app canceled");
            close();
            _cb.onError("user cancel");
            return;
        }
        _gmDialog.loading();
        // The receipt fields come from the token app's intent, and the role fields are the ones
        // the game passed in.
        _platformAPI.GMPay_Callback(EnumDT.ENPayTypeId.TokenApp,
                OrderSN,
                data.getStringExtra("ChannelOrderSN"),
                param("GameOrderSN"),
                data.getStringExtra("VerifyJSON"),
                param("ServerId"),
                param("RoleId"),
                param("RoleName"),
                param("RoleLevel"),
                new GMInterface.onResult() {
                    @Override
                    public void onSuccess(int code, Object msg) {
                        _gmDialog.loadingClose();
                        onPaid();
                    }

                    @Override
                    public void onError(int code, String msg) {
                        _gmDialog.loadingClose();
                        Log.i("PurchaseView", "=== SDK Log ===: close order failed " + msg);
                        _gmDialog.tip(msg);
                        // The tip is a dialog of its own, so it stays on screen after this view
                        // closes.
                        close();
                        _cb.onError(msg);
                    }
                });
    }

    /**
     * The platform closed the order.
     */
    protected void onPaid() {
        close();
        _cb.onSuccess(param("GameOrderSN"));
    }
}
