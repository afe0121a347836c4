/*
 * Presses the splash screen's Recovery button and checks where the resource check sends the app:
 * to DownloadActivity with the served hash when it differs from the kept one, otherwise to
 * MainActivity. GameServerRule serves the normal answers; the second test points
 * Consts.API_SET_URL at a MockWebServer to feed bad ones.
 */
package jp.co.obraria.android.lib.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** SplashActivity.prepareResourceDownload from the recovery button, against the game server. */
@RunWith(RobolectricTestRunner.class)
public class ResourceCheckTest {
	@Rule
	public GameServerRule game = new GameServerRule();

	private Intent pressRecovery() throws Exception {
		Activity splash = TestApp.launch();
		// 3000 ms of looper time is the delay after which the splash makes its buttons clickable.
		TestApp.idle(3000);
		TestApp.withText(splash.findViewById(android.R.id.content), "Recovery").performClick();
		return TestApp.nextStarted(splash);
	}

	@Test
	public void newHashOpensDownloadScreenAndKeptHashOpensMainScreen() throws Exception {
		Intent download = pressRecovery();
		assertEquals(DownloadActivity.class.getName(), download.getComponent().getClassName());
		assertEquals("https://localhost:8443/resource/version.json", download.getStringExtra("resourceUrl"));
		String hash = download.getStringExtra("resource_hash");
		assertEquals(40, hash.length());
		assertTrue(download.getBooleanExtra("isRecoveryButton", false));

		// Keeping the served 40-character hash turns the next press into a plain main-screen
		// start, still flagged as recovery.
		TestApp.context().getSharedPreferences("resource_hash", Context.MODE_PRIVATE).edit().putString("hash_value_key", hash).commit();
		Intent main = pressRecovery();
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		assertTrue(main.getBooleanExtra("isRecoveryButton", false));
	}

	@Test
	public void otherStatusBadBodyNoHashAndFailedRequestOpenMainScreen() throws Exception {
		MockWebServer other = new MockWebServer();
		other.enqueue(new MockResponse().setBody("{\"header\":{\"status\":500}}"));
		other.enqueue(new MockResponse().setBody("maintenance"));
		other.enqueue(new MockResponse().setBody("{\"header\":{\"status\":200,\"resource_hash\":\"\"}}"));
		other.start();
		try {
			// Responses are used in order: status 500, a body that is not JSON, status 200 with an
			// empty hash, and on the fourth pass the server is shut down so the request fails;
			// every case opens MainActivity and finishes the splash.
			for (int i = 0; i < 4; i++) {
				if (i == 3) {
					other.shutdown();
				}
				Activity splash = TestApp.launch();
				// Set after launch and before the click, so the check that follows asks the mock
				// server.
				Consts.API_SET_URL = other.url("/api/set/data").toString();
				TestApp.withText(splash.findViewById(android.R.id.content), "Recovery").performClick();
				Intent next = TestApp.nextStarted(splash);
				assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
				assertTrue(splash.isFinishing());
			}
		} finally {
			other.shutdown();
		}
	}
}
