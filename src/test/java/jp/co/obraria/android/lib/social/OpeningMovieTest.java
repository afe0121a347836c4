/*
 * Checks the opening movie end to end: MainActivity starts VideoPlayerActivity for a result when
 * Consts says a video plays, and the player answers with a "result" extra that MainActivity stores
 * so the movie is not started again. The player's MediaPlayer and SurfaceView are read from
 * VideoPlayerActivity's static fields, and the test itself fires the surface, prepared, completion
 * and error callbacks.
 */
package jp.co.obraria.android.lib.social;

import static jp.co.obraria.android.lib.social.MainScreenServerTest.main;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.view.KeyEvent;
import android.view.SurfaceHolder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;

/** The opening movie: played once, skipped with back only when allowed. */
@RunWith(RobolectricTestRunner.class)
public class OpeningMovieTest {

	@After
	public void resetSettings() {
		// Both flags are static on Consts and would otherwise carry into the next test.
		Consts.setPlayingVideo(false);
		Consts.setMovieSkip(false);
	}

	@Test
	public void movieOpensPlaysSkipsWhenAllowedAndIsNotShownAgain() {
		Consts.setPlayingVideo(true);
		MainActivity activity = main(new Intent());
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(VideoPlayerActivity.class.getName(), started.intent.getComponent().getClassName());

		VideoPlayerActivity player = player(started.intent);
		shadowOf(VideoPlayerActivity.mMediaPlayer).invokePreparedListener();
		assertTrue(shadowOf(VideoPlayerActivity.mMediaPlayer).isReallyPlaying());

		KeyEvent back = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
		// Back is ignored while skipping is off; once Consts allows it, back finishes the player
		// with RESULT_CANCELED and "push backbutton".
		player.dispatchKeyEvent(back);
		assertFalse(player.isFinishing());
		Consts.setMovieSkip(true);
		player.dispatchKeyEvent(back);
		assertTrue(player.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(player).getResultCode());
		assertEquals("push backbutton", shadowOf(player).getResultIntent().getStringExtra("result"));

		// Handing the player's result back stores played_movie_key in app_setting, and a fresh
		// main screen then starts no activity for result.
		shadowOf(activity).receiveResult(started.intent, shadowOf(player).getResultCode(), shadowOf(player).getResultIntent());
		assertTrue(activity.getSharedPreferences("app_setting", Context.MODE_PRIVATE).getBoolean("played_movie_key", false));
		assertNull(shadowOf(main(new Intent())).getNextStartedActivityForResult());
	}

	/** The movie screen for the intent, with its surface created. */
	private static VideoPlayerActivity player(Intent intent) {
		// Every data source reports a 1000 ms length and no preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		VideoPlayerActivity player = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup().get();
		createSurface();
		return player;
	}

	private static void createSurface() {
		// The fake holder does not call its callbacks by itself, so each registered one gets
		// surfaceCreated; a second call stands for a new surface.
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(VideoPlayerActivity.mSurfaceView).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceCreated(holder);
		}
	}

	@Test
	public void aNewSurfaceReplacesThePlayerAndTheEndReturnsComplete() {
		VideoPlayerActivity player = player(new Intent().putExtra("videofilepath", "opening.mp4"));
		MediaPlayer first = VideoPlayerActivity.mMediaPlayer;
		// A second surface releases the first player to END and puts a new one in mMediaPlayer,
		// which is why first is taken before the call.
		createSurface();
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());

		shadowOf(VideoPlayerActivity.mMediaPlayer).invokePreparedListener();
		// Playing to the end finishes the player with "complete".
		shadowOf(VideoPlayerActivity.mMediaPlayer).invokeCompletionListener();
		assertTrue(player.isFinishing());
		assertEquals("complete", shadowOf(player).getResultIntent().getStringExtra("result"));
	}

	@Test
	public void aMovieThatCannotPlayClosesWithTheReason() {
		// A path that cannot be opened finishes during setup, and an error callback on an opened
		// file ends the same way; both report "video unsupported".
		VideoPlayerActivity missing = player(new Intent().putExtra("videofilepath", "missing.mp4"));
		assertTrue(missing.isFinishing());
		assertEquals("video unsupported", shadowOf(missing).getResultIntent().getStringExtra("result"));

		VideoPlayerActivity failing = player(new Intent().putExtra("videofilepath", "opening.mp4"));
		shadowOf(VideoPlayerActivity.mMediaPlayer).invokeErrorListener(1, 0);
		assertTrue(failing.isFinishing());
		assertEquals("video unsupported", shadowOf(failing).getResultIntent().getStringExtra("result"));
	}
}
