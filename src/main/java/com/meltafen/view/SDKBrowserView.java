/*
 * Opens a URL full screen in a dialog that back cannot close, and the page can call
 * JavaScriptManage as "Android_JSM". Only the close button ends it, and the callback's onClose
 * runs after the dialog is gone.
 */
package com.meltafen.view;

import android.content.Context;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.meltafen.GMInterface;
import com.meltafen.JavaScriptManage;
import com.meltafen.Res;

/**
 * A web page of the SDK (e.g. the account upgrade page) with a close button.
 */
public class SDKBrowserView extends SDKBaseView {

    public SDKBrowserView(Context context, String url, GMInterface.SDKBrowserCallback callback) {
        super(context, "activity_sdk_browser_view", true, false);
        super.show();
        Log.i("SDKBrowserView", "=== SDK Log ===: open " + url);

        WebView webView = _view.findViewById(Res.Id(mContext, "webView"));
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.addJavascriptInterface(new JavaScriptManage(mContext, webView), "Android_JSM");
        // A plain WebViewClient keeps link clicks inside this view instead of handing them to
        // another app.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(url);

        setOnClick("btnClose", v -> {
            close();
            callback.onClose();
        });
    }
}
