/*
 * Sends a tracking event for a link tapped in page JavaScript, with the link name as label and a
 * value of 1.
 */
package jp.co.obraria.android.lib.social.sendToGA;

import android.webkit.JavascriptInterface;

import com.weltenia.commons.tracker.WelteniaTrackerWrapper;

import jp.co.obraria.android.lib.social.Consts;

public class JSBridgeSendToGA {
	 
	@JavascriptInterface 
	public void sendLinkInfo(String linkName) {
		WelteniaTrackerWrapper.sendEvent(
				"Web内リンク",
				Consts.GA_BUTTON_ACTION,
				linkName,
				1L);
	}
}
