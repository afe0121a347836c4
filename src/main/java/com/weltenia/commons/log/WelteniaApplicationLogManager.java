/*
 * Keeps an app log as one JSON array string in private preferences. addLog reads the whole array,
 * appends an entry with time, tag and message, and writes it back.
 * getAllLogsJsonStringBase64Encoded returns the array as single-line Base64 of its UTF-8 text.
 * Both methods are synchronized on the class, so one thread's read-modify-write cannot lose
 * another's entry. Nothing here trims or clears the array.
 */
package com.weltenia.commons.log;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * アプリのログ（時刻，タグ，メッセージ）をアプリ領域に保存し，送信用にまとめて返す．
 */
public class WelteniaApplicationLogManager {
	private static final String PREFS_NAME = "weltenia_application_log";
	private static final String KEY_LOGS = "logs";

	public static synchronized void addLog(Context context, String tag, String message) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		JSONArray logs = readLogs(prefs);
		try {
			JSONObject entry = new JSONObject();
			entry.put("time", System.currentTimeMillis());
			entry.put("tag", tag);
			entry.put("message", message);
			logs.put(entry);
		} catch (JSONException e) {
			WelteniaDLog.e(tag, e.toString());
			return;
		}
		// commit writes synchronously, so the entry is stored before addLog returns.
		prefs.edit().putString(KEY_LOGS, logs.toString()).commit();
	}

	/**
	 * @return 保存されたすべてのログのJSON配列をBase64にした文字列
	 */
	public static synchronized String getAllLogsJsonStringBase64Encoded(Context context) {
		// With no logs stored, the result is the Base64 of "[]".
		JSONArray logs = readLogs(context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE));
		return Base64.encodeToString(logs.toString().getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
	}

	private static JSONArray readLogs(SharedPreferences prefs) {
		try {
			// A missing value parses as the empty array. Unparseable text also yields an empty
			// array, so the next addLog overwrites the old text.
			return new JSONArray(prefs.getString(KEY_LOGS, "[]"));
		} catch (JSONException e) {
			return new JSONArray();
		}
	}
}
