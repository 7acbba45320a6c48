/*
 * Reports player events (activation, login, registration, entering the game, level-up, purchase
 * and a periodic heartbeat) to the Facebook, Firebase and AppsFlyer SDKs, to XMLogManager when an
 * app type id is configured, and to a configurable analysis URL. One shared instance is obtained
 * through init. Login, Register, InGame and LevelUp cache user and role fields in AppData, and
 * AnalysisLogs later reads them back to fill placeholders in the URL template. Heartbeat reports
 * run on a scheduled executor between StartHeartbeat and StopHeartbeat, calling AnalysisLogs with
 * the action Heartbeat at a configured interval.
 */
package com.meltafen.utils;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.appsflyer.AFInAppEventParameterName;
import com.appsflyer.AFInAppEventType;
import com.appsflyer.AppsFlyerLib;
import com.facebook.appevents.AppEventsConstants;
import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.meltafen.AppConfig;
import com.meltafen.AppData;
import com.meltafen.EnumDT;
import com.meltafen.GMInterface;
import com.meltafen.SDKApp;
import com.meltafen.comm;
import com.xm.xmlog.XMLogManager;
import com.xm.xmlog.bean.XMActivityBean;

import java.math.BigDecimal;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * 玩家行为数据监控上报类
 * Activate 激活
 * Login 登录
 * Register 注册
 * InGame 进入游戏
 * LevelUp 角色升级
 * Purchase 支付
 * Heartbeat 心跳
 */
public class AnalyUtil {
    /**
     * Created on the first init call. Only that call's context is kept; contexts passed to later
     * calls are ignored.
     */
    private static AnalyUtil _AnalyUtil;

    private Context mContext;
    public AnalyUtil(Context context)
    {
        mContext = context;
    }

    /**
     * Falls back to SDKApp.mContext when given null, then returns the shared instance, creating it
     * on the first call.
     */
    public static AnalyUtil init(Context context)
    {
        if(context == null)
        {
            context = SDKApp.mContext;
        }
        if(_AnalyUtil == null)
        {
            _AnalyUtil = new AnalyUtil(context);
        }
        return _AnalyUtil;
    }

    /**
     * Non-null only while the heartbeat runs. StartHeartbeat checks it to avoid starting twice,
     * and StopHeartbeat sets it back to null.
     */
    private ScheduledExecutorService mService;

    private int mHeartbeatRunCount = 0; //记录运行次数
    /**
     * Measured in seconds, as the elapsed-time calculation in mRunnable shows; reset to zero on
     * stop.
     */
    private long mHeartbeatStartTime = 0; //心跳开始运行时间戳
    /**
     * Runs on the executor thread at each interval. It counts the run, logs the elapsed time, then
     * posts the Heartbeat action with an empty callback. Exceptions are caught because a
     * fixed-rate task that throws gets no further runs.
     */
    Runnable mRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            try
            {
                mHeartbeatRunCount++;
                long runTimes = comm.getUTCTimeStamp()-mHeartbeatStartTime; //已经运行的时间（秒）
                // Elapsed time is shown in minutes below one hour and in hours after that. For
                // example, 1500 seconds logs 25 minutes and 7200 seconds logs 2 hours.
                if(runTimes < 3600)
                {
                    Log.i("SDK AnalyHeartbeat","==== SDK Log ==== : mRunnable Runing 已经运行："+((float)(runTimes/60))+"分钟");
                }
                else
                {
                    Log.i("SDK AnalyHeartbeat","==== SDK Log ==== : mRunnable Runing 已经运行："+((float)(runTimes/3600))+"个小时");
                }

                Log.i("SDK AnalyHeartbeat","==== SDK Log ==== : mRunnable Runing 运行次数："+mHeartbeatRunCount+"次");

                AnalysisLogs("Heartbeat",new OnResult() {
                    @Override
                    public void onSuccess(int resType, Object data) {

                    }

                    @Override
                    public void onError(int errcode, String errmsg) {

                    }
                });

            }catch (Exception e)
            {
                Log.i("SDK AnalyHeartbeat","==== SDK Log ==== : Exception"+e.getMessage());
                e.printStackTrace();
            }
           
        }
    };

    /**
     * 开启心跳
     */
    public void StartHeartbeat()
    {
        // A second call while running does nothing, so the start time and run counter are not
        // reset.
        if(mService != null)
        {
            return;
        }

        Log.i("SDK AnalyHeartbeat","==== SDK Log ==== : 开始运行心跳");
        // Recorded before scheduling so that the first run measures elapsed time from this moment.
        mHeartbeatStartTime = comm.getUTCTimeStamp(); //记录开始运行时的时间戳
        // Only one periodic task is ever scheduled on this pool.
        mService = Executors.newScheduledThreadPool(3);
        RunHeartbeat();
    }

    /**
     * 关闭心跳
     */
    public void StopHeartbeat()
    {
        if(mService != null)
        {
            // shutdownNow cancels the periodic task and interrupts a run in progress. The counters
            // are reset so that a later StartHeartbeat begins fresh.
            mService.shutdownNow();
            mHeartbeatRunCount = 0;
            mHeartbeatStartTime = 0;
            mService = null;
        }
        // Logged even when no heartbeat was running.
        Log.i("SDK AnalyHeartbeat","==== SDK Log ==== : 心跳已停止");
    }

    /**
     * 运行心跳
     */
    private void RunHeartbeat()
    {
        //心跳配置间隔时间
        int time = AppConfig.init().getAnalyHeartbeatTimeInterval();
        // A zero interval turns the heartbeat off: the executor just created by StartHeartbeat is
        // shut down and cleared, so a later start can try again.
        if(time == 0)
        {
            Log.i("SDK AnalyHeartbeat","==== SDK Log ==== : 配置心跳间隔时间为0，将停止心跳");
            StopHeartbeat();
            return;
        }

        // The interval is in milliseconds and is also the initial delay, so the first heartbeat
        // goes out one interval after start, not immediately.
        mService.scheduleAtFixedRate(mRunnable,time,time, TimeUnit.MILLISECONDS);
    }

    /**
     * 激活
     */
    public void Activate()
    {
        // The Analy_Activate flag is written only after the server accepts the report. Activation
        // is therefore retried on later calls until one succeeds, and never sent again after that.
        String Analy_Activate = AppData.init().get("Analy_Activate");
        if(!Analy_Activate.isEmpty())
        {
            return;
        }
        AnalysisLogs("Activate", new OnResult() {
            @Override
            public void onSuccess(int resType, Object data) {
                //缓存
                AppData.init().set("Analy_Activate","1");
            }

            @Override
            public void onError(int errcode, String errmsg) {
            }
        } );
    }

    /**
     * 登录
     * @param enLoginType 登录类型
     */
    public void Login(EnumDT.ENUserType enLoginType,String userID)
    {
        String loginType;
        // Facebook and Guest get their own labels; every other user type is reported as
        // Platform_Login.
        switch (enLoginType)
        {
            case Facebook:
                loginType = "Facebook_Login";
                break;
            case Guest:
                loginType = "Guest_Login";
                break;
            default:
                loginType = "Platform_Login";
                break;
        }

        //缓存
        AppData.init().set("TEMP_UserId",userID);

        // Login reports only to the three SDKs, not to the analysis URL. The Facebook event uses
        // the login label itself as a custom event name.
        Bundle params = new Bundle();
        params.putString("UserId",userID);
        AppEventsLogger logger = AppEventsLogger.newLogger(mContext);
        logger.logEvent(loginType,params);

        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.METHOD, loginType);
        FirebaseAnalytics.getInstance(mContext).logEvent(FirebaseAnalytics.Event.LOGIN, bundle);

        // Setting the AppsFlyer customer user id before logging attaches this event and later
        // AppsFlyer events to the user.
        AppsFlyerLib.getInstance().setCustomerUserId(userID);
        Map<String, Object> appsflyerParams = new HashMap<String, Object>();
        appsflyerParams.put(AFInAppEventParameterName.CUSTOMER_USER_ID, userID);
        AppsFlyerLib.getInstance().logEvent(mContext, AFInAppEventType.LOGIN, appsflyerParams);


    }

    /**
     * 注册
     * @param enLoginType 登录类型
     */
    public void Register(EnumDT.ENUserType enLoginType,String userID)
    {
        String registerType;
        int reg_platform_type;
        // Maps the user type to an event label and to a numeric activity id that is sent as actid
        // to XMLogManager: Facebook gives 23, Guest gives 0, and anything else gives 100.
        switch (enLoginType)
        {
            case Facebook:
                registerType = "Facebook_Register";
                reg_platform_type = 23;
                break;
            case Guest:
                registerType = "Guest_Register";
                reg_platform_type = 0;
                break;
            default:
                registerType = "Platform_Register";
                reg_platform_type = 100; //独立登录
                break;
        }

        //缓存
        AppData.init().set("TEMP_UserId",userID);

        //FB
        Bundle params = new Bundle();
        params.putString("UserId",userID);
        params.putString(AppEventsConstants.EVENT_PARAM_REGISTRATION_METHOD, registerType); // 注册的方法
        AppEventsLogger logger = AppEventsLogger.newLogger(mContext);
        logger.logEvent(AppEventsConstants.EVENT_NAME_COMPLETED_REGISTRATION, params);  // 注册事件

        //FireBase
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.METHOD, registerType);
        FirebaseAnalytics.getInstance(mContext).logEvent(FirebaseAnalytics.Event.SIGN_UP, bundle);

        //AF
        AppsFlyerLib.getInstance().setCustomerUserId(userID);
        Map<String, Object> appsflyerParams = new HashMap<String, Object>();
        appsflyerParams.put(AFInAppEventParameterName.CUSTOMER_USER_ID, userID);
        appsflyerParams.put(AFInAppEventParameterName.REGSITRATION_METHOD, registerType);
        AppsFlyerLib.getInstance().logEvent(mContext, AFInAppEventType.COMPLETE_REGISTRATION, appsflyerParams);

        //XuYanZe
        if(!AppConfig.init().getXuYanZeAppTypeId().isEmpty())
        {
            // Sent only when an XM app type id is configured. actid carries reg_platform_type as a
            // string, so a Facebook registration reports actid "23".
            XMActivityBean xuYanZeBean = new XMActivityBean.Builder()
                    .setActentryid("reg")       //任务点
                    .setEntrytype("entry")      //积分入口类型
                    .setActid(reg_platform_type+"")           //积分活动编号
                    .setSubactid("")      //子活动编号: 无编号
                    .setMaterialid("")        //素材编号: 无素材编号
                    .setType("show")            //积分行为为:show | click| dur
                    .build();
            XMLogManager.getInstance().reportActivityLog(xuYanZeBean);
        }
    }

    /**
     * 游戏内
     */
    public void InGame(String ServerId,String RoleId,String RoleName,String RoleLevel,String VipLv,String Exp,String Stage)
    {
        // Caches the role fields before calling AnalysisLogs below, so that this report and later
        // ones (heartbeats included) can fill [ServerId], [RoleId] and [RoleName] in the URL.
        AppData.init().set("ServerId",ServerId);
        AppData.init().set("RoleId",RoleId);
        AppData.init().set("RoleName",RoleName);
        AppData.init().set("RoleLevel",RoleLevel);
        AppData.init().set("VipLv",VipLv);
        AppData.init().set("Exp",Exp);
        AppData.init().set("Stage",Stage);

        // The same map is logged and then passed unchanged to AppsFlyer as the InGame event
        // values. HashMap iteration makes the log order arbitrary.
        Map<String,Object> map = new HashMap<String, Object>();
        map.put("ServerId",ServerId);
        map.put("RoleId",RoleId);
        map.put("RoleName",RoleName);
        map.put("RoleLevel", RoleLevel);
        map.put("VipLv", VipLv);
        map.put("Exp", Exp);
        map.put("Stage", Stage);
        Iterator<String> it = map.keySet().iterator();
        while (it.hasNext()){
            String key = it.next();
            Log.i("SDK AnalyMonitor","==== SDK Log InGame ==== : "+key+"="+ map.get(key));
        }

        // Unlike LevelUp, InGame also reports to the analysis URL.
        AnalysisLogs("InGame", new OnResult() {
            @Override
            public void onSuccess(int resType, Object data) {
            }

            @Override
            public void onError(int errcode, String errmsg) {

            }
        } );

        //FB
        AppEventsLogger logger = AppEventsLogger.newLogger(mContext);
        Bundle params = new Bundle();
        params.putString("ServerId",ServerId);
        params.putString("RoleId",RoleId);
        params.putString("RoleName",RoleName);
        params.putString(AppEventsConstants.EVENT_PARAM_LEVEL,RoleLevel);
        // In_Game is a custom Facebook event name; the level uses the standard level parameter.
        logger.logEvent("In_Game",params);

       //AF
        AppsFlyerLib.getInstance().logEvent(mContext, "InGame", map);
    }


    /**
     * 角色升级
     */
    public void LevelUp(String ServerId,String RoleId,String RoleName,String RoleLevel,String VipLv,String Exp,String Stage)
    {
        // Refreshes the same cached role fields as InGame, so later AnalysisLogs calls carry the
        // new level. LevelUp itself sends nothing to the analysis URL.
        AppData.init().set("ServerId",ServerId);
        AppData.init().set("RoleId",RoleId);
        AppData.init().set("RoleName",RoleName);
        AppData.init().set("RoleLevel",RoleLevel);
        AppData.init().set("VipLv",VipLv);
        AppData.init().set("Exp",Exp);
        AppData.init().set("Stage",Stage);

        // Built only for logging; AppsFlyer receives just the level.
        Map<String,String> map = new HashMap<String, String>();
        map.put("ServerId",ServerId);
        map.put("RoleId",RoleId);
        map.put("RoleName",RoleName);
        map.put("RoleLevel", RoleLevel);
        map.put("VipLv", VipLv);
        map.put("Exp", Exp);
        map.put("Stage", Stage);
        Iterator<String> it = map.keySet().iterator();
        while (it.hasNext()){
            String key = it.next();
            Log.i("SDK AnalyMonitor","==== SDK Log UpdateRoleData ==== : "+key+"="+ map.get(key));
        }

        //FB
        AppEventsLogger logger = AppEventsLogger.newLogger(mContext);
        Bundle params = new Bundle();
        params.putString("ServerId",ServerId);
        params.putString("RoleId",RoleId);
        params.putString("RoleName",RoleName);
        params.putString(AppEventsConstants.EVENT_PARAM_LEVEL,RoleLevel);
        logger.logEvent(AppEventsConstants.EVENT_NAME_ACHIEVED_LEVEL,params);

        //AF
        Map<String,Object> afParams = new HashMap<String, Object>();
        afParams.put("af_level",RoleLevel);
        AppsFlyerLib.getInstance().logEvent(mContext, AFInAppEventType.LEVEL_ACHIEVED, afParams);
    }

    /**
     * 支付
     * @param OrderId   应用订单
     * @param Price     金额
     * @param Currency  币种 CNY
     * @param ProductId 产品编号
     */
    public void Purchase(String OrderId,String Price,String Currency,String ProductId)
    {
        //FB
        if(AppConfig.init().getOpenFBTopupEventsRecord() == 1){
            // Facebook and Firebase reporting are each gated by their own config flag being 1,
            // while AppsFlyer is always sent. A Price that is not a decimal number, or a Currency
            // that is not an ISO 4217 code, makes these constructors throw out of Purchase.
            AppEventsLogger logger = AppEventsLogger.newLogger(mContext); //FB
            Bundle params = new Bundle();
            params.putString(AppEventsConstants.EVENT_PARAM_CONTENT_TYPE,"product");
            params.putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID,ProductId);
            params.putString(AppEventsConstants.EVENT_PARAM_ORDER_ID,OrderId);
            logger.logPurchase(new BigDecimal(Price), java.util.Currency.getInstance(Currency),params);
        }

        //FireBase
        if(AppConfig.init().getOpenFirebaseTopupEventsRecord() == 1){
            Bundle param = new Bundle();
            param.putString(FirebaseAnalytics.Param.TRANSACTION_ID, OrderId);
            // Float.parseFloat throws in the same way on a non-numeric Price; "4.99" becomes
            // 4.99f.
            param.putFloat(FirebaseAnalytics.Param.VALUE, Float.parseFloat(Price));
            param.putString(FirebaseAnalytics.Param.CURRENCY, Currency);
            param.putString(FirebaseAnalytics.Param.ITEMS, ProductId);
            FirebaseAnalytics.getInstance(mContext).logEvent(FirebaseAnalytics.Event.EARN_VIRTUAL_CURRENCY, param);
        }

        //AF
        Map<String, Object> appsflyerParams = new HashMap<String, Object>();
        // AppsFlyer receives the price as the original string, not a parsed number.
        appsflyerParams.put(AFInAppEventParameterName.REVENUE, Price);
        appsflyerParams.put(AFInAppEventParameterName.CONTENT_TYPE, "in-app-purchase");
        appsflyerParams.put(AFInAppEventParameterName.CONTENT_ID, ProductId);
        appsflyerParams.put(AFInAppEventParameterName.ORDER_ID, OrderId);
        appsflyerParams.put(AFInAppEventParameterName.CURRENCY, Currency);
        AppsFlyerLib.getInstance().logEvent(mContext, AFInAppEventType.PURCHASE, appsflyerParams);

        // XuYanZe
        if(!AppConfig.init().getXuYanZeAppTypeId().isEmpty())
        {
            // Reports a fixed actid of 15, with the product id as subactid and the price as
            // materialid.
            XMActivityBean bean = new XMActivityBean.Builder()
                    .setActentryid("pay")    //任务点
                    .setEntrytype("entry")   //积分入口类型
                    .setActid("15")         //积分活动编号
                    .setSubactid(ProductId) //商品ID
                    .setMaterialid(Price)//商品价格
                    .setType("show")         //积分行为为:show | click| dur
                    .build();
            XMLogManager.getInstance().reportActivityLog(bean);
        }
    }

    /**
     * Overload with no per-call parameters, used by every caller in this class.
     */
    protected void AnalysisLogs(String action, OnResult onResult)
    {
        this.AnalysisLogs(action, null, onResult);
    }

    /**
     * 统计
     */
    protected void AnalysisLogs(String action,Map<String,String> params, OnResult onResult)
    {
        // Fills the [Name] placeholders of the template in a fixed order: per-call params,
        // AppConfig values, cached role fields and Extra, all AppData values, then user fields.
        // Each replace consumes its placeholder, so an earlier source wins over a later one with
        // the same key. For example, a template ending ?a=[Action]&s=[ServerId], with action
        // Heartbeat and ServerId 7, becomes ?a=Heartbeat&s=7.
        String url = AppConfig.init().getAnalysisURL().replace("[Action]",action);
        String content = "";
        String temKey,temValue;
        try {
            Iterator<String> it ;

            //协议参数
            if(params != null)
            {
                it = params.keySet().iterator();
                while (it.hasNext()) {
                    temKey = it.next();
                    // Values are URL-encoded as UTF-8. A null value makes encode throw, which
                    // abandons the whole report through the catch below.
                    temValue = URLEncoder.encode(params.get(temKey),"utf-8");
                    url = url.replace("["+temKey+"]",temValue);
                }
            }

            //appconfig 参数
            Map<String,String> appconfig = AppConfig.init().getConfig();
            if(appconfig != null)
            {
                it = appconfig.keySet().iterator();
                while (it.hasNext()) {
                    temKey = it.next();
                    temValue = URLEncoder.encode(appconfig.get(temKey),"utf-8");
                    url = url.replace("["+temKey+"]",temValue);
                }
            }

            //区服角色 参数
            url = url.replace("[ServerId]",AppData.init().get("ServerId"));
            // ServerId and RoleId are inserted without encoding, while RoleName and Extra are
            // encoded.
            url = url.replace("[RoleId]",AppData.init().get("RoleId"));
            url = url.replace("[RoleName]",URLEncoder.encode(AppData.init().get("RoleName"),"utf-8"));
            url = url.replace("[Extra]",URLEncoder.encode(AppData.init().get("Extra"),"utf-8"));

            //AppData  总包参数
            Iterator<String> itApp ;
            // A fresh AppData over mContext supplies every stored key, so any stored value can
            // fill a placeholder of the same name.
            AppData appData = new AppData(mContext) ;
            Map<String,String> appDataMap = appData.getAll();
            if(appDataMap != null)
            {
                itApp = appDataMap.keySet().iterator();
                while (itApp.hasNext()) {
                    temKey = itApp.next();
                    temValue = URLEncoder.encode(appDataMap.get(temKey),"utf-8");
                    url = url.replace("["+temKey+"]",temValue);
                }
            }

            //user 相关参数
            String UserKey = AppData.init().get("UserKey");
            Users user = new Users(mContext);
            // Concatenating an empty string turns the user id into text for replace.
            url = url.replace("[UserId]",user.getLoginUserId()+"");
            url = url.replace("[UserKey]",UserKey);
            url = url.replace("[UserName]",URLEncoder.encode(user.getLoginUserName(),"utf-8"));

            //PlatformAPI configstring
            url += new PlatformAPI(mContext).getConfigString();

            // The PlatformAPI config string is appended after substitution, so placeholders inside
            // it are not replaced. Per their comments, these calls then drop keys with empty
            // values and repeated keys.
            url = comm.removeNullParam(url);  //去掉值为空的key
            url = comm.removeRepeatParam(url);//重复的key

            //拆分出URL和参数
            String[] temArray = url.split("\\?");
            // Splits the result into endpoint and query string, which is posted as the body. A URL
            // with no '?' or with more than one keeps the whole string as url and posts an empty
            // body.
            if(temArray.length == 2)
            {
                url = temArray[0];
                content = temArray[1];
            }

        }catch (Exception e)
        {
            // Any failure while building the URL reports error code 1 and sends nothing.
            Log.e("SDK AnalysisLogs","==== SDK Log ==== : Exception"+e.getMessage());
            if(onResult != null)
            {
                onResult.onError(1,"");
            }
            return;
        }

        // The HTTP outcome becomes either success code 0 with null data or error code 1 with an
        // empty message; the response body is discarded.
        GMInterface.HttpCallback httpCallback = new  GMInterface.HttpCallback()
        {
            @Override
            public void Result(boolean success, String result) {
                if(success)
                {
                    if(onResult != null)
                    {
                        onResult.onSuccess(0,null);
                    }
                }
                else
                {
                    if(onResult != null)
                    {
                        onResult.onError(1,"");
                    }
                }
            }
        };
        comm.Http_POST(url, content, httpCallback);

    }

    //回调
    public interface OnResult{
        /**
         * From AnalysisLogs, resType is always 0 and data is always null.
         */
        void onSuccess(int resType, Object data);
        void onError(int errcode, String errmsg);
    }
}
