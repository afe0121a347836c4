/*
 * Robolectric tests that fetch, by name, the JavaScript interfaces MainActivity registered on its
 * WebView and call them as page script would. Before each test a handler added to
 * Consts.mMessageSender records each notification as a "code params" string. Helpers read the menu
 * buttons' enabled states and their background drawables.
 */
package jp.co.obraria.android.lib.social;

import static jp.co.obraria.android.lib.social.MainScreenServerTest.main;
import static jp.co.obraria.android.lib.social.MainScreenServerTest.webView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import jp.co.obraria.android.lib.social.globalmenu.JSBridgeGlobalMenu;
import jp.co.obraria.android.lib.social.notification.JsBridgeNotification;
import jp.co.obraria.android.lib.social.sendToAppDriver.JSBridgeSendToAppDriver;
import jp.co.obraria.android.lib.social.sendToGA.JSBridgeSendToGA;
import jp.co.obraria.android.lib.social.sound.JSBridge;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** The bridges that MainActivity registers on its WebView, called as the page calls them. */
@RunWith(RobolectricTestRunner.class)
public class BridgesTest {
	private MainActivity activity;
	private final List<String> notified = new ArrayList<String>();

	@Before
	public void openMainScreen() {
		activity = main(new Intent());
		// Records entries such as "21 {stage=3}"; a null map prints as null.
		Consts.mMessageSender.addHandler((context, code, params) -> notified.add(code + " " + params));
	}

	private Object bridge(String name) {
		// Looks up the interface object registered under the given JavaScript name.
		return shadowOf(webView(activity)).getJavascriptInterface(name);
	}

	/** "1" for each enabled menu button, "0" for each disabled one. */
	private String enabled() {
		// One character per button in array order; "10100" means buttons 0 and 2 are enabled.
		StringBuilder states = new StringBuilder();
		for (int i = 0; i < Consts.mGLOBALMenuModelArray.length; i++) {
			states.append(activity.findViewById(Consts.RESOURCE_ID_ARRAY[i]).isEnabled() ? '1' : '0');
		}
		return states.toString();
	}

	private static int imageOf(MainActivity screen, int button) {
		// Returns the resource ID that the button's background drawable was created from.
		return shadowOf(screen.findViewById(Consts.RESOURCE_ID_ARRAY[button]).getBackground()).getCreatedFromResId();
	}

	@Test
	public void menuBridgeSetsAllOrEachButtonAndLeavesAnInvalidStringAlone() {
		JSBridgeGlobalMenu menu = (JSBridgeGlobalMenu) bridge("android_gm");
		menu.changeAllButtonsStatus("false");
		assertEquals("00000", enabled());
		menu.changeAllButtonsStatus("true");
		assertEquals("11111", enabled());
		// Lists the indexes to enable and disables the others, so "0,2" gives 10100.
		menu.changeEachButtonsStatus("0,2");
		assertEquals("10100", enabled());
		// A non-numeric index or null must leave every state unchanged.
		menu.changeEachButtonsStatus("0,top");
		menu.changeEachButtonsStatus(null);
		assertEquals("10100", enabled());
	}

	@Test
	public void menuBridgeHidesAndShowsTheMenu() {
		JSBridgeGlobalMenu menu = (JSBridgeGlobalMenu) bridge("android_gm");
		menu.hideGlobalMenu();
		assertEquals(View.GONE, activity.findViewById(R.id.globalmenu).getVisibility());
		menu.appearGlobalMenu();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.globalmenu).getVisibility());
	}

	@Test
	public void characterMenuImagesComeFromTheArraysAndAreKeptForTheNextStart() {
		JSBridgeGlobalMenu menu = (JSBridgeGlobalMenu) bridge("android_gm");
		// "id1,2" is expected to leave button 2 on its default on drawable, while "id1,1" switches
		// it to the character 1 drawable.
		menu.changeGlobalMenuImage("id1,2");
		assertEquals(R.drawable.lib_social_btn_02_on, imageOf(activity, 2));

		menu.changeGlobalMenuImage("id1,1");
		assertEquals(R.drawable.lib_social_chara_1_btn_02, imageOf(activity, 2));
		// The last string is kept in the app_setting preferences, and a fresh MainActivity shows
		// the character image on button 4 as well.
		assertEquals("id1,1", activity.getSharedPreferences("app_setting", Context.MODE_PRIVATE).getString("globalMenu_Character_ID_key", ""));
		assertEquals(R.drawable.lib_social_chara_1_btn_04, imageOf(main(new Intent()), 4));

		// "id0,1" is expected to bring back the default drawable.
		menu.changeGlobalMenuImage("id0,1");
		assertEquals(R.drawable.lib_social_btn_04_on, imageOf(activity, 4));
	}

	@Test
	public void soundBridgeSetsItsButtonSets() {
		JSBridge sound = (JSBridge) bridge("android");
		sound.changeAllButtonsStatus("false");
		assertEquals("00000", enabled());
		// The prologue set enables only button 0, and the mypage set enables only button 1.
		sound.changeButtonsStatusInPrologue();
		assertEquals("10000", enabled());
		sound.changeButtonsStatusOnlyMypageIsEnabled();
		assertEquals("01000", enabled());
	}

	@Test
	public void trackerBridgeSendsTheLinkEvent() {
		((JSBridgeSendToGA) bridge("android_sendtoga")).sendLinkInfo("event_banner");
		// The tracker logs the event as category / action / label / value.
		assertTrue(ShadowLog.getLogsForTag("WelteniaTracker").toString().contains("event Web内リンク / ボタンを押す / event_banner / 1"));
	}

	@Test
	public void appDriverAndNotificationBridgesNotifyTheHandlers() {
		((JSBridgeSendToAppDriver) bridge("android_appdrive")).sendToAppDriver();
		JsBridgeNotification notification = (JsBridgeNotification) bridge("android_notification");
		notification.sendNotification(21, "{\"stage\":\"3\"}");
		notification.sendNotification(22, "");
		notification.sendNotification(23, "{stage");
		// idle(0) lets the posted UI-thread runnables run before the check.
		TestApp.idle(0);
		// AppDriver arrives as 11 with no params, empty JSON gives null params, and the malformed
		// JSON for 23 never arrives.
		assertEquals("[11 null, 21 {stage=3}, 22 null]", notified.toString());
	}

	@Test
	public void everyHandlerTheAppRegisteredGetsEachNotification() {
		List<Integer> second = new ArrayList<Integer>();
		// Both handlers must receive the 12 sent when the main screen opens.
		Consts.mMessageSender.addHandler((context, code, params) -> second.add(code));
		main(new Intent());
		assertTrue(notified.contains("12 null"));
		assertTrue(second.contains(12));
	}
}
