/*
 * Stand-in for the in-app billing library (Google Play billing). It answers unpaid: buyItem starts no
 * purchase and getSkuPrice knows no price. A purchase comes only through handleInAppResult with the
 * store's result data, which paidResultOfPendingPurchase makes, and a price only through putSkuPrice:
 * only a test's own call gives either.
 */
package jp.co.obraria.app.android.lib.iab.v3.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.RemoteException;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class IabUtilities {
	public static final String GA_CATOGORY = "CYIabLibrary";
	static final String TAG = "IabUtilities";

	private static IabUtilities sUtilities;

	private OnResultReturnedListener mListener;
	private Context mContext;
	private final Map<String, Map<String, String>> mSkuPrices = new HashMap<String, Map<String, String>>();
	private String mPendingSku;
	private String mPendingPayload;

	public interface OnResultReturnedListener {
		void OnSubscriptionReturned(ArrayList<String> skuList, ArrayList<String> orderIdList,
				ArrayList<String> sigList, ArrayList<String> dataList);

		void OnItemsReturned(Purchase purchase, String saveJPY);

		void OnNonConsumableItemsReturned(Purchase purchase, String saveJPY);
	}

	public static synchronized IabUtilities getUtilitiesObj() {
		if (sUtilities == null) {
			sUtilities = new IabUtilities();
		}
		return sUtilities;
	}

	public static void error(String message) {
		Log.e(TAG, message);
	}

	public void setResultReturnedListener(OnResultReturnedListener listener) {
		mListener = listener;
	}

	public void initiation(Activity activity) {
		mContext = activity.getApplicationContext();
		if (Consts.DEBUG) {
			Log.d(TAG, "initiation " + activity.getClass().getName());
		}
	}

	/** No store here: the purchase is not started and nothing is paid. */
	public void buyItem(Activity activity, String sku, String payload) {
		mPendingSku = sku;
		mPendingPayload = payload;
		Log.i(TAG, "buyItem " + sku + ": no store, nothing bought");
	}

	/** Passes a purchase that the store's result data holds to the listener. */
	public void handleInAppResult(int requestCode, int resultCode, Intent data) {
		if (resultCode != Activity.RESULT_OK || data == null || data.getStringExtra("INAPP_PURCHASE_DATA") == null) {
			return;
		}
		try {
			Purchase purchase = new Purchase(data.getStringExtra("INAPP_PURCHASE_DATA"), data.getStringExtra("INAPP_DATA_SIGNATURE"));
			if (!purchase.getDeveloperPayload().equals(mPendingPayload)) {
				error("handleInAppResult: not the payload of the pending purchase");
				return;
			}
			mPendingSku = null;
			mPendingPayload = null;
			if (mListener != null) {
				mListener.OnItemsReturned(purchase, "");
			}
		} catch (JSONException e) {
			error("handleInAppResult " + e);
		}
	}

	/** The store's result data for the purchase that buyItem asked for, as if it were paid; null if none. */
	public Intent paidResultOfPendingPurchase(String orderId) throws JSONException {
		if (mPendingSku == null) {
			return null;
		}
		JSONObject json = new JSONObject().put("orderId", orderId).put("productId", mPendingSku)
				.put("purchaseState", 0).put("developerPayload", mPendingPayload)
				.put("purchaseToken", UUID.randomUUID().toString());
		return new Intent().putExtra("INAPP_PURCHASE_DATA", json.toString()).putExtra("INAPP_DATA_SIGNATURE", "");
	}

	/** Sets the store's price of a sku. */
	public void putSkuPrice(String sku, String price, String currencyCode) {
		Map<String, String> info = new HashMap<String, String>();
		info.put("price", price);
		info.put("currency_code", currencyCode);
		mSkuPrices.put(sku, info);
	}

	public Map<String, String> getSkuPrice(String sku) throws RemoteException, JSONException {
		if (!mSkuPrices.containsKey(sku)) {
			throw new JSONException("no price for " + sku);
		}
		return new HashMap<String, String>(mSkuPrices.get(sku));
	}

	/** Keeps the order id for recovery. */
	public void updateSharedPref(String orderId) {
		mContext.getSharedPreferences(jp.co.obraria.android.lib.social.Consts.SP_FILE_NAME, Context.MODE_PRIVATE)
				.edit().putString("order_id", orderId).commit();
	}
}
