/*
 * Boots a game SDK when the app process starts and exposes static entry points for login, payment,
 * sharing, store review and result forwarding. onCreate reads the GM key, package type and channel
 * from manifest meta-data or string resources, copies the Base64-decoded key fields into
 * AppConfig, starts the logging and attribution libraries, then asks AppConfig to check the remote
 * config, whose callback starts analytics and crash reporting. Login runs a forced-update check,
 * optional privacy consent and a server user-status query before showing the login, welcome or
 * guest-upgrade screen. Payment first replays locally stored Google Play orders that were never
 * closed out; otherwise it picks a payment mode and either drives Play billing here or opens
 * PaymentView or PurchaseView. All state is in static fields, and Login and Payment overwrite
 * mContext, so later callbacks and dialogs use the context of the most recent caller.
 */
package com.meltafen;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.facebook.CallbackManager;
import com.meltafen.utils.AnalyUtil;
import com.meltafen.utils.BillingUtils;
import com.meltafen.utils.Comm_Bugly;
import com.meltafen.utils.Comm_Order;
import com.meltafen.utils.Comm_TokenApp;
import com.meltafen.utils.DeviceIdUtils;
import com.meltafen.utils.PermissionUtils;
import com.meltafen.utils.PlatformAPI;
import com.meltafen.utils.SDKEncrypt1;
import com.meltafen.utils.Users;
import com.meltafen.utils.module.FloatMenuButton;
import com.meltafen.utils.module.dialog.GMDialog;
import com.meltafen.view.LoginView;
import com.meltafen.view.PaymentView;
import com.meltafen.view.PrivacyWebView;
import com.meltafen.view.PurchaseView;
import com.meltafen.view.SDKBrowserView;
import com.meltafen.view.ShareView;
import com.meltafen.view.WelcomeView;
import com.tencent.bugly.crashreport.CrashReport;
import com.xm.xmcommon.XMCommonConfig;
import com.xm.xmcommon.XMCommonManager;
import com.xm.xmlog.XMLogManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Every member is static, so one set of state serves the whole process; the Application instance
 * itself is only recorded in onCreate.
 */
public class SDKApp extends Application {
    private static Application _this;
    private static AppConfig _appConfig;
    /**
     * Persistent key-value store loaded in onCreate; Payment writes the current order's fields
     * here because Play billing callbacks read them back after Payment has returned.
     */
    private static AppData _appData;
    /**
     * Raw channel id as read in onCreate. Init's parameter of the same name shadows it, so the "1"
     * default applied there stays local and setAppQid reads this unchanged field.
     */
    private static String ChannelId;

    /**
     * Starts as the base context and is replaced by the context passed to Login and Payment;
     * dialogs, views and billing code below use whichever value was set last.
     */
    public static Context mContext;
    /**
     * Recreated each time openLoginView runs; onActivityResult forwards every activity result to
     * the current instance when it is non-null.
     */
    public static CallbackManager FB_Callback;

    /**
     * Hold the payment screen that is currently open so onActivityResult can route token-app
     * results to it; each is set back to null in its own success or error callback.
     */
    private static PurchaseView _PurchaseView;
    private static PaymentView _PaymentView;
    //GP內購 SDK
    private static BillingUtils _Billing;
    /**
     * Created lazily for Play billing and set to null after the platform close-out callback, so
     * the next Play purchase builds a fresh dialog and API client.
     */
    private static GMDialog _dialog;
    private static PlatformAPI _platformAPI;
    /**
     * Id of the abnormal order handled last in AbnormalOrder_handler; it is passed to the next
     * lookup and reset to 0 when no order remains.
     */
    private static int _ID;
    /**
     * Platform order number from the latest successful GMPay_CreateOrder. Every billing callback
     * reads this one field, so only one in-flight Play purchase is tracked at a time.
     */
    private static String _OrderSN = "";

    /**
     * AppData and AppConfig must load their stores before Init writes into AppConfig, and
     * Comm_Order opens its SQLite store here so Payment can count abnormal orders later.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        _this = this;
        mContext = getBaseContext();
        _appData = new AppData(getBaseContext());
        _appData.getDB();

        _appConfig = new AppConfig(getBaseContext());
        _appConfig.getDB();

        Comm_Order.init().getDB();//init SQLite


        // Each of the three settings comes from manifest meta-data first and falls back to a
        // string resource only when the meta-data value is an empty string.
        String GMKey = Res.getMetaData(mContext, "sdk_gmkey");
        if(GMKey.isEmpty())
            GMKey = Res.getString(mContext, "sdk_gmkey");
        String PackageType = Res.getMetaData(mContext, "sdk_packagetype");
        if(PackageType.isEmpty())
            PackageType = Res.getString(mContext, "sdk_packagetype");

        ChannelId = Res.getMetaData(mContext, "sdk_channelid");
        if(ChannelId.isEmpty())
            ChannelId = Res.getString(mContext, "sdk_channelid");

        // Runs synchronously inside onCreate; the remote config check it starts finishes later
        // through AppConfigCallback.
        Init(GMKey, PackageType, ChannelId, this);

    }

    /**
     * Stops the analytics heartbeat started after a successful login.
     */
    @Override
    public void onTerminate() {
        AnalyUtil.init(mContext).StopHeartbeat();//停止心跳

        super.onTerminate();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);

    }

    //ToDo SDK Init
    private static void Init(String GMKey, String PackageType, String ChannelId, Application application){
        // Any exception from decoding, JSON parsing or library setup lands in the catch at the
        // bottom, which only logs, so the steps after the failing one, including CheckVersion, are
        // skipped.
        try {

            // Blank values are replaced before being stored, e.g. an empty channel is saved in
            // AppConfig as "1" and an empty package type as "googleplay".
            if(ChannelId == null || ChannelId.isEmpty())
            {
               ChannelId = "1";
            }

            if(PackageType == null || PackageType.isEmpty())
            {
                PackageType = "googleplay";
            }
            _appConfig.set("PackageType", PackageType);
            _appConfig.set("ChannelId", ChannelId);

            // An empty key stops initialisation here: nothing is decoded, no library is started
            // and the remote config is never checked.
            if(GMKey.length()!=0) {
                //Base64 Decoding
                String Decode = SDKEncrypt1.Base64Decoding(GMKey);
                JSONObject jsonObject = new JSONObject(Decode);
                Iterator<String> iter = jsonObject.keys();
                while (iter.hasNext()) {
                    String key = iter.next();
                    // Every decoded field is copied as a string before the named reads below, so
                    // AppConfig already holds them even if one of those reads throws.
                    _appConfig.set(key, jsonObject.getString(key));

                }
                // getString throws when a key is absent, so the decoded JSON must carry all four
                // of these keys for the rest of Init to run.
                String GameId = jsonObject.getString("GameId");
                String ConfigURL = jsonObject.getString("ConfigURL");
                String AppsFlyerKey = jsonObject.getString("AF_DEV_KEY");
                String XuYanZeAppTypeId = jsonObject.getString("XuYanZeAppTypeId");

                // The logging libraries start only when the decoded config supplies a non-empty
                // app type id, which is also saved in AppConfig.
                if(!XuYanZeAppTypeId.isEmpty()){
                    _appConfig.set("XuYanZeAppTypeId", XuYanZeAppTypeId);
                    Log.i("SDK.AppConfigCallback","==== SDK Log ==== : XMCommonManager 初始化");
                    AppCustomParams appCustomParams = new AppCustomParams();
                    //appTypeId為必傳參數，渠道號取自配置的原始值
                    XMCommonConfig xmCommonConfig = new XMCommonConfig.Builder()
                            .setAppTypeId(XuYanZeAppTypeId)
                            .setAppQid(SDKApp.ChannelId)
                            .setCustomParams(appCustomParams)
                            .build();
                    // preInit registers the application and config; the two init calls that follow
                    // depend on it having run first.
                    XMCommonManager.getInstance().preInit(application, xmCommonConfig);

                    Log.i("SDK.AppConfigCallback","==== SDK Log ==== : XMCommonManager 初始化完毕");

                    Log.i("SDK.AppConfigCallback","==== SDK Log ==== : XMLogManager 初始化");

                    XMCommonManager.getInstance().init();
                    //初始化日志SDK
                    XMLogManager.getInstance().init();

                    Log.i("SDK.AppConfigCallback","==== SDK Log ==== : XMLogManager 初始化完毕");
                }


                // Attribution starts here only with a non-empty key from the decoded config;
                // AppConfigCallback.OnError has a second path that reads the key from meta-data or
                // resources.
                if(!AppsFlyerKey.isEmpty()) {
                    InitAF(AppsFlyerKey);
                }

                // The IMEI and Android id are passed to AppsFlyerLib whether or not InitAF ran
                // above.
                String IMEI = DeviceIdUtils.getIMEI(mContext);
                AppsFlyerLib.getInstance().setImeiData(IMEI);

                // The Android id is read from system settings once and cached in AppData, so later
                // launches reuse the stored value.
                String openudid = AppData.init().get("ANDROID_ID");
                if(openudid.isEmpty())
                {
                    openudid = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
                    AppData.init().set("ANDROID_ID",openudid );
                }
                AppsFlyerLib.getInstance().setAndroidIdData(openudid);

                // Fetches the remote config for this game and package type from the decoded
                // ConfigURL and reports through AppConfigCallback.
                _appConfig.CheckVersion(GameId, PackageType, ConfigURL, AppConfigCallback);
            }
            else
            {
                Log.e("SDKApp.Init","=== SDK Log ===: " + Res.getString(mContext,"sdk_appconfig_error1"));
            }
        }   catch (Exception e){
            Log.d("GMInit", "=== SDK Log ===:  Init Error:" + e.getMessage());
        }
    }

    /**
     * Registers a conversion listener whose four callbacks only log, then initialises and starts
     * AppsFlyer with the current mContext. It is reached from Init when the decoded key is present
     * and from AppConfigCallback.OnError.
     */
    private static void InitAF(String AF_DEV_KEY){
        AppsFlyerConversionListener conversionListener = new AppsFlyerConversionListener() {
            @Override
            public void onConversionDataSuccess(Map<String, Object> conversionData) {
                for (String attrName : conversionData.keySet()) {
                    Log.d("SDKApp.InitAF", "attribute: " + attrName + " = " + conversionData.get(attrName));
                }
            }

            @Override
            public void onConversionDataFail(String errorMessage) {
                Log.d("SDKApp.InitAF", "error getting conversion data: " + errorMessage);
            }

            @Override
            public void onAppOpenAttribution(Map<String, String> attributionData) {
                for (String attrName : attributionData.keySet()) {
                    Log.d("SDKApp.InitAF", "attribute: " + attrName + " = " + attributionData.get(attrName));
                }
            }

            @Override
            public void onAttributionFailure(String errorMessage) {
                Log.d("SDKApp.InitAF", "error onAttributionFailure : " + errorMessage);
            }
        };
        AppsFlyerLib.getInstance().init(AF_DEV_KEY, conversionListener, mContext);
        AppsFlyerLib.getInstance().start(mContext);
    }

    /**
     * OnSuccess activates analytics and sets up crash reporting; OnError keeps attribution working
     * from a locally configured key when the remote config could not be fetched.
     */
    private static GMInterface.AppConfigCallback AppConfigCallback = new GMInterface.AppConfigCallback(){
        @Override
        public void OnSuccess() {
            AnalyUtil.init(mContext).Activate();

            //Bugly.init
            if(!Comm_Bugly.isConfig) {
                // Crash reporting is set up only while Comm_Bugly.isConfig is false. The game id
                // is reported as the channel, the app's version code as the version, and the raw
                // Android id as the device id.
                CrashReport.UserStrategy strategy = new CrashReport.UserStrategy(mContext);
                strategy.setAppChannel(_appConfig.getGameId());      //設置渠道
                strategy.setAppVersion(String.valueOf(comm.getAppVersionCode(mContext)));      //App的版本
                strategy.setAppPackageName(mContext.getPackageName());  //App的包名

                String deviceId = Settings.Secure.getString(mContext.getContentResolver(),Settings.Secure.ANDROID_ID);
                strategy.setDeviceID(deviceId);     // 設置自定義設備ID
                Comm_Bugly.initCrashReport(mContext, _appConfig.getBuglyAppId(), strategy);
            }
        }

        @Override
        public void OnError() {

            //=================================================
            //= 沒網路？完了，連AppConfig都拿不到（；´д｀）ゞ
            //=================================================
            Log.e("AppConfig.OnError","=== SDK Log ===:" + Res.getString(mContext,"sdk_appconfig_error2"));
            // Same meta-data-then-resource lookup as in onCreate; attribution starts only when one
            // of the two gives a non-empty key.
            String AF_DEV_KEY = Res.getMetaData(mContext,"AF_DEV_KEY");
            if(AF_DEV_KEY.isEmpty())
                AF_DEV_KEY = Res.getString(mContext,"AF_DEV_KEY");
            if(!AF_DEV_KEY.isEmpty())
                InitAF(AF_DEV_KEY);
        }
    };


    //ToDo SDK Login
    public static void Login(Context mContext,GMInterface.LoginCallback Callback) {
        // A null context returns at once and Callback is never invoked, so the caller receives no
        // result at all.
        if(mContext==null){
            Log.e("SDKApp.Login","=== SDK Log ===:mContext is null,請檢查一下傳入的mContext參數是否為空");
            return;
        }
        SDKApp.mContext = mContext;


        // The heartbeat is stopped before logging in; every successful login path below starts it
        // again.
        AnalyUtil.init(mContext).StopHeartbeat();//停止心跳
        //=================在線強制更新
        CheckForcedUpdate(run -> {
            // Reached when CheckForcedUpdate calls its listener; the lambda ignores the boolean,
            // so login goes on whenever the listener runs.
            String APIDomain = _appConfig.getAPIDomain();
            // The API domain must be non-null, non-empty and different from the literal text
            // "APIDomain" before any server call is made.
            if(APIDomain!=null && !APIDomain.equals("APIDomain") && APIDomain.length()!=0) {
                // The privacy page is shown only when the config flag is 1 and no consent is
                // stored; after Agree, "agree" is saved, so later logins skip straight to
                // CheckUserStatus.
                if (_appConfig.getisShowPrivacy() == 1 && "".equals(AppData.init().get("privacyStatus"))) {
                    new PrivacyWebView(mContext, new GMInterface.PrivacyCallback() {
                        @Override
                        public void Agree() {
                            AppData.init().set("privacyStatus", "agree");
                            CheckUserStatus(mContext, Callback);
                        }
                    });
                } else {
                    CheckUserStatus(mContext, Callback);
                }
            }
            else
            {
                // With no usable API domain only a tip is shown and Callback is never called.
                GMDialog.init(mContext).tip(Res.getString(mContext, "sdk_appconfig_error2"));
            }
        });

    }

    /**
     * Sends the stored UserKey to the server and chooses the next screen from the reply: code 2
     * means a new key was issued, so it is saved and the login view opens. Any other success code
     * looks up the current local login; with no user the login view opens, a guest sees the
     * upgrade prompt and any other user type goes to the welcome screen. A failed request also
     * opens the login view.
     */
    private static void CheckUserStatus(Context mContext, GMInterface.LoginCallback Callback){
        //獲取userkey;
        String userKey = AppData.init().get("UserKey");
        PlatformAPI api = new PlatformAPI(mContext);
        api.GMUserStatus(userKey, new GMInterface.onResult() {
            @Override
            public void onSuccess(int code, Object msg) {
                if( code == 2){
                    // For code 2 the reply object is a string map holding the newly assigned
                    // UserKey.
                    Map<String, String> result = (Map<String, String>)msg;
                    //將新分配的userkey紀錄
                    AppData.init().set("UserKey",result.get("UserKey"));
                    openLoginView(mContext,Callback);//無使用者資料
                }
                else
                {
                    Map<String,String> user = Users.init().getCurrentLogin("");
                    if(user == null || user.size()==0) {
                        openLoginView(mContext,Callback);//無使用者資料
                    }
                    else{
                        //=====訪客升級提醒
                        int RegType = Integer.valueOf(user.get("RegType"));
                        // RegType is stored as text and parsed with Integer.valueOf, which throws
                        // on null or non-numeric values; the guest check compares that number to
                        // the enum's index.
                        if(RegType == EnumDT.ENUserType.Guest.index)
                        {
                            guestUpdateAlert(user,Callback);
                        }
                        else {
                            openWelcomeView(mContext, user,Callback);//有使用者資料（即自動登入）
                        }
                    }
                }
            }

            @Override
            public void onError(int code, String msg) {
                openLoginView(mContext,Callback);//無使用者資料
            }
        });
    }

    /**
     * Forwards role data to analytics; UpdateRoleData below sends the same fields as a level-up
     * event. Both use the static mContext, which onCreate always sets.
     */
    public static void InGame(String ServerId, String RoleId, String RoleName, String RoleLevel, String VipLv, String Exp, String Stage){
        AnalyUtil.init(mContext).InGame(ServerId, RoleId, RoleName, RoleLevel, VipLv, Exp, Stage);
    }

    public static void UpdateRoleData(String ServerId, String RoleId, String RoleName, String RoleLevel, String VipLv, String Exp, String Stage){
        AnalyUtil.init(mContext).LevelUp(ServerId, RoleId, RoleName, RoleLevel, VipLv, Exp, Stage);
    }

    /**
     * Shows WelcomeView on the main thread. The "InGame" action completes the login; any other
     * action string sends the player back to the login view.
     */
    private static void openWelcomeView(Context mContext,Map<String,String> _user, GMInterface.LoginCallback callback){
        comm.postMainThread(new GMInterface.MainThreadCallback() {
            @Override
            public void run() {
                new WelcomeView(mContext,_user, new GMInterface.WelcomeCallback() {
                    @Override
                    public void onAction(String type) {
                        switch (type) {
                            case "InGame":
                                int RegType_Val = Integer.valueOf(_user.get("RegType"));
                                EnumDT.ENUserType RegType = EnumDT.ENUserType.UserLogin;
                                // Maps the stored number to the enum with the matching index, e.g.
                                // a number that matches no index leaves the UserLogin default.
                                for (EnumDT.ENUserType _RegType : EnumDT.ENUserType.values()) {
                                    if (_RegType.index == RegType_Val) {
                                        RegType = _RegType;
                                        break;
                                    }
                                }
                                // The floating menu is shown only when the config value is exactly
                                // 1.
                                if (_appConfig.getOpenFloatMenu() == 1) {
                                    //顯示
                                    FloatMenuButton.init(mContext).show();
                                }

                                AnalyUtil.init(mContext).StartHeartbeat();//開始心跳

                                // The success callback fires only after the float menu and
                                // heartbeat are started.
                                callback.onSuccess(_user.get("UserId"), _user.get("UserSign"), RegType);
                                break;
                            default:
                                openLoginView(mContext,callback);
                                break;

                        }
                    }
                });
            }

        });

    }

    /**
     * Asks a logged-in guest to bind the account: the positive button opens the upgrade page, the
     * negative one continues to the welcome screen with the same user. It uses the static
     * mContext, which Login set before this runs.
     */
    private static void guestUpdateAlert(Map<String,String> _user, GMInterface.LoginCallback callback){

        comm.postMainThread(new GMInterface.MainThreadCallback() {
            @Override
            public void run() {
                final AlertDialog dialog = new AlertDialog.Builder(mContext)
                                .setTitle(Res.getString(mContext,"sdk_guestuptip_title"))
                                .setMessage(Res.getString(mContext, "sdk_guestuptip_message"))
                                .setPositiveButton(Res.getString(mContext, "sdk_guestuptip_bind") , new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        openUserManage(_user,callback);
                                    }
                                })//設置確認按鈕，並設置監聽
                                .setNegativeButton(Res.getString(mContext, "sdk_guestuptip_cancel"), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                openWelcomeView(mContext,_user,callback);
                            }
                        })
                        .create();           //創建AlertDialog對象
                // Touching outside the dialog does not close it, so the player has to pick one of
                // the two buttons to go on.
                dialog.setCanceledOnTouchOutside(false);//點擊外部不關閉
                dialog.show();

            }
        });

    }


    /**
     * Builds the account-upgrade URL from AppConfig, the user's RegType and UserKey and the device
     * language, then opens it in SDKBrowserView on the main thread.
     */
    private static void openUserManage(Map<String, String> user, GMInterface.LoginCallback callback) {
        String _lang = mContext.getResources().getConfiguration().locale.getLanguage();
        if (_lang == null)
            _lang = "en";


        String _URL = String.format("%s/upgradeUser", AppConfig.init().getAppUserDomain());
        // A "?" is added only when the domain has none, and every parameter is then appended with
        // a leading "&", e.g. "<domain>/upgradeUser" becomes "<domain>/upgradeUser?&TypeId=..."
        // and so on.
        if(_URL.indexOf("?")==-1) _URL += "?";
        // TypeId and UserKey are added only when the user map is non-empty and holds that key; the
        // remaining parameters are always appended.
        if(user !=null && user.size() > 0 && user.containsKey("RegType")){
            _URL += "&TypeId="+user.get("RegType");
        }
        _URL += "&GameId=" + AppConfig.init().getGameId();
        _URL += "&SystemId=" + AppConfig.init().getSystemId();
        _URL += "&AdsId=" + "0";
        if(user !=null && user.size() > 0 && user.containsKey("UserKey")){
            _URL += "&UserKey="+user.get("UserKey");
        }
        _URL += "&Lang=" + _lang;
        _URL += "&ChannelId=" + AppConfig.init().get("ChannelId");

        _URL += "&isHeader=" + "0";
        // The current time in milliseconds makes each URL differ from the previous one.
        _URL += "&_t=" + System.currentTimeMillis();

        final String finalURL = _URL;

        comm.postMainThread(new GMInterface.MainThreadCallback() {
            @Override
            public void run() {

                // Closing the browser always opens the login view, so after upgrading the player
                // logs in again rather than resuming the welcome flow.
                new SDKBrowserView(mContext,finalURL, new GMInterface.SDKBrowserCallback() {
                    @Override
                    public void onClose() {
                        openLoginView(mContext,callback);
                    }
                });
            }
        });
    }



    /**
     * Creates a fresh Facebook CallbackManager and stores it statically so onActivityResult can
     * hand Facebook results to it while LoginView is open.
     */
    private static void openLoginView(Context mContext, GMInterface.LoginCallback callback) {
        //登入選擇視窗
        FB_Callback = CallbackManager.Factory.create();


        comm.postMainThread(new GMInterface.MainThreadCallback() {
            @Override
            public void run() {
                new LoginView(mContext, false, FB_Callback, new GMInterface.LoginCallback() {
                    @Override
                    public void onSuccess(String userId, String userSign, EnumDT.ENUserType userType) {
                        //登入SUC，重置訊息
                        AppData.init().set("ServerId","");
                        // The stored role fields are cleared on every successful login, so the new
                        // session starts with no role data until the game reports it again.
                        AppData.init().set("RoleId","");
                        AppData.init().set("RoleName","");
                        AppData.init().set("RoleLevel","");
                        AppData.init().set("VipLv","");
                        AppData.init().set("Exp","");
                        AppData.init().set("Stage","");

                        AnalyUtil.init(mContext).StartHeartbeat();//開始心跳

                        // The callback may be null here; the heartbeat is started either way.
                        if(callback!=null)
                            callback.onSuccess(userId,userSign,userType);
                    }
                });
            }
        });
    }


    //ToDo SDK Payment
    public static void Payment(Context _mContext,String GameOrderSN,String ItemCode,String ServerId,String RoleId,String RoleName,String RoleLevel, String Extra, GMInterface.PayCallback payCallback, String VipLv, String Exp, String Stage){
        // A null context returns at once and payCallback is never invoked.
        if(_mContext==null){
            Log.e("SDKApp.Payment","=== SDK Log ===:mContext is null,請檢查一下傳入的mContext參數是否為空");
            return;
        }
        mContext = _mContext;
        Log.i("SDKApp.Payment", "=== SDK Log ===: GameOrderSN="+GameOrderSN);
        Log.i("SDKApp.Payment", "=== SDK Log ===: ItemCode="+ItemCode);
        Log.i("SDKApp.Payment", "=== SDK Log ===: ServerId="+ServerId);
        Log.i("SDKApp.Payment", "=== SDK Log ===: RoleId="+RoleId);
        Log.i("SDKApp.Payment", "=== SDK Log ===: RoleName="+RoleName);
        Log.i("SDKApp.Payment", "=== SDK Log ===: RoleLevel="+RoleLevel);
        Log.i("SDKApp.Payment", "=== SDK Log ===: ExtraParams="+Extra);
        Log.i("SDKApp.Payment", "=== SDK Log ===: VipLv="+VipLv);
        Log.i("SDKApp.Payment", "=== SDK Log ===: Exp="+Exp);
        Log.i("SDKApp.Payment", "=== SDK Log ===: Stage="+Stage);

        //讀取異常訂單
        Comm_Order Order = Comm_Order.init();
        // Clears Comm_Order's loaded state, then counts orders that went through Google Play but
        // were not closed out with the platform.
        Order.clear();
        int Orders_count_abnormal = Order.checkAbnormalOrder();//有異常
        // When such orders exist they are replayed with a tip shown; this call then opens no
        // payment screen and does not call payCallback, so the game has to start the payment
        // again.
        if(Orders_count_abnormal > 0){

            Log.i("PurchaseView", "=== SDK Log ===:  AbnormalOrder 發現異常訂單有："+Orders_count_abnormal);

            GMDialog gm = GMDialog.init(mContext);
            gm.tip(Res.getString(mContext, "sdk_purchase_Re_Payment"));

            AbnormalOrder_handler(0, gm, new PlatformAPI(mContext));
        }else {//無異常

            //存起來
            _appData.set("GameOrderSN", GameOrderSN);
            // The order fields are kept in AppData because billing callbacks read them after this
            // method returns; Extra is stored Base64-encoded and does not go into Params.
            _appData.set("ItemCode", ItemCode);
            _appData.set("ServerId", ServerId);
            _appData.set("RoleId", RoleId);
            _appData.set("RoleName", RoleName);
            _appData.set("RoleLevel", RoleLevel);
            _appData.set("Extra", SDKEncrypt1.Base64EnCoding(Extra));
            _appData.set("VipLv", VipLv);
            _appData.set("Exp", Exp);
            _appData.set("Stage", Stage);


            // Params carries the same fields, minus Extra, to PaymentView or PurchaseView.
            Map<String, Object> Params = new HashMap<>();
            Params.put("GameOrderSN", GameOrderSN);
            Params.put("ItemCode", ItemCode);
            Params.put("ServerId", ServerId);
            Params.put("RoleId", RoleId);
            Params.put("RoleName", RoleName);
            Params.put("RoleLevel", RoleLevel);
            Params.put("VipLv", VipLv);
            Params.put("Exp", Exp);
            Params.put("Stage", Stage);


            //開啟動態支付配置後，查找其對應的支付模式
            if (_appConfig.getPaymentModeRuleStatus() == 1) {
                PlatformAPI api = new PlatformAPI(mContext);
                // With the dynamic rule on, the server may override the configured mode. The reply
                // is parsed as an integer: an empty reply or 99 keeps the config value, e.g.
                // config 0 with reply "1" gives mode 1, and reply "99" keeps 0. A non-numeric
                // reply makes Integer.valueOf throw.
                api.GMPaymentMode(VipLv, Exp, Stage, new GMInterface.onResult() {
                    @Override
                    public void onSuccess(int code, Object msg) {
                        int Final_PaymentMode = _appConfig.getPaymentMode();

                        if (msg != null && (!msg.equals(""))) {
                            int PaymentMode = Integer.valueOf(msg.toString());

                            if (PaymentMode != 99)
                                Final_PaymentMode = PaymentMode;
                        }
                        openPaymentView(Final_PaymentMode, Params, payCallback);
                    }

                    @Override
                    public void onError(int code, String msg) {
                        // A failed lookup falls back to the configured mode, so the payment still
                        // opens.
                        int Final_PaymentMode = _appConfig.getPaymentMode();
                        openPaymentView(Final_PaymentMode, Params, payCallback);
                    }
                });
            } else {
                int Final_PaymentMode = _appConfig.getPaymentMode();
                openPaymentView(Final_PaymentMode, Params, payCallback);
            }
        }

    }

    /**
     * Mode 1 drives Google Play billing from this class, mode 0 opens PaymentView and any other
     * value opens PurchaseView.
     */
    private static void openPaymentView(int _Final_PaymentMode,  Map<String,Object>Params, GMInterface.PayCallback payCallback){

        switch (_Final_PaymentMode){
            case 1:
                //GP內購
                InitBilling(payCallback);
                // InitBilling already shows its own tip when Play services are missing; this check
                // stops the order from being created in that case.
                if (!BillingUtils.isGooglePlayServicesAvailable(mContext))
                    break;
                //支付介面開啟
                new Handler().postDelayed(new Runnable() {
                    // Runs one second after startConnect was issued; it does not wait for
                    // onConnectSuccess, and new Handler() binds to the looper of the thread
                    // running this switch.
                    @Override
                    public void run() {
                        if (mContext == null) {
                            return;
                        }
                        if(_dialog ==null)
                            _dialog = new GMDialog(mContext);

                        if(_platformAPI == null) {
                            _platformAPI = new PlatformAPI(mContext);
                        }
                        // The loading dialog stays up while the platform order is created.
                        _dialog.loading();

                        Log.i("PurchaseView", "=== SDK Log ===:  GP內購 平台發起下單請求...");

                        _platformAPI.GMPay_CreateOrder(EnumDT.ENPayTypeId.Googleplay, new GMInterface.onResult() {
                            @Override
                            public void onSuccess(int code, Object msg) {
                                _dialog.loadingClose();

                                Log.i("PurchaseView", "=== SDK Log ===:  GP內購 平台下單成功，發起GP內購請求...");

                                // The platform order number is kept statically so every billing
                                // callback can match its result to this order.
                                _OrderSN = msg.toString();
                                Comm_Order Order = Comm_Order.init();//SQLite讀取!
                                // The order is recorded in SQLite before the Play purchase starts,
                                // so a purchase that completes without being closed out can be
                                // replayed by AbnormalOrder_handler. RoleLevel must be numeric
                                // text because Integer.valueOf parses it.
                                Order.startListener(
                                        String.valueOf(Users.init().getLoginUserId()),
                                        _appData.get("ItemCode"),
                                        _OrderSN,
                                        _appData.get("GameOrderSN"),
                                        _appData.get("ServerId"),
                                        _appData.get("RoleId"),
                                        _appData.get("RoleName"),
                                        Integer.valueOf(_appData.get("RoleLevel"))
                                );



                                // The stored ItemCode is used as the Google Play product id.
                                _Billing.BuyInApp(_appData.get("ItemCode"));


                            }

                            @Override
                            public void onError(int code, String msg) {
                                _dialog.loadingClose();

                                Log.i("PurchaseView", "=== SDK Log ===:  GP內購 平台下單失敗,"+msg);

                                // When creating the order fails only a tip is shown; payCallback
                                // is not called.
                                _dialog.tip(msg);
                            }
                        });


                    }
                }, 1000);
                break;

            default:
                //SDK
                switch (_Final_PaymentMode){
                    case 0:
                        //SDK
                        comm.postMainThread(new GMInterface.MainThreadCallback() {
                            @Override
                            public void run() {
                                // The view reference is held so onActivityResult can reach it and
                                // cleared before the result is passed on.
                                _PaymentView = new PaymentView(mContext, Params, new GMInterface.PayCallback() {
                                    @Override
                                    public void onSuccess(String GameOrderSN) {
                                        _PaymentView = null;
                                        payCallback.onSuccess(GameOrderSN);
                                    }

                                    @Override
                                    public void onError(String msg) {
                                        _PaymentView = null;
                                        payCallback.onError(msg);
                                    }

                                });
                            }

                        });


                        break;
                    default:
                        comm.postMainThread(new GMInterface.MainThreadCallback() {
                            @Override
                            public void run() {
                                // Same pattern as PaymentView: held while open, cleared before
                                // forwarding success or error.
                                _PurchaseView = new PurchaseView(mContext, Params, new GMInterface.PayCallback() {
                                    @Override
                                    public void onSuccess(String GameOrderSN) {
                                        _PurchaseView = null;
                                        payCallback.onSuccess(GameOrderSN);
                                    }

                                    @Override
                                    public void onError(String msg) {
                                        _PurchaseView = null;
                                        payCallback.onError(msg);
                                    }
                                });
                            }
                        });


                        break;
                }

                break;
        }

    }



    /**
     * Builds a new BillingUtils on each call and wires connect, purchase, query and consume
     * listeners to the static dialog, API client and _OrderSN. Without a context or Play services
     * it returns before creating the billing client.
     */
    private static void InitBilling(GMInterface.PayCallback payCallback){
        if (mContext==null)  {
            return;
        }
        if(_dialog ==null)
            _dialog = new GMDialog(mContext);

        if(_platformAPI == null)
            _platformAPI = new PlatformAPI(mContext);

        if (!BillingUtils.isGooglePlayServicesAvailable(mContext)) {
            _dialog.tip(Res.getString(mContext,"sdk_purchase_nobillig"));
            return;
        }
        _Billing = new BillingUtils(mContext);
        // A connect failure shows a tip; a successful connect does nothing, so the purchase itself
        // is started by the delayed BuyInApp in openPaymentView.
        _Billing.startConnect(new BillingUtils.onConnectResult() {
            @Override
            public void onConnectError() {
                // 顯示錯誤
                _dialog.tip(Res.getString(mContext, "sdk_purchase_connecterror"));
            }

            @Override
            public void onConnectSuccess() {
            }
        });

        //GooglePayment返回
        _Billing.setBillingResult(new BillingUtils.onBillingResult() {
            // Validates the Play purchase, records its data against _OrderSN, then asks the
            // platform to close the order. On success the order record is removed and the game is
            // told; on failure the record stays in SQLite, so the next Payment call replays it.
            @Override
            public void onPurchaseSuccess(Purchase purchase) {

                Log.i("PurchaseView", "=== SDK Log ===:onPurchaseSuccess");
                Log.i("PurchaseView", "=== SDK Log ===: onPurchaseSuccess Sku=" + purchase.getSku());
                Log.i("PurchaseView", "=== SDK Log ===: onPurchaseSuccess OrderId=" + purchase.getOrderId());
                Log.i("PurchaseView", "=== SDK Log ===: onPurchaseSuccess ItemCode=" + _appData.get("ItemCode"));

                String GP_OrderID = purchase.getOrderId();

                //驗證這幾個資料是否為空
                String VerifyJSON = purchase.getOriginalJson();
                String PurchaseToken = purchase.getPurchaseToken();

                //檢測到為空
                if (GP_OrderID.length() == 0 || VerifyJSON.length() == 0 || PurchaseToken.length() == 0) {
                    // A purchase missing its order id, JSON or token only gets a tip; the SQLite
                    // record is left as it is and no callback reaches the game.
                    Log.i("PurchaseView", "=== SDK Log ===: onPurchaseSuccess 檢測到訂單號或返回數據異常");

                    _dialog.tip(Res.getString(mContext, "sdk_onPurchaseSuccess_error"));

                    return;
                }


                Comm_Order Order = Comm_Order.init();
                // Stores the Google order id, receipt JSON and token with the record, so a later
                // replay has ChannelOrderSN and VerifyJSON to send.
                Order.PurchaseSuccess(_OrderSN, GP_OrderID, VerifyJSON, PurchaseToken);

                //發起結單
                Log.i("PurchaseView", "=== SDK Log ===:  GP內購 平台發起结单請求");

                _dialog.loading();

                // The close-out call carries the platform order, the Google order id and the
                // receipt JSON together with the role fields saved by Payment.
                _platformAPI.GMPay_Callback(EnumDT.ENPayTypeId.Googleplay,
                        _OrderSN,
                        GP_OrderID,
                        _appData.get("GameOrderSN"),
                        VerifyJSON,
                        _appData.get("ServerId"),
                        _appData.get("RoleId"),
                        _appData.get("RoleName"),
                        _appData.get("RoleLevel"),
                        new GMInterface.onResult() {
                            @Override
                            public void onSuccess(int code, Object msg) {
                                _dialog.loadingClose();

                                Log.i("PurchaseView", "=== SDK Log ===:  GP內購 平台结单成功，內購支付成功");

                                //查詢訂單
                                _platformAPI.GMPaymentResult(_OrderSN, new GMInterface.onResult() {
                                    // Fetches the final price, currency and item only to report
                                    // the purchase to analytics; a failed lookup is ignored and
                                    // does not affect the result sent to the game.
                                    @Override
                                    public void onSuccess(int code, Object msg) {
                                        //SUC
                                        try {
                                            JSONObject jsonObject = new JSONObject(msg.toString());
                                            String Price = jsonObject.getString("Price");
                                            String Currency = jsonObject.getString("Currency");
                                            String ItemCode = jsonObject.getString("ItemCode");
                                            AnalyUtil.init(mContext).Purchase(_OrderSN, Price, Currency, ItemCode);
                                        } catch (Exception e) {
                                            Log.e("PurchaseView", "=== SDK Log ===:  GP內購 平台结单失敗" + e.getMessage());
                                        }

                                    }

                                    @Override
                                    public void onError(int code, String msg) {
                                    }
                                });



                                Comm_Order Order = Comm_Order.init();//SQLite讀取!
                                // Removal happens only after the platform confirms the close-out,
                                // so a crash before this point leaves the order to be replayed.
                                Order.Remove(_OrderSN);


                                payCallback.onSuccess(_OrderSN);

                                // Clearing the helpers makes the next Play purchase create a new
                                // dialog, API client and billing client.
                                _platformAPI = null;
                                _dialog = null;
                                _Billing = null;

                            }

                            @Override
                            public void onError(int code, String msg) {
                                Log.i("PurchaseView", "=== SDK Log ===:  GP內購 平台结单失敗" + msg);

                                _dialog.loadingClose();
                                _dialog.tip(msg);
                                // The Google purchase has already gone through at this point, but
                                // the game is told the payment failed; the kept record is what
                                // lets a later replay finish it.
                                payCallback.onError(msg);

                                _platformAPI = null;
                                _dialog = null;
                                _Billing = null;
                            }

                        });




            }

            @Override
            public void onPurchaseFail(int responseCode) {
                //GooglePay失敗

                _dialog.loadingClose();
                // Every failure code closes the loading dialog first.
                Log.i("PurchaseView", "=== SDK Log ===: onPurchaseFail responseCode：" + responseCode);

                switch (responseCode) {
                    // OK and USER_CANCELED close the loading dialog and show nothing.
                    case BillingClient.BillingResponseCode.OK:
                    // Nothing is shown for these two codes; the loading dialog is simply closed.
                    case BillingClient.BillingResponseCode.USER_CANCELED:
                        //取消
                        break;
                    // The item is already owned. If the current order has a stored token,
                    // consuming it frees the product for buying again. The tip is shown either
                    // way.
                    case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                        //資源已經被消費過
                        String unfinish_PurchaseToken = Comm_Order.init().getPurchaseToken(_OrderSN);
                        //說明訂單有完成Google的交易，但並沒平台結單
                        if(unfinish_PurchaseToken.length()!=0) {
                            // Consumption is asynchronous; onConsumeSuccess later marks the record
                            // for _OrderSN as used.
                            _Billing.consumeAsync(unfinish_PurchaseToken);
                        }

                        // The tip text is looked up by suffixing the response code, e.g. code 7
                        // reads the resource "sdk_GPPurchase7".
                        _dialog.tip(Res.getString(mContext,"sdk_GPPurchase"+responseCode));

                        break;
                    default:
                        //Fail
                        _dialog.tip(Res.getString(mContext,"sdk_GPPurchase"+responseCode));
                        break;
                }

            }

            // Shows the library's message with the response code appended.
            @Override
            public void onPurchaseError(int responseCode, String msg) {
                _dialog.loadingClose();

                Log.i("PurchaseView", "=== SDK Log ===: onPurchaseError code="+responseCode+",Msg=" + msg);

                _dialog.tip(msg + "，code=" + responseCode);
            }

        });

        //GP 查詢
        _Billing.setQueryResult(new BillingUtils.onQueryResult() {
            // Only logs the details of the product whose id matches the stored ItemCode; nothing
            // is bought here.
            @Override
            public void onQuerySuccess(String InAPPKey, List<SkuDetails> skuDetailsList) {
                _dialog.loadingClose();

                Log.i("OnQueryFinishedListener", "=== SDK Log ===_Googleplay 查询回调接口 onQuerySuccess");
                for (SkuDetails skuDetails : skuDetailsList) {
                    if(skuDetails.getSku().equals(_appData.get("ItemCode"))){
                        Log.i("PurchaseView", "=== SDK Log ===: onQuerySuccess Sku "+skuDetails.getSku());
                        Log.i("PurchaseView", "=== SDK Log ===: onQuerySuccess Type "+skuDetails.getType());
                        Log.i("PurchaseView", "=== SDK Log ===: onQuerySuccess Title= "+skuDetails.getTitle());
                        Log.i("PurchaseView", "=== SDK Log ===: onQuerySuccess Des= "+skuDetails.getDescription());
                        Log.i("PurchaseView", "=== SDK Log ===: onQuerySuccess Rree Trial Period "+skuDetails.getFreeTrialPeriod());
                        Log.i("PurchaseView", "=== SDK Log ===: onQuerySuccess Price "+skuDetails.getPrice());
                    }
                }

            }

            @Override
            public void onQueryFail(int iResponseCode) {
                _dialog.loadingClose();
                 Log.i("PurchaseView", "=== SDK Log ===: onQueryFail responseCode=" + iResponseCode);
                // The response code is appended to the localised failure text.
                _dialog.tip(Res.getString(mContext,"sdk_onQueryFail")+"(responseCode:" + iResponseCode + ")");

            }

        });


        //消費回調
        _Billing.setConsumeResult(new BillingUtils.onConsumeResult() {
            // Marks the current platform order as used in SQLite once its token has been consumed.
            @Override
            public void onConsumeSuccess(String purchaseToken) {
                _dialog.loadingClose();
                Log.i("PurchaseView", "=== SDK Log === onConsumeSuccess" );
                Comm_Order.init().USE(_OrderSN);
            }

            @Override
            public void onConsumeFail(int iResponseCode) {
                _dialog.loadingClose();
                Log.i("PurchaseView", "=== SDK Log === onConsumeFail responseCode：" + iResponseCode);

            }

        });
    }


    /**
     * Replays one abnormal order per step on the main thread, each step one second after it is
     * posted. The id of the order handled last (0 at the start) goes to the next lookup, and each
     * branch posts the next step instead of recursing on the stack. The chain ends when no order
     * is returned, showing a completion tip.
     */
    public static void AbnormalOrder_handler(int ID, GMDialog _dialog, PlatformAPI _platformAPI) {
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                Map<String, String> order = Comm_Order.init().AbnormalOrder(ID);

                if(order !=null && order.size()!=0) {

                    Log.i("PurchaseView", "=== SDK Log ===:  AbnormalOrder 開始處理訂單："+order.get("OrderSN"));

                    // Kept in the static field so the next step, which also reads _ID, continues
                    // from this order.
                    _ID = Integer.valueOf(order.get("ID"));

                    int handleCount = Integer.valueOf(order.get("handleCount"));
                    //補單次數操作超過5次
                    if(handleCount>=5){
                        // Five or more attempts, e.g. a stored count of 5, removes the record
                        // without sending it again and moves to the next order.
                        Log.e("PurchaseView", "=== SDK Log ===:  AbnormalOrder 發現訂單："+order.get("OrderSN")+"，補單操作超額" );

                        _dialog.tip(Res.getString(mContext, "sdk_purchase_Re_PaymentCountExcess"));
                        Comm_Order.init().Remove(order.get("OrderSN"));

                        //遞迴
                        AbnormalOrder_handler(_ID, _dialog, _platformAPI);
                    }
                    else
                    {
                        //修改補單次數
                        Comm_Order.init().AddhandleCount(order.get("OrderSN"),handleCount+1);

                        // The count is raised before sending, e.g. 4 becomes 5, so if this try
                        // also fails the next replay removes the order.
                        _dialog.loading(Res.getString(mContext, "sdk_purchase_Re_Paymenting"));

                        // Sends the stored Play receipt and role fields to the platform exactly as
                        // the original purchase would have.
                        _platformAPI.GMPay_Callback(EnumDT.ENPayTypeId.Googleplay,
                                order.get("OrderSN"),
                                order.get("ChannelOrderSN"),
                                order.get("GameOrderSN"),
                                order.get("VerifyJSON"),
                                order.get("ServerId"),
                                order.get("RoleId"),
                                order.get("RoleName"),
                                order.get("RoleLevel"),
                                new GMInterface.onResult() {
                                    @Override
                                    public void onSuccess(int code, Object msg) {
                                        _dialog.loadingClose();
                                        Log.i("PurchaseView", "=== SDK Log ===:  AbnormalOrder 平台结单成功，內購支付成功" );

                                        // Only a confirmed close-out removes the record; on error
                                        // it stays with its raised count.
                                        Comm_Order.init().Remove(order.get("OrderSN"));//刪除訂單

                                        //遞迴
                                        AbnormalOrder_handler(_ID, _dialog, _platformAPI);
                                    }

                                    @Override
                                    public void onError(int code, String msg) {
                                        Log.e("PurchaseView", "=== SDK Log ===:  AbnormalOrder 平台结单失敗" + msg );

                                        _dialog.loadingClose();

                                        //遞迴
                                        AbnormalOrder_handler(_ID, _dialog, _platformAPI);
                                    }

                                });
                    }
                }
                else
                {
                    //完成
                    _ID = 0;
                    // Reached when the lookup returns null or an empty map.
                    _dialog.tip(Res.getString(mContext, "sdk_purchase_Re_PaymentComplete"));
                }
            }
        }, 1000);
    }



    //ToDo SDK ShareView
    public static void taskInShareView(Context mContext, GMInterface.OnShareListener onShareListener)
    {
        // An event id of "" or "0" means no share event is set up; only a log is written and the
        // listener is never called.
        Log.e("SDKApp", "====EKLog==== 调用了SDKApp.taskInShareView");

        String task_ShareEventId = AppConfig.init().getTask_ShareEventId();
        if(task_ShareEventId.equals("") || task_ShareEventId.equals("0")) {
            //没绑定事件
            Log.e("SDKApp", "====EKLog==== 没有绑定分享事件");

        } else {
            //开始读取事件内容
            Log.e("SDKApp", "====EKLog==== 分享任务事件ID：" + task_ShareEventId);
            AppEvent appEvent = new AppEvent(mContext);
            // Fetches the event data, then opens ShareView on the main thread with the event's
            // image URL; the same onShareListener is handed to ShareView.
            appEvent.getData(task_ShareEventId, new AppEvent.OnAppEventListener(){
                @Override
                public void onSuccess(Map<String, Object> data) {
                    comm.postMainThread(new GMInterface.MainThreadCallback() {
                        @Override
                        public void run() {
                            //打开分享界面
                            Log.e("SDKApp", "====EKLog==== 获取事件数据成功，正在打开分享界面");
                            // The event data must contain an "Image" entry, whose toString()
                            // becomes the shared image URL.
                            String _url = data.get("Image").toString();
                            new ShareView(mContext, _url, onShareListener);
                        }
                    });

                }
                @Override
                public void onError() {
                    //获取事件数据发生错误
                    Log.e("SDKApp", "====EKLog==== 获取事件数据发生错误" );

                    // A failed fetch shows a plain "event error" tip and does not call
                    // onShareListener.
                    GMDialog.init(mContext).tip("event error");
                }
            });
        }

    }


    public static void openFBGroup(GMInterface.onResult _onResult)
    {
        Log.i("SDKApp","====SDK Log==== openFBGroup被触发");

        // An empty URL returns without calling _onResult; otherwise the URL is opened in a browser
        // on the main thread and success code 0 is reported.
        String FBGroupURL = _appConfig.getOpenFloatMenu_FBGroupURL();

        if(FBGroupURL.length() == 0) return;

        comm.postMainThread(() -> {
            comm.OpenMethodBrowser(mContext, FBGroupURL);
            _onResult.onSuccess(0, null);
        });
    }

    public static void openStoreReview(Context mContext, GMInterface.onResult _onResult) {
        //判断SDK是否开启评分功能
        if(AppConfig.init().getisOpenStoreReview() == 0) {
            // Error code 1 means the review feature is off in the config; the same code is reused
            // when the player taps cancel.
            Log.i("SDKApp","====EKLog==== SDK配置没开启评分功能");
            _onResult.onError(1, "");
            return;
        }

        //判断是否超过间隔
        String StoreReviewTime = AppData.init().get("StoreReviewTime");
        // No stored time counts as 0, so the first request always passes the interval check.
        long laststamp = Long.valueOf("".equals(StoreReviewTime) ? "0" : StoreReviewTime );
        // The interval and stored time are in the units of comm.getUTCTimeStamp, e.g. last 1000
        // plus interval 86400 is 87400, which is greater than a current 50000, so error 2 is
        // returned.
        if(laststamp + AppConfig.init().getStoreReviewTimeInterval() > comm.getUTCTimeStamp()) {
            Log.i("SDKApp","====EKLog==== 距离上次打开商店评论还没超过间隔时间");
            // Error code 2 means the interval since the last prompt has not passed yet.
            _onResult.onError(2, "");
            return;
        }


        //更新商店评论最后弹出时间戳
        AppData.init().set("StoreReviewTime", String.valueOf(comm.getUTCTimeStamp()));


        //提示窗口提示
        comm.postMainThread(new GMInterface.MainThreadCallback() {
            // The time is saved before the dialog appears, so cancelling the prompt still starts a
            // new interval.
            @Override
            public void run() {
                final AlertDialog dialog = new AlertDialog.Builder(mContext)
                        .setTitle(Res.getString(mContext, "sdk_review_title"))
                        .setMessage(Res.getString(mContext, "sdk_review_message"))
                        .setPositiveButton(Res.getString(mContext, "sdk_button_review"), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    //跳转商店页面
                                    String StoreReviewUrl = AppConfig.init().getStoreReviewUrl();
                                    // With no configured URL, the store link is built from the
                                    // package name and sent to the Play Store app.
                                    if(StoreReviewUrl.isEmpty())
                                        StoreReviewUrl = "market://details?id=" + mContext.getPackageName();
                                    if (mContext.getPackageName() != null) {
                                        //包名不为空,启动详情页
                                        Uri uri = Uri.parse(StoreReviewUrl);
                                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                        intent.setPackage("com.android.vending");
                                        // FLAG_ACTIVITY_NEW_TASK is needed because mContext may
                                        // not be an Activity.
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        mContext.startActivity(intent);
                                        _onResult.onSuccess(0, null);
                                    }

                                } catch (Exception e) {
                                    // If the Play Store intent fails to start, the web store page
                                    // is opened with any app that can handle it.
                                    e.printStackTrace();
                                    //防呆,跳转Web地址;打开商店地址页面
                                    String StoreReviewWebUrl = AppConfig.init().getStoreReviewWebUrl();
                                    if(StoreReviewWebUrl.isEmpty())
                                        StoreReviewWebUrl = "https://play.google.com/store/apps/details?id=" + mContext.getPackageName();
                                    Uri uri = Uri.parse(StoreReviewWebUrl);
                                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    mContext.startActivity(intent);
                                    _onResult.onSuccess(0, null);
                                }

                            }
                        })//setPositiveButton
                        .setNegativeButton(Res.getString(mContext, "sdk_btntton_cancel"), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Cancel reports code 1 with a null message, unlike the config
                                // check, which passes an empty string.
                                _onResult.onError(1, null);
                            }
                        })
                        .create();           //創建AlertDialog對象
                // Touching outside does not close the dialog, so one of the two buttons decides
                // the result.
                dialog.setCanceledOnTouchOutside(false);//點擊外部不關閉
                dialog.show();
            }
        });


    }

    /**
     * 检查强制更新
     */
    private static void CheckForcedUpdate(GMInterface.OnForcedUpdateListener listener)
    {
        // Reads the forced-update JSON from AppConfig. Missing data, a disabled flag, a version
        // code at or above the target, or any parse error calls listener.run(false) so login
        // continues; otherwise an alert is shown and the listener is not called before the player
        // acts.
        Log.i("SDKApp", "====EKLog==== 检查强制更新");
        try {
            String forcedUpdate_json = _appConfig.getForcedUpdateInfo();
            Log.i("SDKApp", "====EKLog==== 检查强制更新："+forcedUpdate_json);
            if(forcedUpdate_json==null || forcedUpdate_json.isEmpty())
            {
                Log.e("SDKApp", "====EKLog==== 检查强制更新：强更信息为空");
                listener.run(false);
                return;
            }

            // The JSON must hold isUpdateClient, UpdateMiniTargetVersion and UpdateClientUrl; a
            // missing key throws and the catch lets login go on.
            JSONObject data = new JSONObject(forcedUpdate_json);
            int isUpdateClient = data.getInt("isUpdateClient");
            int targetVer  = data.getInt("UpdateMiniTargetVersion");
            String updateUrl = data.getString("UpdateClientUrl");

            //没有开启强更
            if(isUpdateClient == 0) {
                Log.i("SDKApp", "====EKLog==== 检查强制更新：没有开启强制更新");
                listener.run(false);
                return;
            }

            //当前版本
            int CurrVer = comm.getAppVersionCode(mContext);
            // The comparison uses the integer version code, e.g. current 12 against target 15
            // shows the alert, while 15 against 15 does not.
            Log.i("SDKApp", "====EKLog==== 检查强制更新：当前VersionCode="+CurrVer);

            //当前版本已经达到最低目标版本
            if(CurrVer >= targetVer) {
                Log.i("SDKApp", "====EKLog==== 检查强制更新：已经达目标版本不需要更新");
                listener.run(false);
                return;
            }
            //没有自由选项!!
            GMDialog.init(mContext)
                    .alert(Res.getString(mContext,"sdk_forcedupdate_title"),
                            Res.getString(mContext, "sdk_forcedupdate_msg"),
                            (dialog,which)-> {
                                // The update URL opens in the default browser and the process is
                                // then ended, so the app cannot be used without updating.
                                comm.OpenDefaultBrowser(mContext,updateUrl);
                                android.os.Process.killProcess(android.os.Process.myPid());
                                System.exit(1);
                                listener.run(true);
                            });
        }
        catch (Exception e){
            Log.e("GMStaticConfig", "=== SDK Log ===:  强制更新发生错误："+e.getMessage());
            listener.run(false);
        }


    }






    /**
     * The host activity must forward its results here; otherwise Facebook login and token-app
     * payment results are never delivered.
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(FB_Callback !=null)
            FB_Callback.onActivityResult(requestCode, resultCode, data);
        // The token app's request code goes to the open payment view, PurchaseView before
        // PaymentView. The Facebook callback above sees every result first.
        if(requestCode == Comm_TokenApp.TokenApp_RequestCode) {
            // Only one payment view is routed to: PaymentView gets the result only when
            // PurchaseView is null.
            if (_PurchaseView != null)
                _PurchaseView.onActivityResult(requestCode, resultCode, data);
            else {
                if (_PaymentView != null)
                    _PaymentView.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    /**
     * The host must forward permission results here. PermissionUtils gets them only for its own
     * request code, while a READ_PHONE_STATE grant is passed to XMLogManager whatever the request
     * code.
     */
    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        //如果是权限返回
        if(requestCode == PermissionUtils.REQUEST_CODE) {
            //调用权限回调
            PermissionUtils.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        if (permissions.length > 0) {
            // permissions and grantResults are parallel arrays from the platform, so index i in
            // both refers to the same permission.
            for (int i = 0; i < permissions.length; i++) {
                //轉接權限回調
                if (Manifest.permission.READ_PHONE_STATE.equals(permissions[i]) && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    XMLogManager.getInstance().onReadPhoneStatePermissionGranted();
                }
            }
        }


    }

}
