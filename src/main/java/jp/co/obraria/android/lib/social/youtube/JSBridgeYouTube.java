/*
 * Holds the context and WebView given at construction and exposes no methods to the page.
 */
package jp.co.obraria.android.lib.social.youtube;

import android.content.Context;
import android.webkit.WebView;

/**
 * Webページに登録されるブリッジ（android_youtube）．
 */
public class JSBridgeYouTube {
	private final Context mContext;
	private final WebView mWebView;

	public JSBridgeYouTube(Context context, WebView webView) {
		mContext = context;
		mWebView = webView;
	}
}
