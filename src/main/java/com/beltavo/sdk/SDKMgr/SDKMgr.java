/*
 * Owns the SDK adapters for one activity. InitSDKBySDKInfo reads the asset sdk_info and takes its
 * "sdk" object. For each key it builds and initialises the adapter class named after that key, and
 * keeps the ones that succeed in sdk_map. CallSDK later routes a call by adapter name, and each
 * lifecycle method passes its event to every stored adapter, so neither does anything useful until
 * InitSDKBySDKInfo has run.
 */
package com.beltavo.sdk.SDKMgr;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

public class SDKMgr {

    /**
     * Maps adapter name to instance. Only InitSDK fills it, replacing any adapter already stored
     * under the same name.
     */
    protected HashMap<String, SDKBase> sdk_map;
    protected JSONObject sdk_config;
    protected Activity activity;


    /**
     * Starts with an empty map and config, so lifecycle calls before loading loop over nothing and
     * CallSDK returns "{}".
     */
    public SDKMgr(Activity activity) {
        this.sdk_map = new HashMap<>();
        this.sdk_config = new JSONObject();
        this.activity = activity;
    }

    public void InitSDKBySDKInfo() {
        try {
            AssetManager am = activity.getAssets();

            BufferedReader br = new BufferedReader(new InputStreamReader(am.open("sdk_info")));
            String line;
            StringBuilder sb = new StringBuilder();
            // Lines are joined without separators, which only drops line breaks that JSON treats
            // as whitespace.
            while ((line = br.readLine()) != null)   {
                sb.append(line);
            }
            br.close();

            String sdk_config_json = sb.toString();
            JSONObject config = new JSONObject(sdk_config_json);
            // The asset must be an object holding an "sdk" object, for example
            // {"sdk":{"NativeInterface":{}}}. Otherwise the exception is logged and no adapter is
            // created.
            this.sdk_config = config.getJSONObject("sdk");
            Log.i("SDKMgr", String.format("InitSDKBySDKInfo: %s", sdk_config.toString()));

            // Each value must itself be an object. A non-object value throws out of the loop, so
            // later keys are skipped while adapters already initialised stay registered.
            for (Iterator<String> iterator = sdk_config.keys(); iterator.hasNext(); ) {
                String sdk_name = iterator.next();
                InitSDK(sdk_name, sdk_config.getJSONObject(sdk_name));
            }
        } catch (Exception err) {
            Log.e("SDKMgr", String.format("InitSDKBySDKInfo Error: %s", err.toString()));
        }
    }

    /**
     * The class name is "com.beltavo.sdk.SDKMgr.SDK" + sdk_name. For example, the key
     * "NativeInterface" loads SDKNativeInterface. A missing class is logged and skipped. The
     * adapter is stored only if its InitSDK returns without throwing.
     */
    public void InitSDK(String sdk_name, JSONObject sdk_config) {
        try {
            Log.i("SDKMgr", String.format("InitSDK: %s %s", sdk_name, this.sdk_config.toString()));
            String class_name = "com.beltavo.sdk.SDKMgr.SDK" + sdk_name;
            if (IsPresent(class_name)) {
                // newInstance needs a public no-argument constructor. A class that does not extend
                // SDKBase fails the cast, and the error is logged without storing anything.
                SDKBase sdk = (SDKBase) Class.forName(class_name).newInstance();
                sdk.InitSDK(sdk_name, sdk_config, activity);
                this.sdk_map.put(sdk_name, sdk);
            }
            else {
                Log.i("SDKMgr", String.format("InitSDK not found class: %s", class_name));
            }
        } catch (Exception err) {
            Log.e("SDKMgr", String.format("InitSDK Error: %s %s", sdk_name, err.toString()));
        }
    }

    public String CallSDK(String sdk_name, String func_name, String param_json) {
        try {
            Log.i("SDKMgr", String.format("CallSDK: %s %s %s", sdk_name, func_name, param_json));
            // An unknown sdk_name gets null from the map. The resulting NullPointerException is
            // caught, so the caller gets "{}" as for any other failure.
            return this.sdk_map.get(sdk_name).CallSDK(func_name, param_json);
        } catch (Exception err) {
            Log.e("SDKMgr", String.format("CallSDK Error: %s %s %s %s", sdk_name, func_name, param_json, err.toString()));
            return "{}";
        }
    }

    /**
     * Only ClassNotFoundException counts as absent. The Class loaded here is discarded, and
     * InitSDK loads it again through Class.forName.
     */
    public boolean IsPresent(String class_name) {
        try {
            Thread.currentThread().getContextClassLoader().loadClass(class_name);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }
    /**
     * HashMap iteration order is unspecified, so adapters receive forwarded events in no fixed
     * order. An exception from one adapter's hook propagates, and the remaining adapters miss that
     * event.
     */
    public void onNewIntent(Intent intent) {
        for (SDKBase base: sdk_map.values()) {
            base.onNewIntent(intent);
        }
    }

    public void onDestroy() {
        for (SDKBase base: sdk_map.values()) {
            base.onDestroy();
        }
    }

    public void onPause() {
        for (SDKBase base: sdk_map.values()) {
            base.onPause();
        }
    }

    public void onResume() {
        for (SDKBase base: sdk_map.values()) {
            base.onResume();
        }
    }

    public void onLowMemory() {
        for (SDKBase base: sdk_map.values()) {
            base.onLowMemory();
        }
    }

    public void onTrimMemory(int level) {
        for (SDKBase base: sdk_map.values()) {
            base.onTrimMemory(level);
        }
    }

    public void onConfigurationChanged(Configuration newConfig) {
        for (SDKBase base: sdk_map.values()) {
            base.onConfigurationChanged(newConfig);
        }
    }

    public void onStart() {
        for (SDKBase base: sdk_map.values()) {
            base.onStart();
        }
    }

    public void onStop() {
        for (SDKBase base: sdk_map.values()) {
            base.onStop();
        }
    }

    public void onRestart() {
        for (SDKBase base: sdk_map.values()) {
            base.onRestart();
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (SDKBase base: sdk_map.values()) {
            base.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void onSaveInstanceState(Bundle outState) {
        for (SDKBase base: sdk_map.values()) {
            base.onSaveInstanceState(outState);
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        for (SDKBase base: sdk_map.values()) {
            base.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

}
