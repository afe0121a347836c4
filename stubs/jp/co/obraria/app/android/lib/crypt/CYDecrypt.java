/*
 * Stand-in for the sound decryption library. The encryption hides the game's resources, so nothing is
 * decoded here: each call returns a MediaPlayer prepared on the file as it is.
 */
package jp.co.obraria.app.android.lib.crypt;

import android.media.MediaPlayer;

import java.io.IOException;

public class CYDecrypt {

	public MediaPlayer CYLoadMediaPlayFromEncrypted(String path) throws IOException {
		MediaPlayer player = new MediaPlayer();
		player.setDataSource(path);
		player.prepare();
		return player;
	}

	/** The key is not used: nothing is decoded. */
	public MediaPlayer CYLoadMediaPlayFromEncryptedWithKey(String path, String key) throws IOException {
		return CYLoadMediaPlayFromEncrypted(path);
	}
}
