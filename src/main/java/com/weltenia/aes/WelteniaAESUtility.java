/*
 * Turns bytes into text, either as Base64 on a single line or by reading them as UTF-8.
 */
package com.weltenia.aes;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

public class WelteniaAESUtility {

	/** Base64（改行なし）の文字列にする */
	public static String encodeToStringByBase64(byte[] data) {
		// NO_WRAP leaves out the line breaks that the default flags insert every 76 characters.
		return Base64.encodeToString(data, Base64.NO_WRAP);
	}

	/** UTF-8の文字列として読む */
	public static String encodeToStringByUTF8(byte[] data) {
		return new String(data, StandardCharsets.UTF_8);
	}
}
