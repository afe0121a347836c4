/*
 * Launches the app from the manifest's launcher entry and checks that the splash, running under
 * the app's Application subclass, keeps its start button unclickable until 3000 ms of main-looper
 * time pass, then shows the version text.
 */
package jp.co.obraria.android.lib.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import jp.co.obraria.appli.android.ozs.OzsApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void launcherShowsSplashThenStartButtonAndVersion() throws Exception {
		Activity splash = TestApp.launch();
		assertTrue(splash instanceof SplashActivity);
		assertTrue(splash.getApplication() instanceof OzsApplication);
		assertFalse(splash.findViewById(R.id.lib_social_btn_start).isClickable());

		// Only the looper's clock moves here; no real time passes.
		TestApp.idle(3000);

		assertTrue(splash.findViewById(R.id.lib_social_btn_start).isClickable());
		assertEquals("Ver.1.0.0", ((TextView) splash.findViewById(R.id.lib_social_version)).getText().toString());
	}
}
