/*
 * Stand-in for the crash report service (SmartBeat). It logs what it is told under the tag "SmartBeat";
 * nothing is sent.
 */
package com.smrtbeat;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.util.Log;

public class SmartBeat {
	public static final String TAG = "SmartBeat";

	/**
	 * The API key goes unused and no session starts, unlike SmartBeat, which opens one with it.
	 */
	public static void initAndStartSession(Application application, String apiKey) {
		Log.i(TAG, "session " + application.getPackageName());
	}

	public static void enableAutoScreenCapture() {
		Log.i(TAG, "screen capture on");
	}

	public static void enableLogCat() {
		Log.i(TAG, "logcat on");
	}

	public static void setUserId(String userId) {
		Log.i(TAG, "user " + userId);
	}

	public static void notifyOnPause(Activity activity) {
		Log.i(TAG, "pause " + activity.getClass().getName());
	}

	public static void notifyOnResume(Activity activity) {
		Log.i(TAG, "resume " + activity.getClass().getName());
	}

	public static void logHandledException(Context context, Exception exception) {
		Log.i(TAG, "handled " + exception);
	}
}
