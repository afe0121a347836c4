/*
 * Static helpers for the social library: version lookup, building the encrypted identity header,
 * posting app logs and push-check requests, resolving the main activity class from manifest
 * metadata, reading asset text, random strings, a connectivity check and string joining.
 * sendAppLog and sendCheckCustomPushRequest both get the device id and pass it through
 * formatCyIdentify, which uses createRandomString for the IV. Most failures are recorded with
 * Consts.saveException and replaced by a fallback value rather than thrown.
 */
package jp.co.obraria.android.lib.social;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.widget.Toast;

import com.weltenia.aes.WelteniaAES;
import com.weltenia.aes.WelteniaAESUtility;
import com.weltenia.aid.WelteniaAID;
import com.weltenia.commons.http.WelteniaAsyncHttpClient;
import com.weltenia.commons.http.WelteniaAsyncHttpResponseHandler;
import com.weltenia.commons.http.WelteniaRequestParams;
import com.weltenia.commons.log.WelteniaApplicationLogManager;
import com.weltenia.commons.log.WelteniaDLog;
import com.weltenia.gcm.WelteniaGCMUtilities;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.SecureRandom;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Set;

import org.apache.http.Header;

/**
 * 汎用的なメソッドを格納するクラスです。
 *
 */

@SuppressLint({"WorldReadableFiles","WorldWriteableFiles"})
public class Utilities {

	/**
	 * バージョン情報を取得する。（PackageInfo#versionNameの値から取得し、取れなければ1.0にする）
	 */
	public static String getVersionName(Context context) {
		String version;
		try {
			//application version info
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
			version = pInfo.versionName;

		} catch (Exception e) {
			Consts.saveException(e);
			WelteniaApplicationLogManager.addLog(context, Consts.TAG_IAB, appendStrings("Utilities#getVersionName() Exception : ", e.getMessage()));
			// Any exception from the package lookup yields "1.0".
			version = "1.0";
		}

		return version;
	}

	/**
	 * APIサーバーに送信する際に利用するX-CY-IDENTIFYを作成する
	 * @param id アプリからジェネレートされたユニークID
	 * @return アプリからジェネレートされたユニークIDと、追加される現在時刻をAESで暗号化し、暗号化に使った値と共にフォーマッティングされた値を返す。
	 */
	public static String formatCyIdentify(String id) {

		// Gives 14 digits in the device's default time zone, appended to the id below.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		String nowTimeStr = sdf.format(new Timestamp(new Date().getTime()));

		// StringBuffer appends a null id as "null", so a failed id lookup still produces a value
		// to encrypt.
		String cyID = appendStrings(id, "__", nowTimeStr);

		String encIv = "";
		String encId = "";
		String cyIdentify = "";

		try {
			// A fresh 16-character IV on each call makes the same id encrypt differently each
			// time.
			encIv = createRandomString(16);
			WelteniaDLog.d(Consts.TAG, appendStrings("Utilities#formatCyIdentify() encIv : ", encIv));

			encId = WelteniaAESUtility.encodeToStringByBase64(WelteniaAES.encrypt(cyID.getBytes(), Consts.getParamEncryptKey(), encIv));
			WelteniaDLog.d(Consts.TAG, appendStrings("Utilities#formatCyIdentify() encId : ", encId));

			// The result has the form Base64 ciphertext, "__", then the plain IV; if encryption
			// throws, the empty string is returned.
			cyIdentify = appendStrings(encId, "__", encIv);
			WelteniaDLog.d(Consts.TAG, appendStrings("Utilities#formatCyIdentify() cyIdentify : ", cyIdentify));

		} catch (Exception e) {
			Consts.saveException(e);
		}

		return cyIdentify;
	}

	/**
	 * Log送信のメソッド
	 * @param context
	 */
	public static void sendAppLog(final Context context) {
		String eventLogStr = WelteniaApplicationLogManager.getAllLogsJsonStringBase64Encoded(context);

		WelteniaRequestParams reqParams = new WelteniaRequestParams();
		// The whole stored log, as Base64-encoded JSON, goes in the single "q" parameter.
		reqParams.put("q", eventLogStr);
		
		// WelteniaAIDを取得
		String id = null;
		
		try {
			id = WelteniaAID.getWelteniaAID(context);
		} catch (Exception e) {
			Consts.saveException(e);
		}
		WelteniaAsyncHttpClient client = new WelteniaAsyncHttpClient();
		// The user agent is the GCM user agent, then UA_SUFFIX, then the version name.
		client.setUserAgent(appendStrings(WelteniaGCMUtilities.getUserAgent(context), Consts.UA_SUFFIX, Utilities.getVersionName(context)));
		client.addHeader(Consts.CY_IDENTIFY, Utilities.formatCyIdentify(id));

		WelteniaDLog.d(Consts.TAG, appendStrings("Utilities#sendAppLog() ua : ", WelteniaGCMUtilities.getUserAgent(context)));
		WelteniaDLog.d(Consts.TAG, appendStrings("Utilities#sendAppLog() Consts.LOG_API : ", Consts.LOG_API));
		WelteniaDLog.d(Consts.TAG, appendStrings("Utilities#sendAppLog() encodedString : ", eventLogStr));

		client.post(Consts.LOG_API, reqParams, new WelteniaAsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] response) {
				WelteniaDLog.d(Consts.TAG, appendStrings("Utilities#sendAppLog() statusCode : ", String.valueOf(statusCode)));
				WelteniaDLog.d(Consts.TAG, appendStrings("Utilities#sendAppLog() content : ", new String(response)));
				// A toast appears only on success; failures are ignored silently.
				Toast.makeText(context, R.string.lib_social_sent_applog, Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable e) {
			}
		});
	}

	/**
	 * ゲーム本編のMainActivityクラスを取得するためのメソッド
	 * メタデータ「custommainactivity」が指定されていればそのクラスを、なければMainActivityを返す。
	 */
	public static Class<?> getMainActivityClass(Context context) {
		Bundle bundle;
		try {
			ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA);
			bundle = appInfo.metaData;
			if (bundle != null) {
				Set<String> keys = bundle.keySet();
				Iterator<String> iterator = keys.iterator();
				while (iterator.hasNext()) {
					String key = iterator.next();
					String customValue;
					// The key is matched case-insensitively and the first match is returned; its
					// value must be a fully qualified class name. Missing metadata, a missing key
					// or an unknown class falls back to MainActivity.
					if (key.equalsIgnoreCase("custommainactivity")) {
						customValue = bundle.getString(key);
						return Class.forName(customValue);
					}
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
			Consts.saveException(e);
			WelteniaDLog.e(Consts.TAG, appendStrings("Utilities#getMainActivityClass() NameNotFoundException = ", e.toString()));
		} catch (ClassNotFoundException e) {
			Consts.saveException(e);
			WelteniaDLog.e(Consts.TAG, appendStrings("Utilities#getMainActivityClass() ClassNotFoundException = ", e.toString()));
		}
		
		return MainActivity.class;
	}
	
	public static void sendPushInfo(Context context) {
		// The start and close checks need both the custom-push and viewed flags; the push-bar
		// check needs only the custom-push flag. Button checks append "/2" and the push-bar check
		// "/1", and both start and push-bar checks use startCheckUrl.
		if (WelteniaGCMUtilities.IS_CUSTOM_PUSH) {
			if (WelteniaGCMUtilities.CUSTOM_PUSH_VIEWED) {
				if (WelteniaGCMUtilities.START_BUTTON_PUSHED) {
					sendCheckCustomPushRequest(context, appendStrings(WelteniaGCMUtilities.NOTIFICATION_PARAM.getString("startCheckUrl"), "/2"));
				}
				if (WelteniaGCMUtilities.CLOSE_BUTTON_PUSHED) {
					sendCheckCustomPushRequest(context, appendStrings(WelteniaGCMUtilities.NOTIFICATION_PARAM.getString("closeCheckUrl"), "/2"));
					
				}
			}
			if (WelteniaGCMUtilities.PUSH_BAR_PUSHED) {
				sendCheckCustomPushRequest(context, appendStrings(WelteniaGCMUtilities.NOTIFICATION_PARAM.getString("startCheckUrl"), "/1"));
			}
		}		
	}
	
	public static void sendCheckCustomPushRequest(Context context, String url) {

		// WelteniaAIDを取得
		String id = null;
		
		try {
			id = WelteniaAID.getWelteniaAID(context);
		} catch (Exception e) {
			Consts.saveException(e);
		}

		WelteniaAsyncHttpClient client = new WelteniaAsyncHttpClient();
		// Only the identity header is set here, with no user agent; the body is null and the
		// response is ignored.
		client.addHeader(Consts.CY_IDENTIFY, Utilities.formatCyIdentify(id));

		client.post(context, url, null, new WelteniaAsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] response) {
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable e) {
			}
		});
	}

	/**
	 * assetsフォルダからテキストファイルを取得する。一行ごとに取得して改行を挿入する。
	 * 
	 * @param context
	 *            コンテキスト
	 * @param fileName
	 *            ファイル名
	 * @return 取得したテキスト
	 */
	public static String getAssetsFile(Context context, String fileName) {
		InputStream is = null;
		BufferedReader br = null;
		String text = "";

		try {
			// The inner finally closes the streams even when reading fails, and the outer catch
			// absorbs close errors. A missing file gives "", and a failure partway through keeps
			// the text read so far.
			try {
				is = context.getAssets().open(fileName);
				br = new BufferedReader(new InputStreamReader(is));
				String str;
				while ((str = br.readLine()) != null) {
					// Every line, including the last, ends with "\n": a file of "a" and "b"
					// becomes "a\nb\n".
					text += appendStrings(str, "\n");
				}
			} finally {
				if (is != null) {
					is.close();
				}
				if (br != null) {
					br.close();
				}
			}
		} catch (Exception e) {
			Consts.saveException(e);
		}

		return text;
	}

	/**
	 * ランダム文字列を作成するメソッド
	 * @param strLength 文字列の長さ
	 * @return ランダム文字列
	 */
	public static String createRandomString(int strLength) {
		String randomStr = "";

		// 62 characters, so nextInt(62) picks each one with equal chance; a zero or negative
		// length returns "".
		String baseStr = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
		char[] material = baseStr.toCharArray();

		SecureRandom r = new SecureRandom();
		for (int i = 0; i < strLength; i++) {
			randomStr = appendStrings(randomStr, String.valueOf(material[r.nextInt(baseStr.length())]));
		}

		return randomStr;
	}

	public static boolean netWorkCheck(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connectivityManager.getActiveNetworkInfo();
		// Returns false when there is no active network.
		if (info != null) {
			return info.isConnected();
		} else {
			return false;
		}
	}

	/**
	 * 複数の文字列をStringBufferで結合して返却するメソッド
	 * @param strings 結合したい文字列
	 * @return result 結合済みの文字列
	 */
	public static String appendStrings(String... strings) {
		// Null arguments are appended as "null"; no arguments gives "".
		StringBuffer sb = new StringBuffer();
		for (String str: strings) {
			sb.append(str);
		}

		return sb.toString();
	}
}
