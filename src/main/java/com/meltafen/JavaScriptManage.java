/*
 * Exposes one JavaScript-callable method that hands a url from the page to the system's default
 * browser through comm.
 */
package com.meltafen;

import android.content.Context;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

/**
 * The bridge that the SDK's web pages call as "Android_JSM".
 */
public class JavaScriptManage {
    private Context mContext;

    public JavaScriptManage(Context context, WebView webView) {
        mContext = context;
    }

    /**
     * Opens the url in the default browser. Pages call it off the main thread.
     */
    @JavascriptInterface
    public void OpenBrowser(final String url) {
        Log.i("JavaScriptManage", "=== SDK Log ===: OpenBrowser " + url);
        // Posted to the main thread, so the call returns to the page at once and the browser opens
        // afterwards.
        comm.postMainThread(() -> comm.OpenDefaultBrowser(mContext, url));
    }
}
