/*
 * Launches the app as Android would and checks two splash jobs: the default files are extracted
 * once, with a marker kept in the default preferences, and the title call and title BGM play when
 * Consts names them and sound is on. Players are collected per test through the MediaPlayer create
 * listener.
 */
package jp.co.obraria.android.lib.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.MediaPlayer;
import android.preference.PreferenceManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The splash: default files extracted once per version, the title call and title BGM. */
@RunWith(RobolectricTestRunner.class)
public class SplashSoundTest {
	private final List<MediaPlayer> players = new ArrayList<MediaPlayer>();

	@Before
	public void recordPlayers() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
	}

	@After
	public void resetSettings() {
		Consts.setTitleCallVoiceArray(null);
		Consts.setTitleSoundFileName("");
	}

	@SuppressWarnings("deprecation")
	@Test
	public void defaultFilesAreExtractedOncePerVersionCode() throws Exception {
		TestApp.launch();
		File soundJson = new File(TestApp.dataDir(), "sound.json");
		TestApp.waitFor(() -> new File(TestApp.dataDir(), "voice.json").exists() && soundJson.exists(), 10000);
		// Extraction runs on a background thread, so the test polls until both files exist and
		// lib_social_defaultFile holds 1000000.
		TestApp.waitFor(() -> PreferenceManager.getDefaultSharedPreferences(TestApp.context()).getInt("lib_social_defaultFile", -1) == 1000000, 10000);

		// With sound.json removed, a second launch gets 1000 ms of looper time plus 500 ms of real
		// time for background work, and the file must stay missing.
		soundJson.delete();
		TestApp.launch();
		TestApp.idle(1000);
		Thread.sleep(500);
		TestApp.idle(0);
		assertFalse(soundJson.exists());
	}

	@Test
	public void titleCallAndTitleBgmPlayWhenSetAndSoundIsOn() throws Exception {
		Consts.setTitleCallVoiceArray(new String[] { "title_call.wav" });
		Consts.setTitleSoundFileName("title_bgm.wav");
		TestApp.launch();
		// The title call is created first and plays once; the title BGM comes second and loops.
		assertEquals(2, players.size());
		assertTrue(shadowOf(players.get(0)).isReallyPlaying());
		assertFalse(players.get(0).isLooping());
		assertTrue(shadowOf(players.get(1)).isReallyPlaying());
		assertTrue(players.get(1).isLooping());

		players.clear();
		// With sound_setting_key false in app_setting, a launch creates no player.
		TestApp.context().getSharedPreferences("app_setting", Context.MODE_PRIVATE).edit().putBoolean("sound_setting_key", false).commit();
		TestApp.launch();
		assertTrue(players.isEmpty());
	}
}
