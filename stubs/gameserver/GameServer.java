/*
 * Stand-in for the game server: its JSON API (POST api/set/data), its resource files and its log upload,
 * served on this machine over HTTPS (okhttp's MockWebServer, with a certificate for "localhost" made at
 * run time and trusted by this JVM). Answers are computed from each request and from the resource folder
 * that the run gives it:
 *   <folder>/bgm, <folder>/se, <folder>/voice  the resource zips of each category, in name order
 *                                              (a zip's name without ".zip" is its zip_created_at);
 *   <folder>/points.json                       optional: point id -> price.
 */
package gameserver;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import okio.Buffer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameServer {
	public static final String[] CATEGORIES = { "bgm", "se", "voice" };
	public static final String API_PATH = "/api/set/data";
	public static final String LOG_PATH = "/sp/applog_output.php";
	public static final String RESOURCE_PATH = "/resource/";
	/** One certificate per JVM: the JVM's TLS defaults are cached, whichever class loader asks. */
	private static final String CERTIFICATE_PROPERTY = "gameserver.certificate";

	private final MockWebServer mServer = new MockWebServer();
	private final File mFolder;
	/** payment token -> point id, until buyPoint uses it */
	private final Map<String, Integer> mPaymentTokens = new ConcurrentHashMap<String, Integer>();

	public GameServer(File folder) {
		mFolder = folder;
		mServer.setDispatcher(new Dispatcher() {
			@Override
			public MockResponse dispatch(RecordedRequest request) {
				try {
					// An exception thrown while answering becomes a response: a malformed body, a
					// missing JSON field or any other RuntimeException gives 400 with the
					// exception text, and a file that cannot be read gives 500.
					return answer(request);
				} catch (JSONException | RuntimeException e) {
					return new MockResponse().setResponseCode(400).setBody(String.valueOf(e));
				} catch (IOException e) {
					return new MockResponse().setResponseCode(500).setBody(String.valueOf(e));
				}
			}
		});
	}

	/** Starts on localhost at the port and has this JVM trust the server's certificate. */
	public void start(int port) throws IOException {
		HeldCertificate certificate = certificate();
		mServer.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false);
		mServer.start(InetAddress.getByName("localhost"), port);
		HttpsURLConnection.setDefaultSSLSocketFactory(new HandshakeCertificates.Builder()
				.addTrustedCertificate(certificate.certificate()).build().sslSocketFactory());
	}

	public void shutdown() throws IOException {
		mServer.shutdown();
	}

	/** The next request that the server took, or null after the timeout. */
	public RecordedRequest takeRequest(long timeout, TimeUnit unit) throws InterruptedException {
		return mServer.takeRequest(timeout, unit);
	}

	private static synchronized HeldCertificate certificate() {
		String pem = System.getProperty(CERTIFICATE_PROPERTY);
		if (pem != null) {
			return HeldCertificate.decode(pem);
		}
		HeldCertificate certificate = new HeldCertificate.Builder().addSubjectAlternativeName("localhost").build();
		// The certificate and its private key are kept as PEM in a system property, so a
		// GameServer loaded by another class loader in the same JVM decodes the same one.
		System.setProperty(CERTIFICATE_PROPERTY, certificate.certificatePem() + certificate.privateKeyPkcs8Pem());
		return certificate;
	}

	private MockResponse answer(RecordedRequest request) throws JSONException, IOException {
		HttpUrl url = request.getRequestUrl();
		String path = url.encodedPath();
		if ("POST".equals(request.getMethod()) && API_PATH.equals(path)) {
			return json(api(url, new JSONObject(request.getBody().clone().readUtf8())));
		} else if ("POST".equals(request.getMethod()) && LOG_PATH.equals(path)) {
			return json(logUpload(request.getBody().clone().readUtf8()));
		} else if ("GET".equals(request.getMethod()) && path.equals(RESOURCE_PATH + "version.json")) {
			return json(versionJson(url));
		} else if ("GET".equals(request.getMethod()) && path.startsWith(RESOURCE_PATH)) {
			File file = resourceFile(path.substring(RESOURCE_PATH.length()));
			if (file != null) {
				return new MockResponse().setHeader("Content-Type", "application/zip")
						.setBody(new Buffer().write(Files.readAllBytes(file.toPath())));
			}
		}
		return new MockResponse().setResponseCode(404);
	}

	private static MockResponse json(JSONObject body) {
		return new MockResponse().setHeader("Content-Type", "application/json").setBody(body.toString());
	}

	private JSONObject api(HttpUrl url, JSONObject body) throws JSONException, IOException {
		// Only the first entry of requests is read, and the response array always holds exactly
		// one entry for it.
		JSONObject request = body.getJSONArray("requests").getJSONObject(0);
		String action = request.getString("action");
		JSONObject data = request.optJSONObject("data");
		JSONObject header = new JSONObject().put("status", 200);
		JSONObject answer = new JSONObject();
		if ("top".equals(action)) {
			header.put("resource_hash", resourceHash());
			header.put("resource_url", url.resolve(RESOURCE_PATH + "version.json").toString());
		} else if ("appEntry".equals(action)) {
			answer.put("serial_code", data.getString("serial_code"));
		} else if ("preBuyPoint".equals(action)) {
			String token = UUID.randomUUID().toString();
			mPaymentTokens.put(token, data.getInt("point_id"));
			answer.put("payment_token", token);
		} else if ("buyPoint".equals(action)) {
			// remove makes each payment token single-use: a second buyPoint with it, or an unknown
			// token, gets status 400 and price "-1".
			Integer pointId = mPaymentTokens.remove(data.getString("payment_token"));
			if (pointId == null) {
				header.put("status", 400);
				answer.put("price", "-1");
			} else {
				answer.put("price", price(pointId));
			}
		} else {
			header.put("status", 404);
		}
		JSONArray response = new JSONArray().put(new JSONObject().put("action", action).put("data", answer));
		return new JSONObject().put("header", header).put("response", response);
	}

	private String price(int pointId) throws JSONException, IOException {
		File points = new File(mFolder, "points.json");
		if (!points.isFile()) {
			return "0";
		}
		return new JSONObject(new String(Files.readAllBytes(points.toPath()), StandardCharsets.UTF_8))
				.optString(String.valueOf(pointId), "0");
	}

	/** The log upload: form field q holds Base64 of a JSON array of log entries. */
	private JSONObject logUpload(String form) throws JSONException {
		for (String field : form.split("&")) {
			String[] pair = field.split("=", 2);
			if (pair.length == 2 && "q".equals(pair[0])) {
				String q = java.net.URLDecoder.decode(pair[1], StandardCharsets.UTF_8);
				JSONArray logs = new JSONArray(new String(Base64.getDecoder().decode(q), StandardCharsets.UTF_8));
				return new JSONObject().put("status", 200).put("count", logs.length());
			}
		}
		throw new JSONException("no q in the log upload");
	}

	private JSONObject versionJson(HttpUrl url) throws JSONException {
		JSONObject version = new JSONObject();
		for (String category : CATEGORIES) {
			JSONArray zips = new JSONArray();
			for (File zip : zips(category)) {
				zips.put(new JSONObject()
						.put("zip_url", url.resolve(RESOURCE_PATH + category + "/" + zip.getName()).toString())
						.put("zip_created_at", zip.getName().substring(0, zip.getName().length() - ".zip".length()))
						.put("zip_size", zip.length()));
			}
			version.put(category, zips);
		}
		return version;
	}

	/** SHA-1 of every zip's category, name and content; "" when the folder holds none. */
	private String resourceHash() throws IOException {
		MessageDigest digest;
		try {
			digest = MessageDigest.getInstance("SHA-1");
		} catch (NoSuchAlgorithmException e) {
			throw new IOException(e);
		}
		boolean any = false;
		for (String category : CATEGORIES) {
			for (File zip : zips(category)) {
				digest.update((category + "/" + zip.getName()).getBytes(StandardCharsets.UTF_8));
				digest.update(Files.readAllBytes(zip.toPath()));
				any = true;
			}
		}
		if (!any) {
			return "";
		}
		StringBuilder hex = new StringBuilder();
		for (byte b : digest.digest()) {
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}

	private File[] zips(String category) {
		File[] zips = new File(mFolder, category).listFiles((dir, name) -> name.endsWith(".zip"));
		if (zips == null) {
			return new File[0];
		}
		// Sorting fixes the name order that version.json lists and resourceHash digests, so the
		// same files give the same hash on every run.
		Arrays.sort(zips);
		return zips;
	}

	/** A zip of a category, or null: "<category>/<name>.zip" only. */
	private File resourceFile(String relative) {
		String[] parts = relative.split("/");
		// Only a known category and a name ending in .zip whose first character is not a dot pass;
		// a nested path or any other name gives null and so a 404.
		if (parts.length != 2 || !Arrays.asList(CATEGORIES).contains(parts[0]) || !parts[1].matches("[A-Za-z0-9_-][A-Za-z0-9._-]*\\.zip")) {
			return null;
		}
		File file = new File(new File(mFolder, parts[0]), parts[1]);
		return file.isFile() ? file : null;
	}
}
