/*
 * Reports the first call after install by storing a flag in private preferences. The first call
 * sets the flag and returns true, and every later call returns false.
 */
package com.weltenia.commons.misc;

import android.content.Context;
import android.content.SharedPreferences;

public class WelteniaRunCheck {
	private static final String PREFS_NAME = "weltenia_run_check";
	private static final String KEY_HAS_RUN = "has_run";

	/** インストール後の最初の呼び出しだけtrue */
	public static synchronized boolean isFirstRun(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs.getBoolean(KEY_HAS_RUN, false)) {
			return false;
		}
		// The method is synchronized and commit is synchronous, so two callers racing each other
		// cannot both get true.
		prefs.edit().putBoolean(KEY_HAS_RUN, true).commit();
		return true;
	}
}
