/*
 * Shows the privacy policy page in an embedded WebView, with an agree button that calls the
 * callback and then closes the view. The constructor shows the layout and stores the callback,
 * then InitControl builds the URL from the configured privacy address plus a language code and
 * loads it. Both the first load and every later navigation go through isPrivacyHost. Addresses on
 * the configured host over http or https stay in the view, and anything else is handed to an
 * external app by openExternal.
 */
package com.meltafen.view;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.meltafen.AppConfig;
import com.meltafen.GMInterface;
import com.meltafen.JavaScriptManage;
import com.meltafen.Res;
import com.meltafen.comm;

import java.util.Locale;

public class PrivacyWebView extends SDKBaseView {

    private GMInterface.PrivacyCallback _cb;
    private WebView _webView;

    public PrivacyWebView(Context context, GMInterface.PrivacyCallback cb) {
        super(context, "activity_privacy_web_view", false,false,false);
        super.show();
        _cb = cb;
        InitControl();
    }

    private void InitControl() {
        Locale locale = Locale.getDefault();
        String country = locale.getCountry();
        // Other regions pass the raw country code through
        String lang = country;

        // TW and HK both map to zh_tw and CN maps to zh_cn; any other country, such as US, keeps
        // the code as getCountry returned it, "US".
        switch (country.toLowerCase()) {
            case "tw":
            case "hk":
                lang = "zh_tw";
                break;
            case "cn":
                lang = "zh_cn";
                break;
            default:
                break;
        }

        String url = AppConfig.init().getPrivacyURL();
        // A "?" is added only when the URL has none, but "&lang=" is always added, so a URL
        // without a query ends as "...?&lang=zh_cn" and one with a query gains "&lang=zh_cn".
        if(url.indexOf("?") < 0){
            url += "?";
        }
        url += "&lang=" + lang;
        OpenWebView(url);
        setOnClick("btnAgree", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The callback runs before close(), while the view is still shown.
                _cb.Agree();
                close();
            }
        });
    }

    @JavascriptInterface
    public void OpenWebView(final String url) {
        // Pages call this on the bridge's thread: it runs on the main thread, and as with a link,
        // a page of another host opens outside the view
        if (Looper.myLooper() != Looper.getMainLooper()) {
            comm.postMainThread(() -> OpenWebView(url));
            return;
        }
        if (!isPrivacyHost(url)) {
            openExternal(url);
            return;
        }

        // Every call finds the same webView in the layout again and applies the settings and
        // bridges again, so the method can run more than once, including from a page.
        this._webView = _view.findViewById(Res.Id(mContext, "webView"));
        _webView.requestFocusFromTouch();
        _webView.getSettings().setDefaultTextEncodingName("utf-8");

        WebSettings webSettings = _webView.getSettings();
        // 设置此属性，可任意比例缩放(控制网页自适应屏幕缩放）
        webSettings.setUseWideViewPort(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN); // 支持缩放(适配到当前屏幕)
        webSettings.setAllowFileAccess(false); //禁止访问文件
        webSettings.setSupportZoom(false); //设置不缩放
        webSettings.setLoadWithOverviewMode(true); // 缩放至屏幕的大小

        _webView.getSettings().setJavaScriptEnabled(true);

        // Pages get two bridge objects: JavaScriptManage as Android_JSM, and this view as Android,
        // which exposes OpenWebView to them.
        JavaScriptManage jsmanage = new JavaScriptManage(mContext, _webView);
        _webView.addJavascriptInterface(jsmanage, "Android_JSM");
        _webView.addJavascriptInterface(this, "Android");

        //H5使用本地存储变量需要设置
        _webView.getSettings().setDomStorageEnabled(true); //使用localStorage则必须打开
        String appCachePath = mContext.getCacheDir().getAbsolutePath();
        _webView.getSettings().setAppCachePath(appCachePath); //设置缓存路径

        //允许使用离线缓存
        _webView.getSettings().setAllowFileAccess(true);
        _webView.getSettings().setAppCacheEnabled(true);

        _webView.loadUrl(url);
        _webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (isPrivacyHost(url)) {
                    view.loadUrl(url);
                } else {
                    openExternal(url);
                }
                // Returning true means the WebView never follows a link by itself; links on the
                // host are loaded explicitly and all others are handed off.
                return true;
            }

            @Override
            public void onPageStarted(WebView view,
                                      String url, Bitmap favicon) {
                Log.e("OpenWebView", "web onPageStarted");
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                Log.e("OpenWebView", "web onPageFinished");
                super.onPageFinished(view, url);
            }

        });
    }

    /**
     * Only host and scheme are compared, so port and path are ignored; null, relative or hostless
     * URLs give false.
     */
    private boolean isPrivacyHost(String url) {
        if (url == null) {
            return false;
        }
        Uri target = Uri.parse(url);
        Uri base = Uri.parse(AppConfig.init().getPrivacyURL());
        String scheme = target.getScheme();
        String host = target.getHost();
        return host != null && host.equalsIgnoreCase(base.getHost())
                && ("https".equalsIgnoreCase(scheme) || "http".equalsIgnoreCase(scheme));
    }

    private void openExternal(String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // NEW_TASK lets the start succeed from a non-Activity context; if no app can handle
            // the URI, the error is only logged and the link does nothing.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e("OpenWebView", "no activity for " + url);
        }
    }

}
