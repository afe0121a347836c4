/*
 * Drives MainActivity under Robolectric through the main, webView and client helpers of
 * MainScreenServerTest, and checks what its WebView is told to load, with which header and user
 * agent, and how the menu, back key, reload layout and push link react. Settings live as static
 * values on Consts, so a test changes them before building the activity and resetSettings puts
 * them back after every test. The page side is played by calling the "android" bridge and the
 * WebView client directly.
 */
package jp.co.obraria.android.lib.social;

import static jp.co.obraria.android.lib.social.MainScreenServerTest.client;
import static jp.co.obraria.android.lib.social.MainScreenServerTest.main;
import static jp.co.obraria.android.lib.social.MainScreenServerTest.webView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.weltenia.aid.WelteniaAID;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import jp.co.obraria.android.lib.social.sound.JSBridge;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

/** The main screen: its page, menu, back key, reload layout and push link. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	@After
	public void resetSettings() {
		// Consts keeps these as static state that outlives a test, so each one changed below is
		// set back here: five buttons, menu shown at launch, no reload page and empty links.
		Consts.setGlobalmenuButtonNum(Consts.GLOBALMENU_FIVE_BUTTON);
		Consts.setHidingGlobalMenuAtAppLaunch(false);
		Consts.setUseReloadHtml(false);
		Consts.setRecoveryLink("");
		Consts.setFacebookLink("");
	}

	/** The plain text of an X-CY-IDENTIFY value: AES with the parameter key, the IV after "__". */
	static String decryptIdentify(String identify) throws Exception {
		// The header value is the Base64 cipher text, then "__", then the IV as plain text; a
		// value without "__" has no parts[1] and fails here with an index error.
		String[] parts = identify.split("__");
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		// Key and IV are used as their UTF-8 bytes, so AES needs a 16, 24 or 32 byte key and a 16
		// byte IV, or init throws.
		cipher.init(Cipher.DECRYPT_MODE,
				new SecretKeySpec(TestApp.context().getString(R.string.param_encrypt_key).getBytes(StandardCharsets.UTF_8), "AES"),
				new IvParameterSpec(parts[1].getBytes(StandardCharsets.UTF_8)));
		return new String(cipher.doFinal(Base64.decode(parts[0], Base64.DEFAULT)), StandardCharsets.UTF_8);
	}

	@Test
	public void pageLoadsStartLinkWithIdentityHeaderAndAgentSuffix() throws Exception {
		MainActivity activity = main(new Intent());
		ShadowWebView web = shadowOf(webView(activity));
		assertEquals("https://localhost:8443/sp/index.php", web.getLastLoadedUrl());
		// The decrypted header must be the device id from the imported AID helper, then "__" and
		// fourteen digits; the user agent keeps the WebView default and only gains a suffix at its
		// end.
		String identify = decryptIdentify(web.getLastAdditionalHttpHeaders().get("X-CY-IDENTIFY"));
		assertTrue(identify, identify.matches(WelteniaAID.getWelteniaAID(activity) + "__[0-9]{14}"));
		assertTrue(webView(activity).getSettings().getUserAgentString().endsWith(" -cyapp-1.0.0"));
	}

	@Test
	public void recoveryAndFacebookButtonsLoadTheirLinks() {
		Consts.setRecoveryLink("/sp/recovery.php");
		Consts.setFacebookLink("/sp/facebook.php");
		// The links are set, then the application's onCreate runs again, and only then are
		// activities built; each extra then loads its own path on the same server as the start
		// page.
		RuntimeEnvironment.getApplication().onCreate();
		assertEquals("https://localhost:8443/sp/recovery.php",
				shadowOf(webView(main(new Intent().putExtra("isRecoveryButton", true)))).getLastLoadedUrl());
		assertEquals("https://localhost:8443/sp/facebook.php",
				shadowOf(webView(main(new Intent().putExtra("isFacebookButton", true)))).getLastLoadedUrl());
	}

	@Test
	public void menuIsSizedFromItsImagesAndEachButtonLoadsItsLinkAndTracks() {
		MainActivity activity = main(new Intent());
		ViewGroup menu = (ViewGroup) activity.findViewById(R.id.globalmenu);
		assertEquals(5, menu.getChildCount());
		// five 120 x 60 images side by side
		assertEquals(menu.getLayoutParams().width / 10, menu.getLayoutParams().height);
		// This guards the ratio check from passing on an empty menu, where 0 / 10 is also 0.
		assertTrue(menu.getLayoutParams().height > 0);

		// The lib_social_03 button loads the shop page with the identity header attached, and its
		// click is written to the tracker log tag with the label checked word for word.
		activity.findViewById(R.id.lib_social_03).performClick();
		assertEquals("https://localhost:8443/sp/shop/itemShop.php", shadowOf(webView(activity)).getLastLoadedUrl());
		assertTrue(shadowOf(webView(activity)).getLastAdditionalHttpHeaders().containsKey("X-CY-IDENTIFY"));
		assertTrue(ShadowLog.getLogsForTag("WelteniaTracker").toString().contains("メニューバー / ボタンを押す / マイページリンク / 1"));
	}

	@Test
	public void sixButtonMenuReloadsFromItsLastButton() {
		// onCreate runs again after the change and before the activity is built; six images of the
		// same 120 x 60 make a menu 720 wide and 60 high, hence width / 12.
		Consts.setGlobalmenuButtonNum(Consts.GLOBALMENU_SIX_BUTTON);
		RuntimeEnvironment.getApplication().onCreate();
		MainActivity activity = main(new Intent());
		ViewGroup menu = (ViewGroup) activity.findViewById(R.id.globalmenu);
		assertEquals(6, menu.getChildCount());
		assertEquals(menu.getLayoutParams().width / 12, menu.getLayoutParams().height);

		// In the six-button menu lib_social_05 reloads the current page instead of loading a link.
		activity.findViewById(R.id.lib_social_05).performClick();
		assertEquals(1, shadowOf(webView(activity)).getReloadInvocations());
	}

	@Test
	public void menuHiddenAtLaunchWhenSet() {
		Consts.setHidingGlobalMenuAtAppLaunch(true);
		assertEquals(View.GONE, main(new Intent()).findViewById(R.id.globalmenu).getVisibility());
	}

	@Test
	public void backGoesBackFinishesAtFirstPageAndIsIgnoredWhenThePageSwitchedItOff() {
		MainActivity activity = main(new Intent());
		ShadowWebView web = shadowOf(webView(activity));
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		web.setCanGoBack(true);
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		assertEquals(1, web.getGoBackInvocations());

		JSBridge bridge = (JSBridge) web.getJavascriptInterface("android");
		// The page turns the key off through the bridge with the string "true"; back is still
		// consumed, but goBack is not called again and the activity keeps running.
		bridge.disableBackKey("true");
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		assertEquals(1, web.getGoBackInvocations());
		assertFalse(activity.isFinishing());

		bridge.disableBackKey("false");
		// With the key back on and no history left, back finishes the activity.
		web.setCanGoBack(false);
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void pageErrorShowsReloadLayoutWhoseButtonReloads() {
		MainActivity activity = main(new Intent());
		WebView web = webView(activity);
		String page = "https://localhost:8443/sp/mypage/mypageTop.php";
		// A failed load is replayed in the order the WebView would report it (start, error,
		// finish); after the finish the reload layout is shown and the WebView hidden.
		client(activity).onPageStarted(web, page, null);
		client(activity).onReceivedError(web, -2, "net::ERR_NAME_NOT_RESOLVED", page);
		client(activity).onPageFinished(web, page);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.lib_social_reload_layout).getVisibility());
		assertEquals(View.GONE, web.getVisibility());

		// The reload button reloads once and gives way to the progress bar until the next load
		// ends.
		activity.findViewById(R.id.lib_social_reload_button).performClick();
		assertEquals(1, shadowOf(web).getReloadInvocations());
		assertEquals(View.GONE, activity.findViewById(R.id.lib_social_reload_button).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.lib_social_progress_bar).getVisibility());

		client(activity).onPageStarted(web, "https://localhost:8443/sp/index.php", null);
		client(activity).onPageFinished(web, "https://localhost:8443/sp/index.php");
		assertEquals(View.GONE, activity.findViewById(R.id.lib_social_reload_layout).getVisibility());
		assertEquals(View.VISIBLE, web.getVisibility());

		// With the reload page switched on, showing the layout also loads the bundled error.html
		// asset.
		Consts.setUseReloadHtml(true);
		activity.setReloadLayoutVisibility(true);
		assertEquals("file:///android_asset/error.html", shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void pushNotificationLinkLoadsOnResume() {
		// The relative "url" extra is joined to the server and loaded as the built activity comes
		// up.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("url", "sp/event/top.php")).setup();
		WebView web = webView(controller.get());
		assertEquals("https://localhost:8443/sp/event/top.php", shadowOf(web).getLastLoadedUrl());

		// once only: the next resume keeps the page the player went on to
		web.loadUrl("https://localhost:8443/sp/mypage/mypageTop.php");
		controller.pause().resume();
		assertEquals("https://localhost:8443/sp/mypage/mypageTop.php", shadowOf(web).getLastLoadedUrl());
	}
}
