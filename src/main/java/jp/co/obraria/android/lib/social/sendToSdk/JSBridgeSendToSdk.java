/*
 * Holds the context given at construction and exposes no methods to the page.
 */
package jp.co.obraria.android.lib.social.sendToSdk;

import android.content.Context;

/**
 * Webページに登録されるブリッジ（android_sdk）．
 */
public class JSBridgeSendToSdk {
	private final Context mContext;

	public JSBridgeSendToSdk(Context context) {
		mContext = context;
	}
}
