/*
 * Robolectric tests of the first-start flow. Pressing start on the splash shows the agreement
 * dialog, agreeing with or without the push opt-in decides whether push is set up, and a second
 * start skips the dialog. Another test opens the push settings screen from a page link and checks
 * that its switch writes the same preference flag. TestApp helpers launch activities, idle and
 * find views.
 */
package jp.co.obraria.android.lib.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.Switch;

import com.weltenia.gcm.WelteniaGCMPrefActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** The agreement at the first start, the push opt-in and the push settings screen. */
@RunWith(RobolectricTestRunner.class)
public class AgreementTest {
	@Rule
	public GameServerRule game = new GameServerRule();

	/**
	 * Launches the splash, idles for 3000 through TestApp.idle and presses the start button;
	 * callers expect the agreement dialog to appear next.
	 */
	private static Activity startPressed() throws Exception {
		Activity splash = TestApp.launch();
		TestApp.idle(3000);
		splash.findViewById(R.id.lib_social_btn_start).performClick();
		return splash;
	}

	/** Answers the agreement dialog: its EULA page shown, the opt-in as given, then Agree. */
	private static void agree(boolean pushOptIn) {
		// The latest dialog is the agreement one, since startPressed just opened it.
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		View content = dialog.findViewById(android.R.id.content);
		// Checks which EULA URL the dialog's WebView loaded.
		assertEquals("file:///android_asset/eula.html", shadowOf(find(content, WebView.class)).getLastLoadedUrl());
		find(content, CheckBox.class).setChecked(pushOptIn);
		TestApp.withText(content, "Agree").performClick();
		// Pressing Agree must close the dialog.
		assertFalse(dialog.isShowing());
	}

	/**
	 * Depth-first search that returns the first view of the type, the root included, or null.
	 */
	private static <T extends View> T find(View root, Class<T> type) {
		if (type.isInstance(root)) {
			return type.cast(root);
		}
		if (root instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
				T found = find(((android.view.ViewGroup) root).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	@Test
	public void agreeingWithPushOptInTellsPushServiceThenChecksResources() throws Exception {
		Activity splash = startPressed();
		agree(true);
		// Agreeing with the opt-in leads on to DownloadActivity.
		assertEquals(DownloadActivity.class.getName(), TestApp.nextStarted(splash).getComponent().getClassName());
		String push = ShadowLog.getLogsForTag("GrowthPush").toString();
		// Push setup is checked through log lines under the GrowthPush tag, and all five fragments
		// must appear.
		assertTrue(push, push.contains("initialize 1 production") && push.contains("register 000000000000")
				&& push.contains("event Launch") && push.contains("tag Platform=Android") && push.contains("tag UUID="));
	}

	@Test
	public void agreeingWithoutOptInSkipsPushAndLaterStartsGoStraightOn() throws Exception {
		Activity splash = startPressed();
		agree(false);
		assertNotNull(TestApp.nextStarted(splash));
		// Without the opt-in, nothing is logged under GrowthPush.
		assertTrue(ShadowLog.getLogsForTag("GrowthPush").isEmpty());

		// reset clears the latest dialog, so the next check sees only dialogs from the second
		// start.
		ShadowDialog.reset();
		Activity again = startPressed();
		// The stored agreed version keeps the dialog from showing.
		assertEquals(null, ShadowDialog.getLatestDialog());
		assertEquals(DownloadActivity.class.getName(), TestApp.nextStarted(again).getComponent().getClassName());
	}

	@Test
	public void pushLinkOpensSettingsThatSwitchTheSameFlag() throws Exception {
		MainActivity main = MainScreenServerTest.main(new Intent());
		// Passes the push link to the WebView client as if the page had navigated to it.
		MainScreenServerTest.client(main).shouldOverrideUrlLoading(MainScreenServerTest.webView(main), "application://app?func=push");
		Intent settings = shadowOf(main).getNextStartedActivity();
		assertEquals(WelteniaGCMPrefActivity.class.getName(), settings.getComponent().getClassName());

		Activity screen = Robolectric.buildActivity(WelteniaGCMPrefActivity.class, settings).setup().get();
		Switch push = (Switch) ((android.view.ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
		// No opt-in is stored yet, so the switch starts off.
		assertFalse(push.isChecked());
		push.performClick();
		// Each click commits at once. Each read uses the default opposite to the expected value,
		// so it proves the stored value.
		assertTrue(screen.getSharedPreferences("lib_gcm", Context.MODE_PRIVATE).getBoolean("lib_gcm_willSendNotification", false));
		push.performClick();
		assertFalse(screen.getSharedPreferences("lib_gcm", Context.MODE_PRIVATE).getBoolean("lib_gcm_willSendNotification", true));
	}
}
