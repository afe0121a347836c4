/*
 * Drives the download screen with an intent like the splash's, against the local game server from
 * GameServerRule, and checks three things: which zip requests reach the server, which files land
 * in the data folder, and whether the resource hash is stored. Each test gets a fresh served
 * folder holding one bgm zip, to which addZips adds one se zip and one voice zip, so a full run
 * fetches three zips. download builds and sets up the activity, then TestApp.nextStarted waits for
 * the next started screen. zipRequests drains the server's recorded requests, so it must run after
 * a download ends and counts only requests made since its previous call. Tests that need a failing
 * server start their own MockWebServer and pass its version file URL instead.
 */
package jp.co.obraria.android.lib.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** DownloadActivity: version.json, then the zips after the kept keys, against the game server. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
	@Rule
	public GameServerRule game = new GameServerRule();

	@Before
	public void addZips() throws Exception {
		// Together with the rule's own bgm/0001.zip, these give one zip in each of bgm, se and
		// voice, which the first test's count of 3 relies on.
		TestApp.zip(game.file("se/0001.zip"), "se_decide.ogg", "se");
		TestApp.zip(game.file("voice/0001.zip"), "voice_title.ogg", "voice");
	}

	/** Opens the download screen as the splash does and waits for the main screen. */
	private DownloadActivity download(String resourceUrl, String hash) throws Exception {
		// The extras carry the version file URL and the hash to keep once every zip is in; the
		// tests read that hash back from the resource_hash preferences under hash_value_key.
		Intent intent = new Intent(TestApp.context(), DownloadActivity.class)
				.putExtra("resourceUrl", resourceUrl).putExtra("resource_hash", hash);
		// setup() takes the activity through create, start and resume, which starts the download,
		// so callers then wait on its outcome with TestApp.nextStarted or a dialog check.
		return Robolectric.buildActivity(DownloadActivity.class, intent).setup().get();
	}

	private List<String> zipRequests() throws InterruptedException {
		List<String> paths = new ArrayList<String>();
		RecordedRequest request;
		// Keeps taking requests until none arrives within 100 ms, so each call empties the queue.
		// Non-zip requests such as the version file are dropped, which means a second call sees
		// only the zips fetched by the run after the first.
		while ((request = game.server.takeRequest(100, TimeUnit.MILLISECONDS)) != null) {
			if (request.getPath().endsWith(".zip")) {
				paths.add(request.getPath());
			}
		}
		return paths;
	}

	@Test
	public void downloadsEachZipOnceThenKeepsHashAndOpensMainScreen() throws Exception {
		// No hash is kept yet, so all three zips are fetched, as the count from zipRequests below
		// confirms.
		DownloadActivity activity = download("https://localhost:8443/resource/version.json", "hash1");
		Intent main = TestApp.nextStarted(activity);

		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		// The count text shows the finished zips over the total, here 3 of 3.
		assertEquals("3 / 3", ((TextView) activity.findViewById(R.id.download_zip_count_text)).getText().toString());
		assertTrue(new File(TestApp.dataDir(), "bgm_title.ogg").exists());
		assertTrue(new File(TestApp.dataDir(), "voice_title.ogg").exists());
		assertEquals("hash1", TestApp.context().getSharedPreferences("resource_hash", Context.MODE_PRIVATE).getString("hash_value_key", ""));
		assertEquals(3, zipRequests().size());

		// a new bgm zip: only it is fetched, after the kept keys
		TestApp.zip(game.file("bgm/0002.zip"), "bgm_event.ogg", "bgm2");
		// A different hash makes the screen check the version file again.
		DownloadActivity again = download("https://localhost:8443/resource/version.json", "hash2");
		TestApp.nextStarted(again);
		// The string form of a one-element list shows that exactly one zip request was made in
		// this second run, so the zips already kept were not fetched again.
		assertEquals("[/resource/bgm/0002.zip]", zipRequests().toString());
		assertTrue(new File(TestApp.dataDir(), "bgm_event.ogg").exists());
	}

	@Test
	public void emptyCategoryIsSkipped() throws Exception {
		// Deleting the se zip leaves that category with nothing to fetch. The run still finishes
		// and stores the hash, unlike the case in brokenVersionFileOrZipIsNotTakenAsDone where a
		// category key is absent from the version file.
		game.file("se/0001.zip").delete();
		TestApp.nextStarted(download("https://localhost:8443/resource/version.json", "hash1"));
		assertTrue(new File(TestApp.dataDir(), "voice_title.ogg").exists());
		assertEquals("hash1", TestApp.context().getSharedPreferences("resource_hash", Context.MODE_PRIVATE).getString("hash_value_key", ""));
	}

	@Test
	public void afterTheOpeningMovieTheDownloadOpensMainScreen() throws Exception {
		// The playing-video flag makes the download screen first start VideoPlayerActivity. The
		// flag is global, so the finally block clears it for later tests.
		Consts.setPlayingVideo(true);
		try {
			Intent intent = new Intent(TestApp.context(), DownloadActivity.class)
					.putExtra("resourceUrl", "https://localhost:8443/resource/version.json").putExtra("resource_hash", "hash1");
			ActivityController<DownloadActivity> controller = Robolectric.buildActivity(DownloadActivity.class, intent).setup();
			Intent movie = shadowOf(controller.get()).getNextStartedActivity();
			assertEquals(VideoPlayerActivity.class.getName(), movie.getComponent().getClassName());
			// A cancelled result followed by a pause and resume is enough for the screen to
			// continue on to the main screen.
			shadowOf(controller.get()).receiveResult(movie, Activity.RESULT_CANCELED, null);
			controller.pause().resume();
			assertEquals(MainActivity.class.getName(), TestApp.nextStarted(controller.get()).getComponent().getClassName());
		} finally {
			Consts.setPlayingVideo(false);
		}
	}

	@Test
	public void failedDownloadShowsDialogThatRetriesOrGoesOn() throws Exception {
		MockWebServer other = new MockWebServer();
		// The version file lists one zip per category, all pointing at /gone.zip, which answers
		// 404, so every download attempt fails.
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
			// The download runs off the main thread, so the test polls for up to 10 s for the
			// failure dialog.
			TestApp.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000);
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			// Clearing the shadow's latest dialog lets the next wait detect a new dialog rather
			// than this one.
			ShadowAlertDialog.reset();

			// The negative button retries. The second dialog appears only after the new attempt,
			// and by then the server has seen three requests in all.
			dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
			TestApp.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000);
			assertEquals(3, other.getRequestCount());

			// The positive button gives up and moves on to the next screen. The empty hash shows
			// that a failed run never stores it.
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			assertNotNull(TestApp.nextStarted(activity));
			assertEquals("", TestApp.context().getSharedPreferences("resource_hash", Context.MODE_PRIVATE).getString("hash_value_key", ""));
		} finally {
			other.shutdown();
		}
	}

	@Test
	public void brokenVersionFileOrZipIsNotTakenAsDone() throws Exception {
		// Builds a real zip and keeps only its first 50 bytes, so the served /corrupt.zip is cut
		// off mid-file; corrupt.json declares zip_size 50 to match the cut length.
		byte[] zip = Files.readAllBytes(TestApp.zip(game.file("whole.zip"), "bgm_cut.ogg", "bgm cut off in the middle of its download").toPath());
		Buffer cut = new Buffer().write(Arrays.copyOf(zip, 50));
		MockWebServer other = new MockWebServer();
		other.setDispatcher(new Dispatcher() {
			@Override
			public MockResponse dispatch(RecordedRequest request) {
				// bad.json is not JSON, corrupt.json lists one broken bgm zip and empty se and
				// voice lists, and partial.json has no voice key. Anything else, such as
				// /gone.json, gets 404.
				switch (request.getPath()) {
				case "/bad.json":
					return new MockResponse().setBody("maintenance");
				case "/corrupt.json":
					String zip = "[{\"zip_url\":\"" + request.getRequestUrl().resolve("/corrupt.zip") + "\",\"zip_created_at\":\"1\",\"zip_size\":50}]";
					return new MockResponse().setBody("{\"bgm\":" + zip + ",\"se\":[],\"voice\":[]}");
				case "/partial.json":
					return new MockResponse().setBody("{\"bgm\":[],\"se\":[]}");
				case "/corrupt.zip":
					// Each response gets its own clone, because serving an Okio Buffer reads it
					// empty.
					return new MockResponse().setBody(cut.clone());
				default:
					return new MockResponse().setResponseCode(404);
				}
			}
		});
		other.start();
		try {
			// an unreadable or missing version file: the main screen
			for (String version : new String[] { "/bad.json", "/gone.json" }) {
				// Each pass builds a new activity, and both version files must lead straight on to
				// MainActivity.
				Intent next = TestApp.nextStarted(download(other.url(version).toString(), "hash1"));
				assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
			}
			// a zip that doesn't unzip, a missing category: the failure dialog
			for (String version : new String[] { "/corrupt.json", "/partial.json" }) {
				// The reset makes the wait below see this pass's own dialog rather than the
				// previous one.
				ShadowAlertDialog.reset();
				download(other.url(version).toString(), "hash1");
				TestApp.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000);
			}
			// After all four runs the hash is still empty, so neither a bad version file nor a
			// failed zip counts as a finished download.
			assertEquals("", TestApp.context().getSharedPreferences("resource_hash", Context.MODE_PRIVATE).getString("hash_value_key", ""));
		} finally {
			other.shutdown();
		}
	}
}
