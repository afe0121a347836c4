/*
 * Stand-in for the in-app billing library's purchase (Google Play billing): parsed from the purchase JSON.
 */
package jp.co.obraria.app.android.lib.iab.v3.util;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
	private final String mOrderId;
	private final String mSku;
	private final int mPurchaseState;
	private final String mDeveloperPayload;
	private final String mToken;
	private final String mOriginalJson;
	private final String mSignature;

	public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
		JSONObject json = new JSONObject(jsonPurchaseInfo);
		mOrderId = json.optString("orderId", null);
		mSku = json.optString("productId");
		mPurchaseState = json.optInt("purchaseState");
		mDeveloperPayload = json.optString("developerPayload");
		mToken = json.optString("purchaseToken");
		mOriginalJson = jsonPurchaseInfo;
		mSignature = signature;
	}

	public String getOrderId() {
		return mOrderId;
	}

	public String getSku() {
		return mSku;
	}

	public int getPurchaseState() {
		return mPurchaseState;
	}

	public String getDeveloperPayload() {
		return mDeveloperPayload;
	}

	public String getToken() {
		return mToken;
	}

	public String getOriginalJson() {
		return mOriginalJson;
	}

	public String getSignature() {
		return mSignature;
	}

	@Override
	public String toString() {
		return "Purchase:" + mOriginalJson;
	}
}
