/*
 * Builds the JSON request bodies sent to the server, posts them asynchronously, and fetches JSON
 * synchronously by GET. Every builder wraps one {"action", optional "data"} entry in a "requests"
 * array and attaches the shared header from createJsonHeader, which carries the device id
 * encrypted under a fresh random IV. Builders return null on JSONException. postJson serializes a
 * built object and sends it with a custom user agent and an identity header, delivering the reply
 * to the caller's handler.
 */
package jp.co.obraria.android.lib.social;

import android.content.Context;

import com.weltenia.aes.WelteniaAES;
import com.weltenia.aes.WelteniaAESUtility;
import com.weltenia.aid.WelteniaAID;
import com.weltenia.commons.http.WelteniaAsyncHttpClient;
import com.weltenia.commons.http.WelteniaAsyncHttpResponseHandler;
import com.weltenia.commons.log.WelteniaDLog;
import com.weltenia.gcm.WelteniaGCMUtilities;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.UnsupportedCharsetException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {

	/**
	 * "token" and "time_stamp" are sent as empty strings and "request_encrypt_type" is fixed at 2.
	 * Returns null on JSONException; callers then put that null under "header", and org.json's put
	 * with a null value removes the key, so the header is simply missing.
	 */
	private static JSONObject createJsonHeader(Context pContext) {
		JSONObject jsonHeader = null;
		try {
			jsonHeader = new JSONObject();
			jsonHeader.put("token", "");
			jsonHeader.put("platform", "Google");
			jsonHeader.put("app_version", Consts.getAppVersionName());
			jsonHeader.put("request_encrypt_type", 2);
			jsonHeader.put("time_stamp", "");

			// create iv
			String iv = Utilities.createRandomString(16);

			// encrypt aid with the param encrypt key and iv
			try {
				// If reading the id or encrypting it fails, "uuid" is left out but "iv" is still
				// added.
				jsonHeader.put("uuid", WelteniaAESUtility.encodeToStringByBase64(WelteniaAES.encrypt(WelteniaAID.getWelteniaAID(pContext).getBytes(), Consts.getParamEncryptKey(), iv)));
			} catch(Exception ex) {
				Consts.saveException(ex);
			}
			jsonHeader.put("iv", iv);
		} catch (JSONException ex) {
			Consts.saveException(ex);
			jsonHeader = null;
		}
		return jsonHeader;
	}

	/**
	 * The "top" action carries no "data" object, unlike the other builders.
	 */
	public static JSONObject createTopJson(Context pContext) {
		JSONObject json = null;
		try {
			JSONObject jsonAppEntry = new JSONObject();
			jsonAppEntry.put("action", "top");
			JSONArray jsonRequests = new JSONArray();
			jsonRequests.put(jsonAppEntry);

			json = new JSONObject();
			json.put("requests", jsonRequests);
			json.put("header", createJsonHeader(pContext));
			WelteniaDLog.d(Consts.TAG, Utilities.appendStrings("JsonUtils#createTopJson() topJson = ", json.toString()));
		} catch (JSONException ex) {
			Consts.saveException(ex);
			json = null;
		}
		return json;
	}

	/**
	 * The serial code goes under data.serial_code for the "appEntry" action.
	 */
	public static JSONObject createPreRegistrationJson(Context pContext, String pSerialCode) {
		JSONObject json = null;
		try {
			JSONObject jsonData = new JSONObject();
			jsonData.put("serial_code", pSerialCode);
			JSONObject jsonAppEntry = new JSONObject();
			jsonAppEntry.put("action", "appEntry");
			jsonAppEntry.put("data", jsonData);
			JSONArray jsonRequests = new JSONArray();
			jsonRequests.put(jsonAppEntry);

			json = new JSONObject();
			json.put("requests", jsonRequests);
			json.put("header", createJsonHeader(pContext));
			WelteniaDLog.d(Consts.TAG, Utilities.appendStrings("JsonUtils#createPreRegistrationJson() preRegJson = ", json.toString()));
		} catch (JSONException ex) {
			Consts.saveException(ex);
			json = null;
		}
		return json;
	}

	/**
	 * The point id is sent as a JSON number under data.point_id for the "preBuyPoint" action.
	 */
	public static JSONObject createPaymentTokenJson(Context pContext, int pPointId) {
		JSONObject json = null;
		try {
			JSONObject jsonData = new JSONObject();
			jsonData.put("point_id", pPointId);
			JSONObject jsonAppEntry = new JSONObject();
			jsonAppEntry.put("action", "preBuyPoint");
			jsonAppEntry.put("data", jsonData);
			JSONArray jsonRequests = new JSONArray();
			jsonRequests.put(jsonAppEntry);

			json = new JSONObject();
			json.put("requests", jsonRequests);
			json.put("header", createJsonHeader(pContext));
			WelteniaDLog.d(Consts.TAG, Utilities.appendStrings("JsonUtils#createPaymentTokenJson() paymentTokenJson = ", json.toString()));
		} catch (JSONException ex) {
			Consts.saveException(ex);
			json = null;
		}
		return json;
	}

	/**
	 * The wire names differ from the parameter names: pOriginalJson is sent as "purchase_data" and
	 * pOrderId as "receipt_order_id". A null string argument makes org.json drop that key rather
	 * than send null.
	 */
	public static JSONObject createConfirmPaymentJson(Context pContext, String pReceipt, int pResult, String pPaymentToken, String pOriginalJson, String pSignature, String pOrderId) {
		JSONObject json = null;

		WelteniaDLog.d(Consts.TAG, Utilities.appendStrings("JsonUtils#createConfirmPaymentJson() receipt = ", pReceipt));
		WelteniaDLog.d(Consts.TAG, Utilities.appendStrings("JsonUtils#createConfirmPaymentJson() result = ", String.valueOf(pResult)));
		WelteniaDLog.d(Consts.TAG, Utilities.appendStrings("JsonUtils#createConfirmPaymentJson() paymentToken = ", pPaymentToken));
		WelteniaDLog.d(Consts.TAG, Utilities.appendStrings("JsonUtils#createConfirmPaymentJson() originalJson = ", pOriginalJson));
		WelteniaDLog.d(Consts.TAG, Utilities.appendStrings("JsonUtils#createConfirmPaymentJson() signature = ", pSignature));
		WelteniaDLog.d(Consts.TAG, Utilities.appendStrings("JsonUtils#createConfirmPaymentJson() orderId = ", pOrderId));

		try {
			JSONObject jsonData = new JSONObject();
			jsonData.put("receipt", pReceipt);
			jsonData.put("result", pResult);
			jsonData.put("payment_token", pPaymentToken);
			jsonData.put("purchase_data", pOriginalJson);
			jsonData.put("signature", pSignature);
			jsonData.put("receipt_order_id", pOrderId);

			JSONObject jsonAppEntry = new JSONObject();
			jsonAppEntry.put("action", "buyPoint");
			jsonAppEntry.put("data", jsonData);
			JSONArray jsonRequests = new JSONArray();
			jsonRequests.put(jsonAppEntry);

			json = new JSONObject();
			json.put("requests", jsonRequests);
			json.put("header", createJsonHeader(pContext));
			WelteniaDLog.d(Consts.TAG, Utilities.appendStrings("JsonUtils#createConfirmPaymentJson() confirmPaymentJson = ", json.toString()));
		} catch (JSONException ex) {
			Consts.saveException(ex);
			json = null;
		}
		return json;
	}

	/**
	 * pJson must not be null, because a builder's null result would throw NullPointerException at
	 * toString. If the identity header cannot be built, the post is still sent without it.
	 */
	public static void postJson(Context pContext, String pURL, JSONObject pJson, WelteniaAsyncHttpResponseHandler pResponseHandler) {
		WelteniaAsyncHttpClient client = new WelteniaAsyncHttpClient();
		// The user agent is built by joining the library agent, Consts.UA_SUFFIX and the app's
		// version name.
		client.setUserAgent(Utilities.appendStrings(WelteniaGCMUtilities.getUserAgent(pContext), Consts.UA_SUFFIX, Utilities.getVersionName(pContext)));
		try {
			client.addHeader(Consts.CY_IDENTIFY, Utilities.formatCyIdentify(WelteniaAID.getWelteniaAID(pContext)));
		} catch(Exception ex) {
			Consts.saveException(ex);
		}
		try {
			// The body is the UTF-8 JSON text sent with content type application/json; the
			// response or failure is reported only through pResponseHandler.
			client.post(pContext, pURL, new StringEntity(pJson.toString(), "UTF-8"), "application/json", pResponseHandler);
		} catch (UnsupportedCharsetException ex) {
			Consts.saveException(ex);
		}
	}

	/**
	 * Blocks on the network, so it must run off the main thread. Connect and read timeouts are
	 * both 1000 ms. Lines of the body are joined without newlines, which JSON parsing does not
	 * need.
	 */
	public static JSONObject getJSONFromUrl(String url) {
		HttpClient objHttp = new DefaultHttpClient();
		HttpParams params = objHttp.getParams();
		HttpConnectionParams.setConnectionTimeout(params, 1000);
		HttpConnectionParams.setSoTimeout(params, 1000);
		try {

			String sReturn = "";
			HttpGet objGet = new HttpGet(url);
			HttpResponse objResponse = objHttp.execute(objGet);

			// For any status of 400 or above, sReturn stays empty, so parsing it below throws and
			// the method returns null.
			if (objResponse.getStatusLine().getStatusCode() < HttpStatus.SC_BAD_REQUEST) {

				InputStream objStream = objResponse.getEntity().getContent();
				InputStreamReader objReader = new InputStreamReader(objStream);
				BufferedReader objBuf = new BufferedReader(objReader);
				StringBuilder objJson = new StringBuilder();
				while (true) {

					String sLine = objBuf.readLine();
					if (sLine == null) {
						break;
					}

					objJson.append(sLine);
				}

				sReturn = objJson.toString();
				objStream.close();
			}

			return new JSONObject(sReturn);
		} catch (Exception ex) {
			// Timeouts, I/O errors and invalid JSON all end here, and the method returns null
			// after the exception is saved.
			Consts.saveException(ex);
		}
		return null;

	}

}
