/*
 * Exercises the page's JSBridge sound calls against files in the app's data folder. BGM and voice
 * run on MediaPlayer, each new one recorded in players by a create listener; SE run on a SoundPool
 * whose shadow, RecordingSoundPool, writes each stream call to calls. openMainScreen prepares the
 * folder, clears calls, builds MainActivity and takes its "android" bridge before each test.
 * last() and several checks idle the main looper before reading player state.
 */
package jp.co.obraria.android.lib.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.SoundPool;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import jp.co.obraria.android.lib.social.file.AsyncAssetsExtractorTask;
import jp.co.obraria.android.lib.social.sound.JSBridge;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSoundPool;

/** BGM, SE and voice of the page's sound bridge, by name and by sound id, on files in the data folder. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SoundTest.RecordingSoundPool.class)
public class SoundTest {

	/** Robolectric's SoundPool, with a stream id for each play and a record of what is done to streams. */
	@Implements(SoundPool.class)
	public static class RecordingSoundPool extends ShadowSoundPool {
		/**
		 * Static so tests can read it; it spans every SoundPool built in a test and is cleared by
		 * the test, not per pool.
		 */
		static final List<String> calls = new ArrayList<String>();
		/**
		 * Counts plays on this pool only, so stream ids start at 1 for every new SoundPool, as the
		 * menu test relies on.
		 */
		private int streams = 0;

		@Implementation
		@Override
		protected int _play(int soundId, float left, float right, int priority, int loop, float rate) {
			// super keeps Robolectric's own play record; the id returned is the local count, 1 for
			// the first play, 2 for the second.
			super._play(soundId, left, right, priority, loop, rate);
			streams++;
			calls.add("play " + streams + " loop " + loop);
			return streams;
		}

		@Implementation
		protected void stop(int streamId) {
			// These overrides only record the call and do not call super, so the list is the exact
			// trace the tests compare.
			calls.add("stop " + streamId);
		}

		@Implementation
		protected void pause(int streamId) {
			calls.add("pause " + streamId);
		}

		@Implementation
		protected void resume(int streamId) {
			calls.add("resume " + streamId);
		}

		@Implementation
		protected void setLoop(int streamId, int loop) {
			calls.add("loop " + streamId + " " + loop);
		}

		@Implementation
		protected void autoPause() {
			calls.add("autoPause");
		}

		@Implementation
		protected void autoResume() {
			calls.add("autoResume");
		}
	}

	static final List<MediaPlayer> players = new ArrayList<MediaPlayer>();
	private ActivityController<MainActivity> controller;
	private JSBridge sound;

	/** The default files extracted by the app, sound files as a download leaves them, players that play them. */
	static void prepareDataFolder() throws Exception {
		TestApp.mountStorage();
		// Extracts the bundled defaultFile assets, waits up to 10 s for voice.json, then writes
		// each sound file with its own name as content.
		new AsyncAssetsExtractorTask(TestApp.context(), "defaultFile", 1).execute();
		TestApp.waitFor(() -> new File(TestApp.dataDir(), "voice.json").exists(), 10000);
		for (String name : new String[] { "bgm_title.ogg", "bgm_event.ogg", "se_decide.ogg", "se_cancel.ogg", "voice_title.ogg" }) {
			Files.write(new File(TestApp.dataDir(), name).toPath(), name.getBytes(StandardCharsets.UTF_8));
		}
		players.clear();
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
	}

	@Before
	public void openMainScreen() throws Exception {
		prepareDataFolder();
		RecordingSoundPool.calls.clear();
		controller = Robolectric.buildActivity(MainActivity.class, new Intent()).setup();
		sound = (JSBridge) shadowOf(MainScreenServerTest.webView(controller.get())).getJavascriptInterface("android");
	}

	@After
	public void resetSettings() {
		Consts.setPlayedMenuSoundMode(false);
		Consts.setMenuSoundFileName("");
	}

	static MediaPlayer last() {
		// Runs what is due on the main looper first so a player created by posted work is counted;
		// with no player yet this throws IndexOutOfBoundsException.
		TestApp.idle(0);
		return players.get(players.size() - 1);
	}

	static ShadowMediaPlayer.State state(MediaPlayer player) {
		return shadowOf(player).getState();
	}

	@Test
	public void bgmPlaysOnceOrLoopsAndTheNextFileFadesTheFirstOut() {
		sound.playSoundFile("bgm_title.ogg", "");
		MediaPlayer title = last();
		assertTrue(shadowOf(title).isReallyPlaying());
		// An empty mode plays once and "loop" loops; the start volume is only checked to be above
		// 0.8.
		assertFalse(title.isLooping());
		assertTrue(shadowOf(title).getLeftVolume() > 0.8f);

		sound.playSoundFile("bgm_event.ogg", "loop");
		MediaPlayer event = last();
		// Asking for another file leaves the first player released (END) and the new one playing.
		assertEquals(ShadowMediaPlayer.State.END, state(title));
		assertTrue(shadowOf(event).isReallyPlaying());
		assertTrue(event.isLooping());

		sound.stopSoundFile("bgm_event.ogg");
		TestApp.idle(0);
		assertEquals(ShadowMediaPlayer.State.STOPPED, state(event));
	}

	@Test
	public void bgmPausesAndResumesWithTheMainScreen() {
		sound.playSoundFile("bgm_title.ogg", "loop");
		MediaPlayer title = last();
		controller.pause();
		assertEquals(ShadowMediaPlayer.State.PAUSED, state(title));
		controller.resume();
		TestApp.idle(0);
		assertTrue(shadowOf(title).isReallyPlaying());

		// another file asked for while paused replaces the first on resume
		controller.pause();
		sound.playSoundFile("bgm_event.ogg", "loop");
		controller.resume();
		assertEquals(ShadowMediaPlayer.State.END, state(title));
		assertTrue(shadowOf(last()).isReallyPlaying());
	}

	@Test
	public void soundAndVoiceSettingsAreKeptAndSoundOffReleasesThePlayer() {
		sound.playSoundFile("bgm_title.ogg", "loop");
		MediaPlayer title = last();
		// OFF and ON are saved in app_setting; with sound off the next BGM request releases the
		// playing player instead of starting one.
		sound.soundSetting("OFF");
		sound.voiceSetting("ON");
		android.content.SharedPreferences settings = TestApp.context().getSharedPreferences("app_setting", Context.MODE_PRIVATE);
		assertFalse(settings.getBoolean("sound_setting_key", true));
		assertTrue(settings.getBoolean("voice_setting_key", false));

		sound.playSoundFile("bgm_title.ogg", "loop");
		assertEquals(ShadowMediaPlayer.State.END, state(title));
		int created = players.size();
		JSBridge next = (JSBridge) shadowOf(MainScreenServerTest.webView(MainScreenServerTest.main(new Intent()))).getJavascriptInterface("android");
		next.playSoundFile("bgm_title.ogg", "loop");
		TestApp.idle(0);
		// A new main screen with sound saved as off creates no player.
		assertEquals(created, players.size());
	}

	@Test
	public void globalVolumeTakesOnlyNumbersFromZeroToOne() {
		sound.playSoundFile("bgm_title.ogg", "loop");
		MediaPlayer title = last();
		sound.setGlobalBGMVolume("0.3");
		// Text that is not a number and 1.5, above the 0 to 1 range, are both rejected, so the
		// volume stays at 0.3.
		sound.setGlobalBGMVolume("loud");
		sound.setGlobalBGMVolume("1.5");
		assertEquals(0.3f, shadowOf(title).getLeftVolume(), 0.0001f);
	}

	@Test
	public void seStreamsPlayPauseResumeLoopAndStopOldestFirst() {
		sound.initSESoundFiles(new String[] { "se_decide.ogg", "se_cancel.ogg" });
		sound.playSESoundFile("se_decide.ogg", "loop");
		sound.playSESoundFile("se_decide.ogg", "");
		sound.pauseSESoundFile("se_decide.ogg");
		sound.resumeSESoundFile("se_decide.ogg");
		sound.setSESoundLoop("se_decide.ogg", "");
		sound.stopSESoundFile("se_decide.ogg");
		sound.playSESoundFile("se_cancel.ogg", "");
		// Traced: a "loop" play gets loop -1 and an empty one 0; pause, resume and setLoop reach
		// every stream of the file in stream order; stop by name stops only the oldest, stream 1;
		// se_cancel then gets stream 3.
		assertEquals("[play 1 loop -1, play 2 loop 0, pause 1, pause 2, resume 1, resume 2, loop 1 0, loop 2 0, stop 1, play 3 loop 0]",
				RecordingSoundPool.calls.toString());
		RecordingSoundPool.calls.clear();
		sound.stopSESoundFile("unknown.ogg");
		// A name with no streams stops every stream still held, 2 and 3, compared as a set since
		// their order is not fixed.
		assertEquals(new java.util.HashSet<String>(java.util.Arrays.asList("stop 2", "stop 3")), new java.util.HashSet<String>(RecordingSoundPool.calls));

		RecordingSoundPool.calls.clear();
		controller.pause();
		controller.resume();
		// The screen's pause and resume reach the pool as autoPause and autoResume; once the files
		// are released, a play adds nothing.
		sound.releaseSESoundFiles();
		sound.playSESoundFile("se_decide.ogg", "");
		assertEquals("[autoPause, autoResume]", RecordingSoundPool.calls.toString());
	}

	@Test
	public void menuButtonPlaysTheMenuSoundWhenSet() {
		Consts.setPlayedMenuSoundMode(true);
		Consts.setMenuSoundFileName("se_decide.ogg");
		MainActivity activity = MainScreenServerTest.main(new Intent());
		activity.findViewById(R.id.lib_social_01).performClick();
		assertEquals("[play 1 loop 0]", RecordingSoundPool.calls.toString());

		// without the page's sound bridge the menu plays nothing
		Consts.setPlaySoundMode(false);
		MainScreenServerTest.main(new Intent()).findViewById(R.id.lib_social_01).performClick();
		assertEquals("[play 1 loop 0]", RecordingSoundPool.calls.toString());
	}

	@Test
	public void voicePlaysByNameAndByIdAndStopsById() {
		sound.voiceSetting("ON");
		sound.playVoiceSoundFile("voice_title.ogg", "");
		MediaPlayer byName = last();
		assertTrue(shadowOf(byName).isReallyPlaying());

		// Playing by id ends the voice played by name and starts a new player at full volume;
		// stopping by the same id leaves it STOPPED.
		sound.startVoiceFromSoundId("1");
		MediaPlayer byId = last();
		assertEquals(ShadowMediaPlayer.State.END, state(byName));
		assertTrue(shadowOf(byId).isReallyPlaying());
		assertEquals(1.0f, shadowOf(byId).getLeftVolume(), 0.0001f);

		sound.stopVoiceFromSoundId("1");
		assertEquals(ShadowMediaPlayer.State.STOPPED, state(byId));
	}

	@Test
	public void soundIdsPlayAndStopBgmAndSeFromSoundJson() {
		sound.startBGMFromSoundId("1");
		MediaPlayer bgm = last();
		assertTrue(bgm.isLooping());
		assertTrue(shadowOf(bgm).isReallyPlaying());
		sound.stopBGMFromSoundId("1");
		TestApp.idle(0);
		assertEquals(ShadowMediaPlayer.State.STOPPED, state(bgm));

		sound.initSEFromSoundId("2");
		sound.startSEFromSoundId("2");
		sound.stopSEFromSoundId("2");
		// Id 99 starts neither an SE play nor a new BGM player, so calls holds only the id-2 play
		// and stop, and last() is still the BGM.
		sound.startSEFromSoundId("99");
		sound.startBGMFromSoundId("99");
		assertEquals("[play 1 loop 0, stop 1]", RecordingSoundPool.calls.toString());
		assertEquals(bgm, last());
	}
}
