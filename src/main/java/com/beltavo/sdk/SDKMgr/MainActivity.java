/*
 * Extends the Unity player activity so that one SDKMgr, built against this activity, receives
 * every lifecycle, intent, result and permission callback after the Unity player has handled it.
 * The game's only direct entry is CallSDK, which passes the three strings through and returns
 * SDKMgr's answer unchanged. Because sdk_mgr is assigned in onCreate, every forwarding method
 * depends on onCreate having run first.
 */
package com.beltavo.sdk.SDKMgr;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.unity3d.player.UnityPlayerActivity;

/**
 * The game's activity. It loads the SDK adapters and hands them every lifecycle callback; the
 * game calls CallSDK on it.
 */
public class MainActivity extends UnityPlayerActivity {
    /**
     * Set once in onCreate and never replaced, so all callbacks of one activity instance reach the
     * same manager.
     */
    protected SDKMgr sdk_mgr;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created only after super.onCreate returns, and initialised at once so that the callbacks
        // that follow find the adapters loaded.
        sdk_mgr = new SDKMgr(this);
        sdk_mgr.InitSDKBySDKInfo();
    }

    /**
     * Runs on whatever thread the game calls from, since nothing here posts to another thread.
     */
    public String CallSDK(String sdk_name, String func_name, String param_json) {
        return sdk_mgr.CallSDK(sdk_name, func_name, param_json);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        sdk_mgr.onNewIntent(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        sdk_mgr.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        sdk_mgr.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        sdk_mgr.onResume();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        sdk_mgr.onLowMemory();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        sdk_mgr.onTrimMemory(level);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        sdk_mgr.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onStart() {
        super.onStart();
        sdk_mgr.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        sdk_mgr.onStop();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        sdk_mgr.onRestart();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        sdk_mgr.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        sdk_mgr.onSaveInstanceState(outState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        sdk_mgr.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
