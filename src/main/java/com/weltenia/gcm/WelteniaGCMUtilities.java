/*
 * Holds the push preference names shared by the agreement dialog and the settings screen,
 * process-wide push state flags and a user agent override. It also has helpers to read a push link
 * from an intent and to open the settings screen.
 */
package com.weltenia.gcm;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebSettings;

public class WelteniaGCMUtilities {
	/** プッシュ設定の保存先とその値のキー */
	public static final String PREFS_NAME = "lib_gcm";
	public static final String KEY_WILL_SEND_NOTIFICATION = "lib_gcm_willSendNotification";
	/** プッシュ通知のインテントがリンクを持つキー */
	public static final String EXTRA_LINK = "url";

	/**
	 * Mutable statics shared across the process. No method here changes them, and they keep their
	 * values until the process ends.
	 */
	public static boolean IS_CUSTOM_PUSH = false;
	public static boolean CUSTOM_PUSH_VIEWED = false;
	public static boolean START_BUTTON_PUSHED = false;
	public static boolean CLOSE_BUTTON_PUSHED = false;
	public static boolean PUSH_BAR_PUSHED = false;
	/**
	 * One shared Bundle instance, so every writer and reader sees the same object.
	 */
	public static Bundle NOTIFICATION_PARAM = new Bundle();

	private static String sUserAgent = null;

	/** WebViewのユーザーエージェント（未設定なら端末の既定） */
	public static String getUserAgent(Context context) {
		// Not cached: each call made without an override asks WebSettings again.
		if (sUserAgent == null) {
			return WebSettings.getDefaultUserAgent(context);
		}
		return sUserAgent;
	}

	public static void setUserAgent(String userAgent) {
		sUserAgent = userAgent;
	}

	/** プッシュ通知のインテントが持つリンク．なければ空文字． */
	public static String parseParametersString(Intent intent) {
		String link = intent == null ? null : intent.getStringExtra(EXTRA_LINK);
		// A missing intent and a missing extra both give "", never null.
		return link == null ? "" : link;
	}

	/** プッシュ設定画面を開く */
	public static void launchPerfActivity(Activity activity) {
		activity.startActivity(new Intent(activity, WelteniaGCMPrefActivity.class));
	}
}
