package jp.co.obraria.android.lib.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** DownloadActivity: version.json, then the zips after the kept keys, against the game server. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
	@Rule
	public GameServerRule game = new GameServerRule();

	@Before
	public void addZips() throws Exception {
		TestApp.zip(game.file("se/0001.zip"), "se_decide.ogg", "se");
		TestApp.zip(game.file("voice/0001.zip"), "voice_title.ogg", "voice");
	}

	/** Opens the download screen as the splash does and waits for the main screen. */
	private DownloadActivity download(String resourceUrl, String hash) throws Exception {
		Intent intent = new Intent(TestApp.context(), DownloadActivity.class)
				.putExtra("resourceUrl", resourceUrl).putExtra("resource_hash", hash);
		return Robolectric.buildActivity(DownloadActivity.class, intent).setup().get();
	}

	private List<String> zipRequests() throws InterruptedException {
		List<String> paths = new ArrayList<String>();
		RecordedRequest request;
		while ((request = game.server.takeRequest(100, TimeUnit.MILLISECONDS)) != null) {
			if (request.getPath().endsWith(".zip")) {
				paths.add(request.getPath());
			}
		}
		return paths;
	}

	@Test
	public void downloadsEachZipOnceThenKeepsHashAndOpensMainScreen() throws Exception {
		DownloadActivity activity = download("https://localhost:8443/resource/version.json", "hash1");
		Intent main = TestApp.nextStarted(activity);

		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		assertEquals("3 / 3", ((TextView) activity.findViewById(R.id.download_zip_count_text)).getText().toString());
		assertTrue(new File(TestApp.dataDir(), "bgm_title.ogg").exists());
		assertTrue(new File(TestApp.dataDir(), "voice_title.ogg").exists());
		assertEquals("hash1", TestApp.context().getSharedPreferences("resource_hash", Context.MODE_PRIVATE).getString("hash_value_key", ""));
		assertEquals(3, zipRequests().size());

		// a new bgm zip: only it is fetched, after the kept keys
		TestApp.zip(game.file("bgm/0002.zip"), "bgm_event.ogg", "bgm2");
		DownloadActivity again = download("https://localhost:8443/resource/version.json", "hash2");
		TestApp.nextStarted(again);
		assertEquals("[/resource/bgm/0002.zip]", zipRequests().toString());
		assertTrue(new File(TestApp.dataDir(), "bgm_event.ogg").exists());
	}

	@Test
	public void failedDownloadShowsDialogThatRetriesOrGoesOn() throws Exception {
		MockWebServer other = new MockWebServer();
		other.setDispatcher(new Dispatcher() {
			@Override
			public MockResponse dispatch(RecordedRequest request) {
				if (request.getPath().equals("/version.json")) {
					String zip = "[{\"zip_url\":\"" + request.getRequestUrl().resolve("/gone.zip") + "\",\"zip_created_at\":\"1\",\"zip_size\":10}]";
					return new MockResponse().setBody("{\"bgm\":" + zip + ",\"se\":" + zip + ",\"voice\":" + zip + "}");
				}
				return new MockResponse().setResponseCode(404);
			}
		});
		other.start();
		try {
			DownloadActivity activity = download(other.url("/version.json").toString(), "hash1");
			TestApp.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000);
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			ShadowAlertDialog.reset();

			dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
			TestApp.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000);
			assertEquals(3, other.getRequestCount());

			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			assertNotNull(TestApp.nextStarted(activity));
			assertEquals("", TestApp.context().getSharedPreferences("resource_hash", Context.MODE_PRIVATE).getString("hash_value_key", ""));
		} finally {
			other.shutdown();
		}
	}
}
