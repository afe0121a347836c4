/*
 * Encrypts bytes with AES in CBC mode with PKCS5 padding. The key and IV come in as strings, and
 * their UTF-8 bytes are used directly. A new Cipher is made on each call, so calls share no state.
 */
package com.weltenia.aes;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES（CBC, PKCS5Padding）による暗号化．
 */
public class WelteniaAES {

	/**
	 * @param data 平文
	 * @param key 鍵（16, 24, 32バイト）
	 * @param iv 初期化ベクトル（16バイト）
	 * @return 暗号文
	 * @throws Exception 鍵やIVが不正な場合
	 */
	public static byte[] encrypt(byte[] data, String key, String iv) throws Exception {
		// PKCS5 padding always adds 1 to 16 bytes, so 20 bytes of plain text give 32 bytes of
		// cipher text, and exactly 16 bytes also give 32.
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		// The UTF-8 byte length, not the character count, must be 16, 24 or 32 for the key and 16
		// for the IV; a multi-byte character counts as two or three bytes.
		cipher.init(Cipher.ENCRYPT_MODE,
				new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"),
				new IvParameterSpec(iv.getBytes(StandardCharsets.UTF_8)));
		return cipher.doFinal(data);
	}
}
