/*
 * Bridges script-side requests to a platform SDK and to the Google Play Billing library, and
 * returns each outcome asynchronously. Each public method reads its arguments from a JSONObject,
 * starts the matching SDKApp call or billing query, and returns null at once. The outcome arrives
 * later as a JSONObject passed to CallLua under a name ending in "Result", usually with "ret" set
 * to "onSuccess" or "onFail". InitSDK must run first: it sets up the activity through SDKBase and
 * builds the billing client. The client's connection state is kept in mIsServiceConnected and is
 * restored lazily before each product query.
 */
package com.beltavo.sdk.SDKMgr;

import android.app.Activity;
import android.content.Intent;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.meltafen.EnumDT;
import com.meltafen.GMInterface;
import com.meltafen.SDKApp;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SDKOKGameAndroid extends SDKBase
{
	/**
	 * Null until InitSDK runs; while it is null, product queries are skipped entirely.
	 */
	private BillingClient billingClient;

	/**
	 * Only the connection listener in ConnectionService writes this, and CheckConnect reads it; it
	 * stays false until setup reports OK.
	 */
	private boolean mIsServiceConnected;

	@Override
	public void InitSDK(String sdk_name, JSONObject sdk_config, Activity activity) throws Exception
	{
		super.InitSDK(sdk_name, sdk_config, activity);

		// The purchases listener does nothing, so this client is used only for product lookups.
		// The connection then starts asynchronously, so the flag may still be false when the first
		// query arrives.
		billingClient = BillingClient.newBuilder(activity).setListener((billingResult, purchases) -> {}).enablePendingPurchases().build();

		ConnectionService();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		SDKApp.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		SDKApp.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	public JSONObject Login(JSONObject info) throws Exception
	{
		// The result comes only through the callback, as "LoginResult" carrying userId, userSign
		// and userType; the returned null carries nothing.
		SDKApp.Login(activity, new GMInterface.LoginCallback()
		{
			@Override
			public void onSuccess(String userId, String userSign, EnumDT.ENUserType userType)
			{
				try
				{
					JSONObject ret = new JSONObject();
					ret.put("ret", "onSuccess");
					ret.put("userId", userId);
					ret.put("userSign", userSign);
					// A null userType throws here and is caught below, so no LoginResult is sent
					// in that case.
					ret.put("userType", userType.toString());

					CallLua("LoginResult", ret);
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
			}
		});

		return null;
	}

	public JSONObject Pay(JSONObject info) throws Exception
	{
		// optString returns an empty string for any missing key, so absent fields reach
		// SDKApp.Payment as "" rather than null or an error.
		String id = info.optString("productId");
		String gameOrder = info.optString("gameOrder");
		String serverID = info.optString("serverId");
		String roleID = info.optString("roleId");
		String roleName = info.optString("roleName");
		String roleLevel = info.optString("roleLevel");
		String payExt = info.optString("payExt");
		String vipLv = info.optString("vipLv");
		String exp = info.optString("exp");
		String stage = info.optString("stage");

		// In this call vipLv, exp and stage follow the callback rather than the other role fields.
		SDKApp.Payment(activity, gameOrder, id, serverID, roleID, roleName, roleLevel, payExt, new GMInterface.PayCallback()
		{
			@Override
			public void onSuccess(String order)
			{
				try
				{
					JSONObject ret = new JSONObject();
					ret.put("ret", "onSuccess");
					// orderSN is the order string reported by SDKApp, not the gameOrder that was
					// passed in.
					ret.put("orderSN", order);

					CallLua("PayResult", ret);
				}
				catch (JSONException ex)
				{
					ex.printStackTrace();
				}
			}
			@Override
			public void onError(String msg)
			{
				try
				{
					JSONObject ret = new JSONObject();
					ret.put("ret", "onFail");
					ret.put("msg", msg);

					CallLua("PayResult", ret);
				}
				catch (JSONException ex)
				{
					ex.printStackTrace();
				}
			}
		}, vipLv, exp, stage);

		return null;
	}

	public JSONObject FetchProductInformation(JSONObject info) throws Exception
	{
		// getJSONArray throws when "id_list" is missing or is not an array, and that exception
		// leaves this method before any query starts.
		JSONArray array = info.getJSONArray("id_list");
		ArrayList<String> ids = JsonToArrayString(array);

		// If there is no billing client the query is skipped and no FetchProductInformationResult
		// is sent.
		QuerySkuDetailsAsync(ids, BillingClient.SkuType.INAPP, (billingResult, skuDetailsList) -> {
			if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
			{
				try
				{
					JSONObject ret = new JSONObject();
					ret.put("ret", "onSuccess");

					JSONArray items = new JSONArray();
					for (SkuDetails skuDetails : skuDetailsList)
					{
						// Each product's original JSON is parsed back into an object, so
						// "products" holds nested objects rather than strings; for example, two
						// ids found give a two-element array.
						items.put(new JSONObject(skuDetails.getOriginalJson()));
					}
					ret.put("products", items);

					CallLua("FetchProductInformationResult", ret);
				}
				catch (JSONException ex)
				{
					ex.printStackTrace();
				}
			}
			else
			{
				try
				{
					JSONObject ret = new JSONObject();
					ret.put("ret", "onFail");
					// This is the billing response code, so the script can tell failures apart,
					// such as SERVICE_DISCONNECTED when the query ran before setup finished.
					ret.put("code", billingResult.getResponseCode());
					ret.put("msg", billingResult.getDebugMessage());

					CallLua("FetchProductInformationResult", ret);
				}
				catch (JSONException ex)
				{
					ex.printStackTrace();
				}
			}
		});

		return null;
	}

	public JSONObject OnSelectRole(JSONObject info) throws Exception
	{
		// Takes the same role fields as Pay but no order data; missing keys become "".
		String serverID = info.optString("serverId");
		String roleID = info.optString("roleId");
		String roleName = info.optString("roleName");
		String roleLevel = info.optString("roleLevel");
		String vipLv = info.optString("vipLv");
		String exp = info.optString("exp");
		String stage = info.optString("stage");

		SDKApp.InGame(serverID, roleID, roleName, roleLevel, vipLv, exp, stage);

		return null;
	}

	public JSONObject OnRoleLevelUp(JSONObject info) throws Exception
	{
		String serverID = info.optString("serverId");
		String roleID = info.optString("roleId");
		String roleName = info.optString("roleName");
		String roleLevel = info.optString("roleLevel");
		String vipLv = info.optString("vipLv");
		String exp = info.optString("exp");
		String stage = info.optString("stage");

		// Same payload as OnSelectRole, sent to a different SDKApp entry.
		SDKApp.UpdateRoleData(serverID, roleID, roleName, roleLevel, vipLv, exp, stage);

		return null;
	}

	public JSONObject TaskInShareView(JSONObject info) throws Exception
	{
		SDKApp.taskInShareView(activity, new GMInterface.OnShareListener()
		{
			@Override
			public void run(boolean isFinish)
			{
				try
				{
					JSONObject ret = new JSONObject();
					// Unlike the other results this one has no "ret" field; the boolean alone
					// tells whether the share finished.
					ret.put("is_success", isFinish);

					CallLua("TaskInShareViewResult", ret);
				}
				catch (JSONException ex)
				{
					ex.printStackTrace();
				}
			}
		});

		return null;
	}

	public JSONObject OpenStoreReview(JSONObject info) throws Exception
	{
		// The obj argument on success is ignored, and both outcomes report the code.
		SDKApp.openStoreReview(activity, new GMInterface.onResult()
		{
			@Override
			public void onSuccess(int code, Object obj)
			{
				try
				{
					JSONObject ret = new JSONObject();
					ret.put("ret", "onSuccess");
					ret.put("code", code);

					CallLua("OpenStoreReviewResult", ret);
				}
				catch (JSONException ex)
				{
					ex.printStackTrace();
				}
			}
			@Override
			public void onError(int code, String msg)
			{
				try
				{
					JSONObject ret = new JSONObject();
					ret.put("ret", "onFail");
					ret.put("code", code);
					ret.put("msg", msg);

					CallLua("OpenStoreReviewResult", ret);
				}
				catch (JSONException ex)
				{
					ex.printStackTrace();
				}
			}
		});

		return null;
	}

	public JSONObject OpenFBGroup(JSONObject info) throws Exception
	{
		// Replies in the same shape as OpenStoreReview, but no activity is passed.
		SDKApp.openFBGroup(new GMInterface.onResult()
		{
			@Override
			public void onSuccess(int code, Object obj)
			{
				try
				{
					JSONObject ret = new JSONObject();
					ret.put("ret", "onSuccess");
					ret.put("code", code);

					CallLua("OpenFBGroupResult", ret);
				}
				catch (JSONException ex)
				{
					ex.printStackTrace();
				}
			}
			@Override
			public void onError(int code, String msg)
			{
				try
				{
					JSONObject ret = new JSONObject();
					ret.put("ret", "onFail");
					ret.put("code", code);
					ret.put("msg", msg);

					CallLua("OpenFBGroupResult", ret);
				}
				catch (JSONException ex)
				{
					ex.printStackTrace();
				}
			}
		});

		return null;
	}

	private void ConnectionService()
	{
		if (billingClient == null) return;

		billingClient.startConnection(new BillingClientStateListener()
		{
			@Override
			public void onBillingSetupFinished(BillingResult billingResult)
			{
				// Any non-OK setup result leaves the flag false, so the next CheckConnect tries
				// again.
				if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
				{
					mIsServiceConnected = true;
				}
				else
				{
					mIsServiceConnected = false;
				}
			}

			@Override
			public void onBillingServiceDisconnected()
			{
				// Nothing reconnects here; the next product query reconnects through CheckConnect.
				mIsServiceConnected = false;
			}
		});
	}

	private void QuerySkuDetailsAsync(ArrayList<String> skuList, String skuType, SkuDetailsResponseListener listener)
	{
		if (!CheckConnect()) return;

		SkuDetailsParams params = SkuDetailsParams.newBuilder().setType(skuType).setSkusList(skuList).build();

		billingClient.querySkuDetailsAsync(params, listener);
	}

	private boolean CheckConnect()
	{
		// Returns false only when there is no client. When the client is not connected it starts a
		// new connection but still returns true, so the query is sent at once without waiting for
		// setup to finish.
		if (billingClient == null) return false;

		if (!mIsServiceConnected)
		{
			ConnectionService();
		}

		return true;
	}
}
