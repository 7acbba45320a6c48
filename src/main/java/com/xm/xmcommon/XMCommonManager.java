/*
 * Entry point of the common module, started in two steps. preInit validates the config, hands it
 * with the application to XMGlobal and registers the activity lifecycle monitor. init then starts
 * the sub-systems and attaches a foreground callback. Attribution data is fetched from the server
 * at init at most three times per calendar day, and on foreground at most once per day; both
 * limits are tracked by values kept in XMCommonSpManager. The other public methods forward to
 * AppSrcqidManager, XMLocationManager and XMShareInstallUtil.
 */
package com.xm.xmcommon;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import com.xm.xmcommon.base.XMActivityLifecycleMonitor;
import com.xm.xmcommon.base.XMFlavorShade;
import com.xm.xmcommon.base.XMGlobal;
import com.xm.xmcommon.business.location.XMLocationManager;
import com.xm.xmcommon.business.manager.AppHostLinkManager;
import com.xm.xmcommon.business.manager.AppSrcqidManager;
import com.xm.xmcommon.business.moke.XMMokeReceiver;
import com.xm.xmcommon.business.shareIntall.XMShareInstallUtil;
import com.xm.xmcommon.business.storage.XMCommonSpManager;
import com.xm.xmcommon.interfaces.IAttributionInfoCallback;
import com.xm.xmcommon.util.XMDateUtil;

import org.json.JSONObject;

public class XMCommonManager {

    private static XMCommonManager mInstance;

    private XMCommonManager() {
    }

    /**
     * Lazily created singleton; the lock and the second null check stop two threads that both saw
     * null from creating two instances.
     */
    public static XMCommonManager getInstance() {
        if (mInstance == null) {
            synchronized (XMCommonManager.class) {
                if (mInstance == null) {
                    mInstance = new XMCommonManager();
                }
            }
        }
        return mInstance;
    }

    public void preInit(Application application, XMCommonConfig config) {
        if (application == null) {
            throw new IllegalArgumentException("application can not be null");
        }
        if (config == null) {
            throw new IllegalArgumentException("config can not be null");
        }
        // Both null and empty appTypeId are rejected, since TextUtils.isEmpty covers both.
        if (TextUtils.isEmpty(config.getAppTypeId())) {
            throw new IllegalArgumentException("appTypeId can not be null");
        }
        XMGlobal.preInit(application, config);
        XMActivityLifecycleMonitor.register(application);
    }

    public void init() {
        XMGlobal.init();
        // If the app is already in the foreground when init runs, this does the foreground work
        // now instead of waiting for a later foreground event.
        commonAppLifeCallback.tryTriggerAppForeground();
        XMActivityLifecycleMonitor.addAppLifeCallback(commonAppLifeCallback);
        // The context is read from XMGlobal rather than passed in, so init depends on the earlier
        // preInit call.
        Context context = XMGlobal.getContext();
        XMFlavorShade.getInstance().initMdidSdk(context);
        XMFlavorShade.getInstance().initShumeiSdk(context);
        XMFlavorShade.getInstance().initSecuritySdk(context);
        XMFlavorShade.getInstance().initGoogleId(context);
        XMLocationManager.getInstance().startLoadLocation(context);
        XMMokeReceiver.register(context);
        AppSrcqidManager.getInstance().executePollingTaskWhenFirstInstall();
        // When the app starts in the foreground, both this and the daily refresh above can call
        // fetchDataFromServer.
        fetchAttributionInfoWithLimit();
    }

    /**
     * 处理分享安装裂变数据
     *
     * @param context applicationContext
     * @param raw     分享安装数据
     */
    public void handleShareInstallData(Context context, String raw) {
        XMShareInstallUtil.handleShareInstallData(context, raw);
    }

    /**
     * 登录后调用，清理邀请相关信息
     */
    public void clearInviteInfoAfterLogin() {
        XMShareInstallUtil.clearInviteInfoAfterLogin();
    }

    /**
     * 获取归因后的信息
     *
     * @param callback {@link IAttributionInfoCallback}
     */
    public void fetchAttributionInfo(IAttributionInfoCallback callback) {
        AppSrcqidManager.getInstance().fetchAttributionInfo(callback);
    }

    /**
     * 开始加载经纬度信息，如果业务不用则不需要调用此方法
     */
    public void startLoadLocation(Context context) {
        XMLocationManager.getInstance().startLoadLocation(context);
    }

    /**
     * 设置归因信息
     */
    public void setAttributionInfo(String key, String value) {
        AppSrcqidManager.getInstance().setAttributionInfo(key, value);
    }

    /**
     * 每天最多从服务端拉取3次归因数据
     */
    private void fetchAttributionInfoWithLimit() {
        try {
            // The stored value is a JSON object that maps a day key to the number of fetches made
            // that day.
            String fetchInfo = XMCommonSpManager.getInstance().getString("key_src_qid_fetch_times_info", "");
            JSONObject object = null;
            if (!TextUtils.isEmpty(fetchInfo)) {
                try {
                    object = new JSONObject(fetchInfo);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (object == null) {
                object = new JSONObject();
            }
            String date = XMDateUtil.formatYMD(System.currentTimeMillis());
            // Example: if today's key holds 2, count becomes 3, is saved, and a fetch runs; the
            // next init that day reads 3 and skips the fetch.
            int count = object.optInt(date, 0);

            if (count < 3) {
                count++;
                try {
                    object.put(date, count);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The count is saved before the fetch, so a failed fetch still uses up part of the
                // day's allowance.
                XMCommonSpManager.getInstance().putString("key_src_qid_fetch_times_info", object.toString());
                AppSrcqidManager.getInstance().fetchDataFromServer(null);
            }
        } catch (Exception e) { //这里catch住，避免扩展逻辑异常，导致业务初始化异常
            e.printStackTrace();
        }
    }

    /**
     * 通用的应用前后台回调
     */
    private XMActivityLifecycleMonitor.AppLifeCallback commonAppLifeCallback = new XMActivityLifecycleMonitor.AppLifeCallback() {
        @Override
        public void onAppForeground(Activity activity) {
            AppHostLinkManager.getInstance().fetchHostLink();
            // 每天最多刷新一次归因数据
            tryUpdateAppSrcqidInfo();
        }


        @Override
        public void onAppBackground(Activity activity) {

        }

        @Override
        public void tryTriggerAppForeground() {
            if (XMActivityLifecycleMonitor.isAppOnForeground()) {
                // Passes null for the activity; onAppForeground does not use it.
                onAppForeground(null);
            }
        }

        private void tryUpdateAppSrcqidInfo() {
            long lastRefreshTime = XMCommonSpManager.getInstance().getLong("key_src_qid_last_update_time", 0L);
            // 0 is the default meaning the data was never refreshed, so the first foreground
            // always fetches.
            if (lastRefreshTime > 0 && XMDateUtil.isToday(lastRefreshTime)) { // 当天已经更新过，暂时不再更新
                return;
            }
            // The timestamp is written before fetching, so a failed fetch still blocks another
            // attempt until the next day.
            XMCommonSpManager.getInstance().putLong("key_src_qid_last_update_time", System.currentTimeMillis());
            AppSrcqidManager.getInstance().fetchDataFromServer(null);
        }
    };

}
