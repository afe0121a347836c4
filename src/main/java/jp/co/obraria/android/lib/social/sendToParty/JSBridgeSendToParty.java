/*
 * Holds the context given at construction and exposes no methods to the page.
 */
package jp.co.obraria.android.lib.social.sendToParty;

import android.content.Context;

/**
 * Webページに登録されるブリッジ（android_party）．
 */
public class JSBridgeSendToParty {
	private final Context mContext;

	public JSBridgeSendToParty(Context context) {
		mContext = context;
	}
}
