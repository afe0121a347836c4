/*
 * Stand-in for the analytics service (the tracker of the weltenia library). Each hit is written to the
 * log under the tag "WelteniaTracker"; nothing is sent.
 */
package com.weltenia.commons.tracker;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.util.Log;

public class WelteniaTrackerWrapper {
	public static final String TAG = "WelteniaTracker";

	public static void init(Context context) {
		Log.i(TAG, "init " + context.getPackageName());
	}

	public static void setCampaign(Uri uri) {
		Log.i(TAG, "campaign " + uri);
	}

	public static void sendEvent(String category, String action, String label, Long value) {
		Log.i(TAG, "event " + category + " / " + action + " / " + label + " / " + value);
	}

	public static void sendTransaction(String transactionId, Double revenue, String affiliation, long tax,
			long shipping, String sku, String productName, long quantity, String category, String currencyCode) {
		Log.i(TAG, "transaction " + transactionId + " " + revenue + " " + currencyCode + " " + affiliation + " tax " + tax
				+ " shipping " + shipping + " " + sku + " " + productName + " x" + quantity + " " + category);
	}

	public static void sendView(String screenName) {
		Log.i(TAG, "view " + screenName);
	}

	public static void autoActivityStart(Activity activity) {
		Log.i(TAG, "start " + activity.getClass().getName());
	}

	public static void autoActivityStop(Activity activity) {
		Log.i(TAG, "stop " + activity.getClass().getName());
	}
}
