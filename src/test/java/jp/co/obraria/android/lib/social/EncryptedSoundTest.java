/*
 * Plays encrypted sound through the JavaScript bridge that MainActivity registers under the name
 * android, using the players list, last() and state() from SoundTest. Each test opens a fresh main
 * screen, calls bridge methods as the page would, and checks the MediaPlayer shadows. Decrypting
 * and starting create new players, so a test keeps a reference to the player it wants to check
 * before the next call replaces last(). With Consts.setPlaySoundCryptMode(true), the main screen
 * registers JSBridgeCrypt instead, which the last two tests cover.
 */
package jp.co.obraria.android.lib.social;

import static jp.co.obraria.android.lib.social.SoundTest.last;
import static jp.co.obraria.android.lib.social.SoundTest.players;
import static jp.co.obraria.android.lib.social.SoundTest.state;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.webkit.WebView;

import java.io.File;

import jp.co.obraria.android.lib.social.file.Utils;
import jp.co.obraria.android.lib.social.sound.JSBridge;
import jp.co.obraria.android.lib.social.sound.JSBridgeCrypt;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Encrypted sound through the decryption stand-in, the crypt bridge, and the sound files' checks. */
@RunWith(RobolectricTestRunner.class)
public class EncryptedSoundTest {

	@Before
	public void prepareDataFolder() throws Exception {
		// Puts the sound files into the data folder before any main screen opens; the hash test
		// reads bgm_title.ogg from it.
		SoundTest.prepareDataFolder();
	}

	private static JSBridge soundBridge() {
		// This cast is used only where crypt mode has not been set; with the flag on, the same
		// lookup yields JSBridgeCrypt.
		return (JSBridge) shadowOf(MainScreenServerTest.webView(MainScreenServerTest.main(new Intent()))).getJavascriptInterface("android");
	}

	@Test
	public void encryptedBgmDecryptsStartsStopsAndStartsAgainById() {
		JSBridge sound = soundBridge();
		sound.decryptEncryptedBGMSoundFiles(new String[] { "bgm_title.ogg" });
		// The decrypt creates the title bgm's player, so last() taken right after it is the player
		// the start call plays.
		MediaPlayer title = last();
		sound.startEncryptedBGMSound("bgm_title.ogg", "loop");
		assertTrue(shadowOf(title).isReallyPlaying());
		assertTrue(title.isLooping());

		// Within this test, sound id 1 plays the title bgm. TestApp.idle(0) runs the pending
		// main-looper work that the stop needs before the player reaches END.
		sound.stopEncryptedBGMFromSoundId("1");
		TestApp.idle(0);
		assertEquals(ShadowMediaPlayer.State.END, state(title));

		// A player in END cannot play again, so the playing player seen here is a new one.
		sound.startEncryptedBGMFromSoundId("1");
		assertTrue(shadowOf(last()).isReallyPlaying());

		// started again and stopped: the playing one stops, though decrypting replaced it
		MediaPlayer playing = last();
		sound.startEncryptedBGMFromSoundId("1");
		sound.stopEncryptedBGMFromSoundId("1");
		TestApp.idle(0);
		assertFalse(shadowOf(playing).isReallyPlaying());
	}

	@Test
	public void decryptingOtherFilesReleasesUnusedPlayersAndTheNextBgmStopsTheFirst() {
		JSBridge sound = soundBridge();
		sound.startEncryptedBGMFromSoundId("1");
		MediaPlayer title = last();
		sound.decryptEncryptedBGMSoundFiles(new String[] { "se_decide.ogg", "bgm_event.ogg" });
		// The second-to-last player was created for se_decide.ogg, the first name of that decrypt.
		// Decrypting a list that leaves it out releases it to END, while the title bgm already
		// playing keeps playing.
		MediaPlayer unused = players.get(players.size() - 2);
		sound.decryptEncryptedBGMSoundFiles(new String[] { "bgm_event.ogg" });
		assertEquals(ShadowMediaPlayer.State.END, state(unused));
		assertTrue(shadowOf(title).isReallyPlaying());

		// Starting another bgm stops the first; the idle lets that stop run on the looper.
		sound.startEncryptedBGMSound("bgm_event.ogg", "loop");
		TestApp.idle(0);
		assertFalse(shadowOf(title).isReallyPlaying());
		assertTrue(shadowOf(last()).isReallyPlaying());
	}

	@Test
	public void endOfAnEncryptedBgmLeavesTheVoiceWithItsOwnPlayer() {
		JSBridge sound = soundBridge();
		sound.voiceSetting("ON");
		sound.startEncryptedVoiceFromSoundId("1");
		MediaPlayer voice = last();
		sound.decryptEncryptedBGMSoundFiles(new String[] { "bgm_title.ogg" });
		MediaPlayer bgm = last();
		sound.startEncryptedBGMSound("bgm_title.ogg", "");
		// Finishing the bgm fires its completion listener, which must leave the voice player alone
		// so that pauseVoice still reaches it and it ends up PAUSED.
		shadowOf(bgm).invokeCompletionListener();
		sound.pauseVoice();
		assertEquals(ShadowMediaPlayer.State.PAUSED, state(voice));
	}

	@Test
	public void encryptedVoiceStartsAndStopsById() {
		JSBridge sound = soundBridge();
		// This first start comes before the voice setting is ON; the player checked is the one
		// created by the start after it.
		sound.startEncryptedVoiceFromSoundId("1");
		sound.voiceSetting("ON");
		sound.startEncryptedVoiceFromSoundId("1");
		MediaPlayer voice = last();
		assertTrue(shadowOf(voice).isReallyPlaying());
		sound.stopEncryptedVoiceFromSoundId("1");
		assertEquals(ShadowMediaPlayer.State.END, state(voice));
		sound.startEncryptedVoiceFromSoundId("1");
		assertTrue(shadowOf(last()).isReallyPlaying());
	}

	@Test
	public void cryptBridgeInitsPlaysStopsAndReleasesItsFiles() {
		// Crypt mode makes the main screen register JSBridgeCrypt under android in place of
		// JSBridge.
		Consts.setPlaySoundCryptMode(true);
		MainActivity activity = MainScreenServerTest.main(new Intent());
		WebView web = MainScreenServerTest.webView(activity);
		JSBridgeCrypt crypt = (JSBridgeCrypt) shadowOf(web).getJavascriptInterface("android");

		// Playing before any init must not throw.
		crypt.playSoundFile("se_decide.ogg");
		crypt.initSoundFiles(new String[] { "bgm_title.ogg", "missing.ogg" });
		// Init stops at the first missing file and reports it through the page's initError with
		// that file's name; a list of present files calls initSuccess instead.
		assertEquals("javascript:initError({'code':'1','message':'FileIsNotFound','fileName':'missing.ogg'})", shadowOf(web).getLastLoadedUrl());
		crypt.initSoundFiles(new String[] { "bgm_title.ogg", "se_decide.ogg" });
		assertEquals("javascript:initSuccess()", shadowOf(web).getLastLoadedUrl());
		crypt.playSoundFile("missing.ogg");

		crypt.playSoundFile("se_decide.ogg");
		MediaPlayer se = last();
		assertTrue(shadowOf(se).isReallyPlaying());
		crypt.stopSoundFile("se_decide.ogg");
		assertEquals(ShadowMediaPlayer.State.END, state(se));
		crypt.playSoundFile("se_decide.ogg");
		MediaPlayer again = last();
		assertTrue(shadowOf(again).isReallyPlaying());
		crypt.releaseSoundFiles();
		assertEquals(ShadowMediaPlayer.State.END, state(again));
		// After releaseSoundFiles, a play creates no player, so the files must be initialised
		// again before they can sound.
		int created = players.size();
		crypt.playSoundFile("se_decide.ogg");
		assertEquals(created, players.size());
	}

	@Test
	public void soundFilesAreCheckedByHashAndKeptInsideTheDataFolder() {
		JSBridge sound = soundBridge();
		String hash = Utils.getSha1Hash(new File(TestApp.dataDir(), "bgm_title.ogg").getPath());
		// existsSoundFile returns 1 when the file's SHA-1 matches, and the upper-cased hash still
		// matching shows that case is ignored. It returns -1 when the file is present with another
		// hash, and 0 when the file is missing.
		assertEquals(1, sound.existsSoundFile("bgm_title.ogg", hash.toUpperCase()));
		assertEquals(-1, sound.existsSoundFile("bgm_title.ogg", "0000"));
		assertEquals(0, sound.existsSoundFile("bgm_none.ogg", hash));
		// This name resolves to x beside the data folder rather than inside it: up one level, back
		// into the folder, into bgm_title.ogg, then up twice. It is therefore treated as absent
		// and gives 0.
		assertEquals(0, sound.existsSoundFile("../" + TestApp.dataDir().getName() + "/bgm_title.ogg/../../x", hash));
		// getFilePath returns null for a name leading outside the data folder, and otherwise the
		// path under it, with subfolders allowed.
		assertNull(sound.getFilePath("../other/bgm_title.ogg"));
		assertEquals(new File(TestApp.dataDir(), "bgm/a.ogg").getPath(), sound.getFilePath("bgm/a.ogg"));

		Consts.setPlaySoundCryptMode(true);
		JSBridgeCrypt crypt = (JSBridgeCrypt) shadowOf(MainScreenServerTest.webView(MainScreenServerTest.main(new Intent()))).getJavascriptInterface("android");
		// The crypt bridge answers with the same three values, including 0 for a name outside the
		// folder.
		assertEquals(1, crypt.existsSoundFile("bgm_title.ogg", hash));
		assertEquals(-1, crypt.existsSoundFile("bgm_title.ogg", "0000"));
		assertEquals(0, crypt.existsSoundFile("../bgm_title.ogg", hash));
	}
}
