/*
 * Stateless helpers around packages and intents: checking whether a package is installed, opening
 * a URL, opening a store page with a web fallback, and reporting a launch referrer to the tracker.
 * Each method works only from its arguments.
 */
package com.weltenia.commons.misc;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;

import com.weltenia.commons.tracker.WelteniaTrackerWrapper;

public class WelteniaPackageUtil {

	/** パッケージがインストールされているか */
	public static boolean isInstalled(Context context, String packageName) {
		try {
			// Flags 0 ask for the minimal package info, because only whether the package exists
			// matters.
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/** URLを開く */
	public static void launchActivity(Activity activity, String url) {
		activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	/** ストアでパッケージのページを開く．ストアアプリが応答しなければurlを開く． */
	public static void goMarket(Context context, String packageName, String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
		if (context.getPackageManager().queryIntentActivities(intent, 0).isEmpty()) {
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		}
		// Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK.
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}

	/** 起動インテントのURIにreferrerがあればトラッカーに送る */
	public static void trackIfFromCYReferer(Intent intent) {
		Uri data = intent == null ? null : intent.getData();
		String referrer = data == null || data.isOpaque() ? null : data.getQueryParameter("referrer");
		if (!TextUtils.isEmpty(referrer)) {
			// Sends one event with value 1 per launch that carries a referrer.
			WelteniaTrackerWrapper.sendEvent("referrer", "launch", referrer, 1L);
		}
	}
}
