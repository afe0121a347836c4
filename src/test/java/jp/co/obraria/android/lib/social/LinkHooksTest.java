/*
 * Feeds URLs to the main screen's CyWebViewClient as page links would, and checks what each one
 * starts, shows, copies, loads or reports. Every test opens a new MainActivity and adds a handler
 * to Consts.mMessageSender that records each message as its code and parameters in notified. hook
 * returns shouldOverrideUrlLoading's answer, true when the client takes the link over, and started
 * pops the next activity the screen launched. Extra headers and the URL patterns are global
 * settings in Consts, so the @After clears them for the next test.
 */
package jp.co.obraria.android.lib.social;

import static jp.co.obraria.android.lib.social.MainScreenServerTest.client;
import static jp.co.obraria.android.lib.social.MainScreenServerTest.main;
import static jp.co.obraria.android.lib.social.MainScreenServerTest.webView;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.webkit.WebView;

import com.weltenia.aid.WelteniaAID;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.obraria.android.lib.social.sound.JSBridge;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** The links of the page that CyWebViewClient and HookUtils take over, and what follows each page. */
@RunWith(RobolectricTestRunner.class)
public class LinkHooksTest {
	private MainActivity activity;
	private WebView web;
	private final List<String> notified = new ArrayList<String>();

	@Before
	public void openMainScreen() {
		activity = main(new Intent());
		web = webView(activity);
		// Each message is stored as code, a space, then the params map's string form, for example
		// 0 null, so tests can match it as text.
		Consts.mMessageSender.addHandler((context, code, params) -> notified.add(code + " " + params));
	}

	@After
	public void resetSettings() {
		Consts.setExtraHeaders(null);
		Consts.urlPatternToSendList.clear();
	}

	private boolean hook(String url) {
		return client(activity).shouldOverrideUrlLoading(web, url);
	}

	private Intent started() {
		return shadowOf(activity).getNextStartedActivity();
	}

	private static String tracked() {
		// Tracking is written to the log under this tag, so the tests read it back from ShadowLog.
		return ShadowLog.getLogsForTag("WelteniaTracker").toString();
	}

	@Test
	public void trackLinkTellsHandlersTheTutorialEnded() {
		// The track link is taken over and sends code 0 with no parameters.
		assertTrue(hook("track://"));
		assertTrue(notified.contains("0 null"));
	}

	@Test
	public void mailtoMarketMailAndBrowserLinksOpenTheirApps() {
		hook("mailto:support@example.com");
		assertEquals(Uri.parse("mailto:support@example.com"), started().getData());
		hook("market://details?id=com.example.game");
		assertEquals(Uri.parse("market://details?id=com.example.game"), started().getData());

		// func=mail turns its to, subject and body parameters into an ACTION_SEND intent with the
		// matching email extras.
		hook("application://app?func=mail&to=support@example.com&subject=Help&body=Hello");
		Intent mail = started();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertArrayEquals(new String[] { "support@example.com" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("Help", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Hello", mail.getStringExtra(Intent.EXTRA_TEXT));

		hook("application://app?func=browser&url=https://example.com/news");
		assertEquals(Uri.parse("https://example.com/news"), started().getData());

		// no mail app on the device: the page goes on
		shadowOf(activity.getApplication()).checkActivities(true);
		assertTrue(hook("mailto:support@example.com"));
		assertTrue(hook("application://app?func=mail&to=support@example.com"));
	}

	@Test
	public void copyLinkCopiesTheTextAndSaysSo() {
		hook("application://app?func=copy&text=FRIEND42");
		// The copy text goes onto the clipboard, and a toast repeats it.
		assertEquals("FRIEND42", ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
		assertEquals("Copied to the clipboard: FRIEND42", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void lineLinkSaysWhenLineIsMissingOrUnusableElseOpensIt() {
		// There are three outcomes: the package is not installed; it is installed but nothing
		// resolves its view intent; or it resolves and is opened. A link with no text also gets
		// the unusable message.
		hook("application://app?func=line&text=Join%20me");
		assertEquals("LINE is not installed.", ShadowToast.getTextOfLatestToast());

		PackageInfo line = new PackageInfo();
		line.packageName = Consts.LINE_PACKAGE_NAME;
		shadowOf(activity.getPackageManager()).installPackage(line);
		hook("application://app?func=line&text=Join%20me");
		assertEquals("LINE cannot be used on this device.", ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		hook("application://app?func=line");
		assertEquals("LINE cannot be used on this device.", ShadowToast.getTextOfLatestToast());

		// The text is sent as Join+me in a msg/text path. Registering a resolve info for exactly
		// this intent is what lets the hook start it.
		Intent send = new Intent(Intent.ACTION_VIEW, Uri.parse("line://msg/text/Join+me"));
		ResolveInfo app = new ResolveInfo();
		app.activityInfo = new ActivityInfo();
		app.activityInfo.packageName = Consts.LINE_PACKAGE_NAME;
		app.activityInfo.name = "LineActivity";
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(send, app);
		hook("application://app?func=line&text=Join%20me");
		assertEquals(send.getData(), started().getData());
	}

	@Test
	public void tapjoyLinkPassesItsParametersToHandlers() {
		hook("application://app?func=tapjoy&currency=gold");
		// Code 4 carries every link parameter, func included, as a map; passing notified as the
		// assert message shows what arrived if the check fails.
		assertTrue(notified.toString(), notified.stream().anyMatch(n -> n.startsWith("4 {") && n.contains("currency=gold") && n.contains("func=tapjoy")));
	}

	@Test
	public void linkWhoseUrlPartBreaksParsingIsEncodedAndLoaded() throws Exception {
		// The space in the target breaks parsing of the raw url parameter, so the client takes the
		// link over and loads it again with that part URL-encoded.
		String target = "https://example.com/a?b=c d";
		assertTrue(hook("https://localhost:8443/sp/jump.php?url=" + target));
		assertEquals("https://localhost:8443/sp/jump.php?url=" + URLEncoder.encode(target, "utf-8"), shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void extraHeadersGoWithEachLoadAndLogoutClearsTheCache() {
		// Without extra headers, a page link is left to the WebView and the hook returns false.
		// Once headers are set, the client loads the link itself so the headers go along.
		assertFalse(hook("https://localhost:8443/sp/mypage/mypageTop.php"));
		Consts.setExtraHeaders(Collections.singletonMap("X-Game-Client", "android"));
		assertTrue(hook("https://localhost:8443/sp/mypage/mypageTop.php"));
		assertEquals("https://localhost:8443/sp/mypage/mypageTop.php", shadowOf(web).getLastLoadedUrl());
		assertEquals("android", shadowOf(web).getLastAdditionalHttpHeaders().get("X-Game-Client"));

		// A logout link also clears the WebView cache.
		hook("https://localhost:8443/sp/index.php?logout=1");
		assertTrue(shadowOf(web).wasClearCacheCalled());
	}

	@Test
	public void eachPageIsTrackedWholeOrByTheUrlPatterns() {
		// With no patterns, every finished page is tracked as an event carrying the full URL and a
		// final 1.
		client(activity).onPageFinished(web, "https://localhost:8443/sp/index.php?b=2&a=1");
		assertTrue(tracked().contains("event ゲーム画面 / ゲームを続ける / https://localhost:8443/sp/index.php?b=2&a=1 / 1"));

		// With a pattern, the view name is built from the matched parts with the query parameters
		// sorted, as b=2&a=1 becoming a=1&b=2 shows. A URL matching no part, such as the logo, is
		// not tracked at all.
		Consts.urlPatternToSendList.add(Pattern.compile("sp/[a-z]+\\.php|[a-z]+=[0-9]+"));
		client(activity).onPageFinished(web, "https://localhost:8443/sp/index.php?b=2&a=1");
		assertTrue(tracked().contains("view sp/index.php?a=1&b=2"));
		ShadowLog.reset();
		client(activity).onPageFinished(web, "https://localhost:8443/img/logo.png");
		assertFalse(tracked().contains("view"));
	}

	@Test
	public void afterEachPageTheBridgeStoresTheEncryptedIdInLocalStorage() throws Exception {
		// Every finished page makes the client call the bridge's setUserId from JavaScript.
		client(activity).onPageFinished(web, "https://localhost:8443/sp/index.php");
		assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("javascript:android.setUserId("));

		JSBridge bridge = (JSBridge) shadowOf(web).getJavascriptInterface("android");
		// Called with nulls, setUserId stores the id: the last load chains setItem calls for uuid,
		// iv and platform, and the page is reloaded once. The uuid and the iv, joined by two
		// underscores, decrypt through MainScreenTest.decryptIdentify to the device id.
		bridge.setUserId(null, null);
		Matcher script = Pattern.compile("setItem\\('uuid', '([^']*)'\\);javascript:window.localStorage.setItem\\('iv', '([^']*)'\\);"
				+ "javascript:window.localStorage.setItem\\('platform', 'gl'\\)").matcher(shadowOf(web).getLastLoadedUrl());
		assertTrue(script.find());
		assertEquals(WelteniaAID.getWelteniaAID(activity), MainScreenTest.decryptIdentify(script.group(1) + "__" + script.group(2)));
		assertEquals(1, shadowOf(web).getReloadInvocations());

		// kept in the page: nothing is stored again until the next resume
		bridge.setUserId("token", script.group(1));
		assertEquals(1, shadowOf(web).getReloadInvocations());
	}
}
