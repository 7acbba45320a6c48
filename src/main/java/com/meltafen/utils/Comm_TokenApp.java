/*
 * Pays through a separate token app. If the configured package is installed, Start launches its
 * configured activity for a result, passing the order and item codes; otherwise it shows a notice
 * and downloads the app's APK from a configured URL. After the download the installer opens, and a
 * handler checks once a second whether the package is installed, calling Start again with the
 * saved order once it is. The package, activity and URL are static and read from AppConfig only
 * while empty, so all instances share them.
 */
package com.meltafen.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.meltafen.AppConfig;
import com.meltafen.Res;
import com.meltafen.comm;
import com.meltafen.utils.module.dialog.GMDialog;

import java.io.File;

/**
 * 使用第三方令牌App进行支付
 */
public class Comm_TokenApp
{
    private static String TokenAppPackage;
    private static String TokenAppView;
    private static String TokenAppDownloadUrl;

    /**
     * Code to match in onActivityResult when the token app returns.
     */
    public final static int TokenApp_RequestCode = 1234;

    private GMDialog _dialog;
    private Context mContext;
    private AppConfig _config;
    /**
     * The context must be an Activity, because Start casts it in order to launch the token app for
     * a result.
     */
    public Comm_TokenApp(Context context)
    {
        mContext = context;
        _config = new AppConfig(context);
        _dialog = new GMDialog(context);

        if(TokenAppPackage == null || TokenAppPackage.isEmpty())
        {
            TokenAppPackage = _config.get("TokenAppPackage");
        }

        if(TokenAppView == null || TokenAppView.isEmpty())
        {
            TokenAppView = _config.get("TokenAppView");
        }

        if(TokenAppDownloadUrl == null || TokenAppDownloadUrl.isEmpty())
        {
            TokenAppDownloadUrl = _config.get("TokenAppDownloadUrl");
        }
    }

    /**
     * 检查是否安装了Token App,安装了才能进行支付
     */
    public boolean InstallCheck()
    {
        return comm.checkApk(mContext,TokenAppPackage);
    }

    /**
     * 开始支付
     */
    public void Start(String itemCode,String orderSN)
    {
        // Saved first so that the install check can restart the same payment later.
        ItemCode = itemCode;
        OrderSN = orderSN;
        Log.i("GMComm_TokenApp","=== SDK Log ===:  令牌支付开始，检查是否安装令牌App");
        if(comm.checkApk(mContext,TokenAppPackage))
        {
            Log.i("GMComm_TokenApp","=== SDK Log ===:  已经安装令牌App，发起支付");
            ComponentName comp = new ComponentName(TokenAppPackage, TokenAppView);
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putString("OrderSN",orderSN);
            bundle.putString("ItemCode",itemCode);
            intent.putExtras(bundle);
            intent.setComponent(comp);
            ((Activity) mContext).startActivityForResult(intent,TokenApp_RequestCode);
        }
        else
        {
            Log.i("GMComm_TokenApp","=== SDK Log ===:  没有安装令牌App，进行下载");
            // Download_TokenApp returns without doing anything when no download URL is configured,
            // so only this notice appears.
            _dialog.task(Res.getString(mContext,"installtoken"));
            this.Download_TokenApp();
        }
    }

    private String ItemCode = "";
    private String OrderSN = "";
    //Token App下载
    private void Download_TokenApp()
    {
        if(TokenAppDownloadUrl == null || TokenAppDownloadUrl.isEmpty())
        {
            return ;
        }

        Log.i("GMComm_TokenApp","=== SDK Log ===:  开始下载令牌App");
        // The user cannot dismiss this progress dialog; it runs from 0 to 100 and is handed to
        // DownloadFile.
        final ProgressDialog progressDialog = new ProgressDialog(mContext);
        progressDialog.setTitle(Res.getString(mContext,"ExitTitle"));

        progressDialog.setMessage("downloading...");
        progressDialog.setIndeterminate(false);
        progressDialog.setMax(100);
        progressDialog.setCancelable(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.show();
        DownloadFile down_apk = new DownloadFile(progressDialog,new DownloadFile.DownloadResult() {
            @Override
            public void onEnd(File apkFile) {
                Log.i("GMComm_TokenApp","=== SDK Log ===:  下载完毕，即将打开文件");
                // A null file means no installer opens and no install check starts.
                if (apkFile != null) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
                    mContext.startActivity(intent);
                    // Resetting the counter gives each download a fresh checking budget.
                    CheckCount = 0;
                    checkInstallApp();//监控是否安装了
                }
            }
        });

        down_apk.execute(new String[]{TokenAppDownloadUrl});
    }

    //监控是否安装了,检查次数超过60次后停止
    private int CheckCount=0;
    private int CheckRunTime = 1000;//1s
    /**
     * Created when the object is constructed, so the checks run on that thread's looper.
     */
    private Handler check_handler = new Handler();
    private void checkInstallApp()
    {
        // The count rises inside the runnable, so the call after the 61st failed check stops here
        // and shows the network error message. That is about one minute at one check per second.
        if(CheckCount > 60){
            _dialog.task(Res.getString(mContext,"NetworkError"));
            return ;
        }

        check_handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                CheckCount++;
                try{
                    Log.i("GMComm_TokenApp","=== SDK Log ===:  下载完成，监控是否安装令牌App，检查次数："+CheckCount);
                    // Once the package is installed, Start takes the installed branch and launches
                    // the payment, and no further check is scheduled.
                    if(comm.checkApk(mContext, TokenAppPackage)){
                        Log.i("GMComm_TokenApp","=== SDK Log ===:  令牌App已安装，检查次数："+CheckCount+"，自动发起支付请求");
                        //安装完成，重新调用支付
                        Start(ItemCode,OrderSN);
                    }else{
                        checkInstallApp();
                    }
                }catch(Exception e){
                    Log.i("GMComm_TokenApp","=== SDK Log ===:  check_runnable Error="+e.getMessage());
                    e.printStackTrace();
                }
            }
        }, CheckRunTime);
    }
}
