/*
 * Wraps android.util.Log so that debug messages print only after setDebuggable(true), while errors
 * always print.
 */
package com.weltenia.commons.log;

import android.util.Log;

/**
 * デバッグ時のみ出力するログ（エラーは常に出力）．
 */
public class WelteniaDLog {
	private static boolean sDebuggable = false;

	public static void setDebuggable(boolean debuggable) {
		sDebuggable = debuggable;
	}

	public static void d(String tag, String message) {
		if (sDebuggable) {
			// String.valueOf turns a null message into the text "null".
			Log.d(tag, String.valueOf(message));
		}
	}

	public static void e(String tag, String message) {
		Log.e(tag, String.valueOf(message));
	}
}
