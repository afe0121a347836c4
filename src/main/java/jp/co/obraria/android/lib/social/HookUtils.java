/*
 * Turns a URL into a device action, choosing the action by its "func" query parameter. getParams
 * decodes the query into a key-to-value map, and hookApplication reads that map to pick a branch:
 * pass a purchase request to the activity's handler, open a mail composer or a browser, copy text,
 * open the push settings screen, send the app log, open a messaging app, or notify registered
 * handlers. Most branches record a tracker event first. checkImplicitIntent makes sure some
 * installed activity can handle an intent before the messaging branch starts it.
 */
package jp.co.obraria.android.lib.social;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Message;
import android.text.ClipboardManager;
import android.widget.Toast;

import com.weltenia.commons.log.WelteniaApplicationLogManager;
import com.weltenia.commons.log.WelteniaDLog;
import com.weltenia.commons.misc.WelteniaPackageUtil;
import com.weltenia.commons.tracker.WelteniaTrackerWrapper;
import com.weltenia.gcm.WelteniaGCMUtilities;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

public class HookUtils {

	/**
	 * Does nothing when "func" is missing or matches no branch; the match ignores case, so "Mail"
	 * and "MAIL" both pick the mail branch.
	 */
	static void hookApplication(Activity activity, String strUrl) {
		WelteniaDLog.d(Consts.TAG, Utilities.appendStrings("HookUtils#hookApplication() url = ", strUrl));

		HashMap<String, String> parameters = getParams(strUrl);
		if (parameters.containsKey("func")) {

			final String func = parameters.get("func");
			// The tracker is set up here, before any branch sends an event, so every branch below
			// can call sendEvent.
			WelteniaTrackerWrapper.init(activity);

			if (func.equalsIgnoreCase("point")) {

				WelteniaTrackerWrapper.sendEvent(Consts.GA_WEBVIEW_BUTTON_CATEGORY, Consts.GA_BUTTON_ACTION, parameters.get("inapp"), 1L);
				WelteniaApplicationLogManager.addLog(activity, Consts.TAG_IAB, strUrl);
				// The whole parameter map goes to the activity's handler as the message object;
				// the cast below throws ClassCastException unless the caller is a MainActivity.
				Message msg = new Message();
				msg.obj = parameters;
				((MainActivity)activity).handler.sendMessage(msg);
			} else if (func.equalsIgnoreCase("mail")) {

				WelteniaTrackerWrapper.sendEvent(Consts.GA_WEBVIEW_BUTTON_CATEGORY, Consts.GA_BUTTON_ACTION, Consts.GA_MAIL_LABEL, 1L);
				Intent mailIntent = new Intent(Intent.ACTION_SEND);
				mailIntent.setType("text/plain");
				mailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				// EXTRA_EMAIL, EXTRA_CC and EXTRA_BCC expect String arrays, so each address is
				// wrapped in a one-element array. getParams drops empty values, so "to=" is
				// treated the same as having no "to" at all.
				if (parameters.containsKey("to")) {
					mailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {parameters.get("to")});
				}

				if (parameters.containsKey("cc")) {
					mailIntent.putExtra(Intent.EXTRA_CC, new String[] {parameters.get("cc")});
				}

				if (parameters.containsKey("bcc")) {
					mailIntent.putExtra(Intent.EXTRA_BCC, new String[] {parameters.get("bcc")});
				}

				if (parameters.containsKey("subject")) {
					mailIntent.putExtra(Intent.EXTRA_SUBJECT, parameters.get("subject"));
				}

				if (parameters.containsKey("body")) {
					mailIntent.putExtra(Intent.EXTRA_TEXT, parameters.get("body"));
				}
				// With no mail app installed, the exception is saved and the user sees nothing.
				try {
					activity.startActivity(mailIntent);
				} catch (ActivityNotFoundException e) {
					Consts.saveException(e);
				}
			} else if (func.equalsIgnoreCase("browser")) {

				WelteniaTrackerWrapper.sendEvent(Consts.GA_WEBVIEW_BUTTON_CATEGORY, Consts.GA_BUTTON_ACTION, Consts.GA_BROWSER_LABEL, 1L);
				if (parameters.containsKey("url")) {
					// Unlike the mail branch, this call has no ActivityNotFoundException handler.
					activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(parameters.get("url"))));
				}
			} else if (func.equalsIgnoreCase("copy")) {

				WelteniaTrackerWrapper.sendEvent(Consts.GA_WEBVIEW_BUTTON_CATEGORY, Consts.GA_BUTTON_ACTION, Consts.GA_COPY_LABEL, 1L);
				if (parameters.containsKey("text")) {
					ClipboardManager clipBoardManager = (ClipboardManager)activity.getSystemService(Context.CLIPBOARD_SERVICE);
					clipBoardManager.setText(parameters.get("text"));
					// The toast's format string is filled with the copied text itself.
					Toast.makeText(activity, activity.getString(R.string.lib_social_copied_to_clipboard, parameters.get("text")), Toast.LENGTH_SHORT).show();
				}
			} else if (func.equalsIgnoreCase("push")) {

				WelteniaTrackerWrapper.sendEvent(Consts.GA_WEBVIEW_BUTTON_CATEGORY, Consts.GA_BUTTON_ACTION, Consts.GA_PUSH_LABEL, 1L);
				WelteniaGCMUtilities.launchPerfActivity(activity);
			} else if (func.equalsIgnoreCase("getlogs")) {

				Utilities.sendAppLog(activity);
			} else if (func.equalsIgnoreCase("asyncInapp")) {

				Message msg = new Message();
				msg.obj = "asyncInapp";
			} else if (func.equalsIgnoreCase("line")) {

				if (WelteniaPackageUtil.isInstalled(activity, Consts.LINE_PACKAGE_NAME)) {

					Intent i = new Intent();
					i.setAction(Intent.ACTION_VIEW);
					try {
						// The text is URL-encoded as UTF-8, so "a b" becomes "a+b", and a missing
						// "text" gives an empty message. If encoding throws, the intent keeps no
						// data.
						i.setData(Uri.parse(Utilities.appendStrings("line://msg/text/", URLEncoder.encode(parameters.containsKey("text") ? parameters.get("text") : "", "utf8"))));
					} catch (UnsupportedEncodingException e) {
						Consts.saveException(e);
					}

					// A package that is installed may still not resolve this intent, so it is
					// checked before startActivity, which avoids ActivityNotFoundException.
					if (checkImplicitIntent(activity, i)) {
						activity.startActivity(i);
					} else {
						Toast.makeText(activity, activity.getString(R.string.lib_social_line_Unusable_message), Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(activity, activity.getString(R.string.lib_social_line_not_installed_message), Toast.LENGTH_SHORT).show();
				}
			} else if (func.equalsIgnoreCase("tapjoy")) {

				Consts.mMessageSender.notifyHandlers(activity, 4, parameters);
			}
		}

	}

	/**
	 * URLEncodedUtils decodes the query. Each pair is then rebuilt as "name=value" and split at
	 * the first '=' only, so "a=b=c" gives key "a" and value "b=c". Pairs with no value or an
	 * empty value are dropped. A repeated key keeps its last value. A malformed URL makes
	 * URI.create throw IllegalArgumentException, which is not caught.
	 */
	private static HashMap<String, String> getParams(String strUrl) {

		List<NameValuePair> objList = URLEncodedUtils.parse(URI.create(strUrl), "UTF-8");
		HashMap<String, String> objMap = new HashMap<String, String>();

		for (int i = 0; i < objList.size(); i++) {

			String[] sParam = objList.get(i).toString().split("=", 2);
			WelteniaDLog.d(Consts.TAG, Utilities.appendStrings("HookUtils#getParams() parameter = ", objList.get(i).toString()));
			if (sParam.length == 2 && sParam[1].length() > 0) {

				objMap.put(sParam[0], sParam[1]);
				WelteniaDLog.d(Consts.TAG, Utilities.appendStrings("HookUtils#getParams() parameter = ", objList.get(i).toString()));
			}
		}

		return objMap;
	}

	/**
	 * Returns true when at least one activity resolves the intent; flags 0 apply no match
	 * filtering.
	 */
	public static boolean checkImplicitIntent(Context context, Intent objIntent){
		boolean bRet = false;
		List<ResolveInfo> objList = context.getPackageManager().queryIntentActivities(objIntent, 0);
		if(objList.size()>0){
			bRet = true;
		}
		return bRet;
	}

}
