/*
 * Exposes sendNotification to page JavaScript. It turns an optional flat JSON object into a string
 * map, then passes the code and the map to the shared MessageSender on the UI thread. The context
 * must be an Activity, since it is cast to one to post the call.
 */
package jp.co.obraria.android.lib.social.notification;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import java.util.HashMap;
import java.util.Iterator;

import jp.co.obraria.android.lib.social.Consts;
import jp.co.obraria.android.lib.social.MessageSender;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Webページからアプリ本体へ通知を渡すブリッジ（android_notification）．
 */
public class JsBridgeNotification {
	private final Context mContext;
	private final MessageSender mMessageSender;

	public JsBridgeNotification(Context context, MessageSender messageSender) {
		mContext = context;
		mMessageSender = messageSender;
	}

	/**
	 * @param code 通知コード
	 * @param jsonParams パラメータのJSONオブジェクト文字列（なければnullか空）
	 */
	@JavascriptInterface
	public void sendNotification(final int code, String jsonParams) {
		HashMap<String, String> params = null;
		// Null or empty text means no params, so handlers receive null rather than an empty map.
		if (!TextUtils.isEmpty(jsonParams)) {
			params = new HashMap<String, String>();
			try {
				JSONObject json = new JSONObject(jsonParams);
				Iterator<String> keys = json.keys();
				while (keys.hasNext()) {
					String key = keys.next();
					// getString converts numbers and booleans to text, so {"stage":3} gives
					// stage=3.
					params.put(key, json.getString(key));
				}
			} catch (JSONException e) {
				// Malformed JSON such as "{stage" is recorded and dropped, and no handler is told.
				Consts.saveException(e);
				return;
			}
		}
		final HashMap<String, String> notifyParams = params;
		((Activity) mContext).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Handlers run here on the UI thread, not on the thread that called
				// sendNotification.
				mMessageSender.notifyHandlers(mContext, code, notifyParams);
			}
		});
	}
}
