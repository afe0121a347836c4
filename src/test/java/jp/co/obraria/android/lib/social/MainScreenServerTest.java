/*
 * Runs the main screen against the local game server and checks the API, log and sound requests it
 * makes when the page calls its links and bridges. main, webView and client are shared helpers
 * that LinkHooksTest and EncryptedSoundTest also use to open a MainActivity and reach its WebView
 * and client. apiRequest waits for the next request to the API path whose first action matches,
 * running the main looper between polls so that background work and its callbacks can go on. Tests
 * needing a failing server point Consts.API_SET_URL at a MockWebServer.
 */
package jp.co.obraria.android.lib.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.webkit.WebView;

import java.io.File;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import gameserver.GameServer;
import jp.co.obraria.android.lib.social.file.Utils;
import jp.co.obraria.android.lib.social.sound.JSBridge;
import jp.co.obraria.android.lib.social.sound.JSBridgeCrypt;
import jp.co.obraria.app.android.lib.iab.v3.util.IabUtilities;
import jp.co.obraria.appli.android.trs.TrsApplication;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The main screen's requests to the game server, called as the page calls them. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenServerTest {
	private static final String SERVER = "https://localhost:8443";
	@Rule
	public GameServerRule game = new GameServerRule();

	@Before
	public void setPointPrices() throws Exception {
		// Maps point id 1 to 120 in the served folder for the purchase test's point_id 1.
		java.nio.file.Files.write(game.file("points.json").toPath(), "{\"1\":\"120\"}".getBytes(StandardCharsets.UTF_8));
	}

	static MainActivity main(Intent intent) {
		// setup() runs create, start and resume, so the first page load and any intent handling
		// begin before this returns.
		return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
	}

	static WebView webView(Activity activity) {
		return (WebView) activity.findViewById(R.id.lib_social_webview);
	}

	static CyWebViewClient client(Activity activity) {
		return (CyWebViewClient) shadowOf(webView(activity)).getWebViewClient();
	}

	/** The next API request with the action, skipping others. */
	private JSONObject apiRequest(String action) throws Exception {
		// Polls for up to 10 s, idling the looper 100 ms and then taking one request with a 20 ms
		// wait on each round. Requests to other paths or with other actions are dropped, so asking
		// for a later action skips the earlier ones.
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			TestApp.idle(100);
			RecordedRequest request = game.server.takeRequest(20, TimeUnit.MILLISECONDS);
			if (request != null && request.getPath().endsWith(GameServer.API_PATH)) {
				// clone() reads the body without draining the recorded buffer.
				JSONObject body = new JSONObject(request.getBody().clone().readUtf8());
				// Every API call must carry a non-empty X-CY-IDENTIFY header; if the header is
				// missing, this line throws.
				assertFalse(request.getHeader("X-CY-IDENTIFY").isEmpty());
				if (action.equals(body.getJSONArray("requests").getJSONObject(0).getString("action"))) {
					return body;
				}
			}
		}
		throw new AssertionError("no " + action);
	}

	@Test
	public void preRegistrationLinkPostsSerialCode() throws Exception {
		// A view intent carrying prereg sends appEntry with that code as serial_code.
		main(new Intent(Intent.ACTION_VIEW, Uri.parse("game://open?prereg=ABC123")));
		JSONObject body = apiRequest("appEntry");
		assertEquals("ABC123", body.getJSONArray("requests").getJSONObject(0).getJSONObject("data").getString("serial_code"));
	}

	@Test
	public void purchaseIsUnpaidUntilTheStorePaysThenConfirmedAndNotified() throws Exception {
		MainActivity activity = main(new Intent());
		String page = shadowOf(webView(activity)).getLastLoadedUrl();
		// func=point first asks the server for a payment token with preBuyPoint.
		client(activity).shouldOverrideUrlLoading(webView(activity), "application://app?func=point&pointId=1&url=" + SERVER + "/sp/shop.php");
		JSONObject token = apiRequest("preBuyPoint");
		assertEquals(1, token.getJSONArray("requests").getJSONObject(0).getJSONObject("data").getInt("point_id"));
		final Intent[] paid = new Intent[1];
		TestApp.waitFor(() -> {
			try {
				// Polls until the store helper has a paid result for order GPA.0001; any exception
				// fails the test as an AssertionError.
				return (paid[0] = IabUtilities.getUtilitiesObj().paidResultOfPendingPurchase("GPA.0001")) != null;
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		}, 10000);
		TestApp.idle(1000);
		// While the purchase waits for the store's result, the page stays as it was.
		assertEquals(page, shadowOf(webView(activity)).getLastLoadedUrl());

		final List<Map<String, String>> notified = new ArrayList<Map<String, String>>();
		Consts.mMessageSender.addHandler((context, code, params) -> {
			if (code == 3) {
				notified.add(params);
			}
		});
		// The price registered for point_100 is the one the code-3 message later carries.
		IabUtilities.getUtilitiesObj().putSkuPrice("point_100", "¥120", "JPY");
		// Request code 10001 hands the paid intent to the screen as the store would. The screen
		// then sends buyPoint with the purchase's developerPayload as payment_token.
		activity.onActivityResult(10001, Activity.RESULT_OK, paid[0]);
		JSONObject confirm = apiRequest("buyPoint");
		assertEquals(new JSONObject(paid[0].getStringExtra("INAPP_PURCHASE_DATA")).getString("developerPayload"),
				confirm.getJSONArray("requests").getJSONObject(0).getJSONObject("data").getString("payment_token"));
		TestApp.waitFor(() -> !notified.isEmpty(), 10000);

		assertEquals("point_100", notified.get(0).get("sku"));
		assertEquals("¥120", notified.get(0).get("price"));
		// Once confirmed, the page goes to the shop URL with #point, and the order id is kept in
		// the app's preferences.
		assertEquals(SERVER + "/sp/shop.php#point", shadowOf(webView(activity)).getLastLoadedUrl());
		assertEquals("GPA.0001", activity.getSharedPreferences(Consts.SP_FILE_NAME, Context.MODE_PRIVATE).getString("order_id", ""));
	}

	@Test
	public void failedPaymentTokenRequestShowsDialog() throws Exception {
		MockWebServer other = new MockWebServer();
		other.enqueue(new MockResponse().setResponseCode(503));
		other.start();
		try {
			MainActivity activity = main(new Intent());
			Consts.API_SET_URL = other.url(GameServer.API_PATH).toString();
			client(activity).shouldOverrideUrlLoading(webView(activity), "application://app?func=point&pointId=1&url=" + SERVER + "/sp/shop.php");
			TestApp.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000);
			// The token request gets the queued 503, which leads to a dialog titled Payment.
			assertEquals("Payment", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		} finally {
			other.shutdown();
		}
	}

	@Test
	public void logUploadPostsKeptLogsAndToasts() throws Exception {
		MainActivity activity = main(new Intent());
		// getlogs uploads the kept log entries and shows a toast when done.
		client(activity).shouldOverrideUrlLoading(webView(activity), "application://app?func=getlogs");
		TestApp.waitFor(() -> ShadowToast.getTextOfLatestToast() != null, 10000);
		assertEquals("The log was sent.", ShadowToast.getTextOfLatestToast());

		RecordedRequest upload;
		do {
			upload = game.server.takeRequest(10, TimeUnit.SECONDS);
		} while (!upload.getPath().equals(GameServer.LOG_PATH));
		// The body is a form field q whose value is URL-decoded, then Base64-decoded, into a JSON
		// array of log entries; the last entry is the getlogs link itself.
		String q = URLDecoder.decode(upload.getBody().clone().readUtf8().substring("q=".length()), "UTF-8");
		JSONArray logs = new JSONArray(new String(Base64.decode(q, Base64.DEFAULT), StandardCharsets.UTF_8));
		assertEquals("application://app?func=getlogs", logs.getJSONObject(logs.length() - 1).getString("message"));

		// an app of the packages with their own prefix sends logs and purchases over HTTPS too
		new TrsApplication().onCreate();
		assertEquals("https://localhost:8443/sp/applog_output.php", Consts.LOG_API);
		assertEquals("https://localhost:8443/sp/shop/pointBuyEndApi.php", Consts.BILLING_API);
	}

	private static String soundZipJson(String url, String hash) {
		// The JSON the page passes to downloadSoundFile: the zip URL and its expected SHA-1, the
		// page to load on success (redirect) and on failure (error), and the progress message.
		return "{\"url\":\"" + url + "\",\"hash\":\"" + hash + "\",\"redirect\":\"" + SERVER + "/sp/next.php\",\"error\":\""
				+ SERVER + "/sp/error.php\",\"message\":\"Downloading\"}";
	}

	@Test
	public void soundZipFromBothBridgesIsCheckedUnzippedAndRedirects() throws Exception {
		File zip = TestApp.zip(game.file("se/0002.zip"), "se_new.ogg", "se");
		// The real SHA-1 of the zip is used, so the hash check passes.
		String json = soundZipJson(SERVER + "/resource/se/0002.zip", Utils.getSha1Hash(zip.getPath()));

		MainActivity activity = main(new Intent());
		((JSBridge) shadowOf(webView(activity)).getJavascriptInterface("android")).downloadSoundFile(json);
		TestApp.waitFor(() -> (SERVER + "/sp/next.php").equals(shadowOf(webView(activity)).getLastLoadedUrl()), 10000);
		assertTrue(new File(TestApp.dataDir(), "se_new.ogg").exists());

		// Deleted so that the crypt bridge's run has to unzip the file again for the second check
		// to pass.
		new File(TestApp.dataDir(), "se_new.ogg").delete();
		Consts.setPlaySoundCryptMode(true);
		MainActivity crypt = main(new Intent());
		((JSBridgeCrypt) shadowOf(webView(crypt)).getJavascriptInterface("android")).downloadSoundFile(json);
		TestApp.waitFor(() -> (SERVER + "/sp/next.php").equals(shadowOf(webView(crypt)).getLastLoadedUrl()), 10000);
		assertTrue(new File(TestApp.dataDir(), "se_new.ogg").exists());
	}

	@Test
	public void soundZipWithOtherHashOrMissingShowsErrorThenErrorPage() throws Exception {
		File zip = TestApp.zip(game.file("se/0002.zip"), "se_new.ogg", "se");
		MainActivity activity = main(new Intent());
		JSBridge bridge = (JSBridge) shadowOf(webView(activity)).getJavascriptInterface("android");
		// Runs once with an existing zip whose hash doesn't match and once with a zip that is not
		// served; both must end in the error dialog.
		for (String url : new String[] { SERVER + "/resource/se/0002.zip", SERVER + "/resource/se/0003.zip" }) {
			ShadowAlertDialog.reset();
			bridge.downloadSoundFile(soundZipJson(url, "0000000000000000000000000000000000000000"));
			// A ProgressDialog is an AlertDialog too, so the wait skips it until the error dialog
			// appears.
			TestApp.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
					&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog), 10000);
			// The positive button loads the error page, and the downloaded zip is never left in
			// the data folder.
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			TestApp.idle(0);
			assertEquals(SERVER + "/sp/error.php", shadowOf(webView(activity)).getLastLoadedUrl());
			assertFalse(new File(TestApp.dataDir(), zip.getName()).exists());
		}
	}

	@Test
	public void redownloadClearsKeptHashAndOpensDownloadScreen() throws Exception {
		MainActivity activity = main(new Intent());
		// commit() writes at once, so the bridge sees the old hash.
		activity.getSharedPreferences("resource_hash", Context.MODE_PRIVATE).edit().putString("hash_value_key", "old").commit();
		((JSBridge) shadowOf(webView(activity)).getJavascriptInterface("android")).redownloadResourceFiles();
		// redownloadResourceFiles empties the kept hash, so the download screen it starts fetches
		// every zip again; it passes the version file URL and a 40-character hash.
		assertEquals("", activity.getSharedPreferences("resource_hash", Context.MODE_PRIVATE).getString("hash_value_key", null));

		Intent download = TestApp.nextStarted(activity);
		assertEquals(DownloadActivity.class.getName(), download.getComponent().getClassName());
		assertEquals(SERVER + "/resource/version.json", download.getStringExtra("resourceUrl"));
		assertEquals(40, download.getStringExtra("resource_hash").length());
	}
}
