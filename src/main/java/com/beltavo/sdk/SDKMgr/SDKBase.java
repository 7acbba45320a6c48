/*
 * Base class for SDK adapters. SDKMgr creates each subclass and gives it a name, its config object
 * and the host activity through InitSDK. It then routes game calls to CallSDK, which runs a
 * same-named method of the subclass by reflection. Results go back either as the JSON string
 * CallSDK returns or as later messages that CallLua and CatchError post to the Unity object
 * GameEntry. The static helpers turn org.json trees into HashMap and ArrayList values, and the
 * empty lifecycle hooks receive the activity events SDKMgr forwards.
 */
package com.beltavo.sdk.SDKMgr;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SDKBase {

	protected JSONObject sdk_config;
	protected String sdk_name;
	protected Activity activity;

	/**
	 * Only stores its arguments. CallLua, CatchError and the log lines read sdk_name, so an
	 * override that skips this call leaves it null. An exception thrown here makes SDKMgr drop the
	 * adapter.
	 */
	public void InitSDK(String sdk_name, JSONObject sdk_config, Activity activity) throws Exception {
		this.sdk_name = sdk_name;
		this.sdk_config = sdk_config;
		this.activity = activity;
	}

	public String CallSDK(String func_name, String param_json) {
		try {
			Log.i("SDKBase", String.format("CallSDK: %s %s %s", sdk_name, func_name, param_json));
			JSONObject param = new JSONObject(param_json);
			// getDeclaredMethod only finds methods declared on the runtime subclass itself that
			// take exactly one JSONObject. Methods of SDKBase, and any other name or signature,
			// throw NoSuchMethodException and end in "{}".
			Method func = getClass().getDeclaredMethod(func_name, JSONObject.class);
			JSONObject ret = (JSONObject) func.invoke(this, param);
			// A handler that returns null, such as one whose answer comes later through CallLua,
			// yields "{}". A return value that is not a JSONObject fails the cast and also yields
			// "{}".
			if(ret != null) {
				return ret.toString();
			}
			return "{}";
		}catch (Exception err) {
			Log.e("SDKBase", String.format("CallSDK Error: %s %s %s", sdk_name, func_name, err.toString()));
			return "{}";
		}
	}

	/**
	 * Wraps param as {"sdk_name", "func_name", "param"} so the game side can tell which adapter
	 * and event the message belongs to.
	 */
	public void CallLua(String func_name, JSONObject param) {
		try {
			JSONObject msg = new JSONObject();
			msg.put("sdk_name", sdk_name);
			msg.put("func_name", func_name);
			msg.put("param", param);
			String msg_json = msg.toString();
			Log.i("SDKBase", String.format("CallLua: %s %s %s", sdk_name, func_name, msg_json));
			UnityPlayer.UnitySendMessage("GameEntry", "CallLua", msg_json);
		}catch (JSONException e) {
			Log.e("SDKBase", String.format("CallLua Error: %s %s %s", sdk_name, func_name, e.toString()));
		}
	}

	/**
	 * Reports an exception to GameEntry's CatchError method as {"type": func_name, "err": full
	 * stack trace text}.
	 */
	public void CatchError(String func_name, Exception error) {
		try {
			error.printStackTrace();
			JSONObject msg = new JSONObject();
			msg.put("type", func_name);
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			error.printStackTrace(pw);
			msg.put("err", sw.toString());
			sw.close();
			pw.close();
			String msg_json = msg.toString();
			Log.i("SDKBase", String.format("CatchError: %s %s", sdk_name, msg_json));
			UnityPlayer.UnitySendMessage("GameEntry", "CatchError", msg_json);
		}catch (Exception e) {
			Log.e("SDKBase", String.format("CatchError Error: %s %s %s", sdk_name, e.toString(), e.getStackTrace()));
		}
	}

	/**
	 * Flat conversion: getString turns numbers, booleans and nested objects or arrays into their
	 * text form instead of maps or lists.
	 */
	public static HashMap<String, String> JsonToMapString(JSONObject object) throws JSONException {
		HashMap<String, String> map = new HashMap<>();
		Iterator<String> keysItr = object.keys();
		while(keysItr.hasNext()) {
			String key = keysItr.next();
			String value = object.getString(key);
			map.put(key, value);
		}
		return map;
	}

	public static HashMap<String, Object> JsonToMapTree(JSONObject object) throws JSONException {
		HashMap<String, Object> map = new HashMap<>();
		if(object != JSONObject.NULL){
			map = _ToMap(object);
		}
		return map;
	}

	/**
	 * Recurses through the tree. For {"a":[1,{"b":2}]} it returns a map whose "a" entry is an
	 * ArrayList holding 1 and a HashMap {b=2}; other values, including JSONObject.NULL, are kept
	 * as they are.
	 */
	public static HashMap<String, Object> _ToMap(JSONObject object)	throws JSONException {
		HashMap<String, Object> map = new HashMap<>();

		Iterator<String> keysItr = object.keys();
		while(keysItr.hasNext()) {
			String key = keysItr.next();
			Object value = object.get(key);

			if(value instanceof JSONArray) {
				value = JsonToArray((JSONArray)value);
			}
			else if(value instanceof JSONObject) {
				value = _ToMap((JSONObject)value);
			}
			map.put(key, value);
		}
		return map;
	}

	public static ArrayList<Object> JsonToArray(JSONArray array) throws JSONException {
		ArrayList<Object> list = new ArrayList<Object>();
		for(int i = 0; i < array.length(); i++) {
			Object value = array.get(i);
			if(value instanceof JSONArray) {
				value = JsonToArray((JSONArray)value);
			}
			else if(value instanceof JSONObject) {
				value = _ToMap((JSONObject)value);
			}
			list.add(value);
		}
		return list;

	}

	/**
	 * Each element is cast to String, so a number or nested value throws ClassCastException, which
	 * the declared JSONException does not cover.
	 */
	public static ArrayList<String> JsonToArrayString(JSONArray array) throws JSONException {
		ArrayList<String> list = new ArrayList<>();
		for(int i = 0; i < array.length(); i++) {
			list.add((String)array.get(i));
		}
		return list;
	}

	/**
	 * These hooks do nothing here. SDKMgr calls each one on every registered adapter, so a
	 * subclass overrides only the events it handles.
	 */
	public void onNewIntent(Intent intent) {
	}

	public void onDestroy() {
	}

	public void onPause() {
	}

	public void onResume() {
	}

	public void onLowMemory() {
	}

	public void onTrimMemory(int level) {
	}

	public void onConfigurationChanged(Configuration newConfig) {
	}

	public void onStart() {
	}

	public void onStop() {
	}

	public void onRestart() {
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	public void onSaveInstanceState(Bundle outState) {
	}

	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
	}
}
