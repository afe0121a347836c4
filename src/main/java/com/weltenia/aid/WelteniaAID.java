/*
 * Gives a random UUID string that is made on the first call and kept in private preferences. Later
 * calls return the same value until the app's data is cleared.
 */
package com.weltenia.aid;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * インストールごとに一度だけ作られ，保存される端末ID．
 */
public class WelteniaAID {
	private static final String PREFS_NAME = "weltenia_aid";
	private static final String KEY_AID = "aid";

	/**
	 * Synchronized so that two threads making the first call cannot each create and store a
	 * different UUID.
	 */
	public static synchronized String getWelteniaAID(Context context) throws Exception {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		String aid = prefs.getString(KEY_AID, null);
		if (aid == null) {
			aid = UUID.randomUUID().toString();
			// commit writes synchronously, so the value is stored before it is returned.
			prefs.edit().putString(KEY_AID, aid).commit();
		}
		return aid;
	}
}
