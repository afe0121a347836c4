/*
 * Lets page JavaScript trigger MainActivity's AppDriver notification, moving the call onto the UI
 * thread.
 */
package jp.co.obraria.android.lib.social.sendToAppDriver;

import android.content.Context;
import android.webkit.JavascriptInterface;

import jp.co.obraria.android.lib.social.MainActivity;

/**
 * AppDriverの成果をアプリ本体へ通知するブリッジ（android_appdrive）．
 */
public class JSBridgeSendToAppDriver {
	private final MainActivity mActivity;

	public JSBridgeSendToAppDriver(Context context) {
		// The context must be a MainActivity, or this cast throws ClassCastException.
		mActivity = (MainActivity) context;
	}

	@JavascriptInterface
	public void sendToAppDriver() {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mActivity.notifyAppDriverHandler();
			}
		});
	}
}
