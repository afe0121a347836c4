/*
 * Stand-in for the push service (GrowthPush). It logs what it is told under the tag "GrowthPush";
 * nothing is registered or sent.
 */
package com.growthpush;

import android.content.Context;
import android.util.Log;

import com.growthpush.model.Environment;

public class GrowthPush {
	public static final String TAG = "GrowthPush";
	private static final GrowthPush INSTANCE = new GrowthPush();

	public static GrowthPush getInstance() {
		return INSTANCE;
	}

	/**
	 * The context and secret go unused here, unlike GrowthPush, which needs them to set up its
	 * client.
	 */
	public GrowthPush initialize(Context context, int applicationId, String secret, Environment environment, boolean debug) {
		Log.i(TAG, "initialize " + applicationId + " " + environment + " debug=" + debug);
		return this;
	}

	public void register(String senderId) {
		Log.i(TAG, "register " + senderId);
	}

	public void trackEvent(String name) {
		Log.i(TAG, "event " + name);
	}

	public void setDeviceTags() {
		Log.i(TAG, "device tags");
	}

	public void setTag(String name, String value) {
		Log.i(TAG, "tag " + name + "=" + value);
	}
}
