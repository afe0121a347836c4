/*
 * Stand-in for the in-app billing library's settings (Google Play billing).
 */
package jp.co.obraria.app.android.lib.iab.v3.util;

public class Consts {
	static boolean DEBUG = false;

	public static void setDebugMode(boolean debug) {
		DEBUG = debug;
	}
}
