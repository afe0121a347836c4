/*
 * Plays one video asset full-screen in landscape, letterboxed to a fixed width-to-height ratio,
 * and returns the outcome to the caller. onCreate sizes a SurfaceView, reads the asset path and
 * registers this activity as the surface callback through prepareMediaPlayer. surfaceCreated then
 * builds a MediaPlayer whose error and completion listeners finish the activity with a KEY_RESULT
 * extra. The player, holder, surface view and status flags are static, so every instance shares
 * them. onPause clears mediaPlayerPrepared so onResume registers the callback again, and onDestroy
 * stops and releases the shared player.
 */
package jp.co.obraria.android.lib.social;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.AssetFileDescriptor;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.weltenia.commons.log.WelteniaDLog;


/**
 * Full-screen landscape player for one video asset. The asset path arrives in the intent under
 * KEY_VIDEO_FILEPATH, and VALUE_COMPLETE or a failure reason is returned under KEY_RESULT.
 */
public class VideoPlayerActivity extends Activity implements SurfaceHolder.Callback {


    /**
     * Intent extra key for the asset-relative path of the video, read with getStringExtra in
     * onCreate and passed to AssetManager.openFd in surfaceCreated.
     */
    public static final String KEY_VIDEO_FILEPATH = "videofilepath";


    /**
     * Result-intent extra key; every result this activity sets carries one of the VALUE_ strings
     * below under it.
     */
    public static final String KEY_RESULT = "result";

    public static final String VALUE_COMPLETE = "complete";

    public static final String VALUE_FAILED_PUSH_BACKBUTTON = "push backbutton";

    public static final String VALUE_FAILED_VIDEO_UNSUPPORTED = "video unsupported";

    public static final String VALUE_FAILED_PATH_IS_NULL = "path is null";

    public static SurfaceHolder mHolder;
    public static SurfaceView mSurfaceView;
    /**
     * Target width divided by height; onCreate compares the screen ratio against it to pick which
     * axis gets margins.
     */
    public static float VIDEO_ASPECT_RATIO = 1.775f;

    public static MediaPlayer mMediaPlayer = null;
    /**
     * Set to "success" on completion, or to an error description from the prepared or error
     * listener; it is static, so it outlives the activity.
     */
    public static String PLAYER_STATUS = "";
    /**
     * True between onPause and onResume; the completion listener ignores completion while it is
     * true.
     */
    public static boolean ON_PAUSED = false;
    public Activity mActivity;

    private String mVideoPath;

    /**
     * Guards against adding the surface callback twice: set after onCreate registers it, cleared
     * in onPause so that onResume registers it again.
     */
    public boolean mediaPlayerPrepared = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        WelteniaDLog.d(Consts.TAG, "VideoActivity#onCreate() called!!");

        super.onCreate(savedInstanceState);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        mActivity = this;

        Window win = getWindow();

        win.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        Display disp = null;
        int width, height;


        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        disp = wm.getDefaultDisplay();
        Point size = new Point();
        // Display.getSize is used above API 13, otherwise the older getWidth and getHeight.
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR1) {
            disp.getSize(size);
        } else {
            size.x = disp.getWidth();
            size.y = disp.getHeight();
        }
        width = size.x;
        height = size.y;


        float aspectRatio =  (float)width/(float)height;

        int margin_h = 0;
        int margin_w = 0;
        // Screen narrower than the video: the view is padded top and bottom. For example, at
        // 1280x800 the ratio is 1.6, so newHeight = 1280 / 1.775 ≈ 721.1 and margin_h = (800 -
        // 721.1) / 2 ≈ 39.
        if (aspectRatio < VIDEO_ASPECT_RATIO) {
            float newHeight = width / VIDEO_ASPECT_RATIO;
            margin_h = (int)((height - newHeight) /2);
            margin_w = 0;
        } else {
            float newWidth = VIDEO_ASPECT_RATIO * height;
            margin_h = 0;
            margin_w = (int)((width - newWidth) /2);
        }


        RelativeLayout relLayout = new RelativeLayout(this);
        mSurfaceView = new SurfaceView(this);
        RelativeLayout.LayoutParams layoutParam = new RelativeLayout.LayoutParams(width, height);
        // The same margin goes on both opposite sides, centring the view on the padded axis.
        layoutParam.setMargins(margin_w, margin_h, margin_w, margin_h);

        relLayout.addView(mSurfaceView, layoutParam);
        setContentView(relLayout);


        Intent intent = getIntent();
        mVideoPath = intent.getStringExtra(KEY_VIDEO_FILEPATH);

        // A null or empty path sets the "path is null" result and requests finish.
        if (mVideoPath == null || mVideoPath.equals("")) {
            setResult(Activity.RESULT_CANCELED, KEY_RESULT, VALUE_FAILED_PATH_IS_NULL);
            finish();
        }

        prepareMediaPlayer();
        mediaPlayerPrepared = true;
    }


    @Override
    public void onResume() {
        WelteniaDLog.d(Consts.TAG, "VideoActivity#onResume() called!!");
        ON_PAUSED = false;
        super.onResume();
        if (!mediaPlayerPrepared) {
            prepareMediaPlayer();
            mediaPlayerPrepared = true;
        }
    }

    /**
     * Only registers this activity as the holder callback; the player itself is created later, in
     * surfaceCreated, once the surface exists.
     */
    public void prepareMediaPlayer() {
        WelteniaDLog.d(Consts.TAG, "VideoActivity#prepareMediaPlayer() called!!");
        mHolder = mSurfaceView.getHolder();
        mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        mHolder.addCallback(this);
    }

    @Override
    public void onPause() {
        WelteniaDLog.d(Consts.TAG, "VideoActivity#onPause() called!!");
        ON_PAUSED = true;
        super.onPause();

        mediaPlayerPrepared = false;
    }


    @Override
    public void onDestroy() {
        WelteniaDLog.d(Consts.TAG, "VideoActivity#onDestroy() called!!");
        super.onDestroy();
        if (mSurfaceView != null) {
            mSurfaceView = null;
        }

        // The shared static player is stopped and released here, so a later surfaceCreated starts
        // from null.
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }

        mediaPlayerPrepared = false;
        System.gc();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        WelteniaDLog.d(Consts.TAG, "VideoActivity#dispatchKeyEvent() called!!");
        boolean result = true;


        // A back-key release is always consumed, returning true, so the default back handling
        // never runs; the activity closes only when Consts.isMovieSkip() allows it. All other
        // events, including the back-key press, go to the superclass.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            if (Consts.isMovieSkip()) {
                setResult(Activity.RESULT_CANCELED, KEY_RESULT, VALUE_FAILED_PUSH_BACKBUTTON);
                finish();
            }
        }
        else {
            result = super.dispatchKeyEvent(event);
        }

        return result;
    }

    /**
     * Wraps a single string extra in a fresh intent and sets it as this activity's result with the
     * given code.
     */
    private void setResult(int resultCode, String key, String value) {
        WelteniaDLog.d(Consts.TAG, Utilities.appendStrings("VideoActivity#setResult() resultCode : ", String.valueOf(resultCode), " key : ", key, " value : ", value));
        Intent exIntent = new Intent();
        exIntent.putExtra(key, value);
        setResult(resultCode, exIntent);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        WelteniaDLog.d(Consts.TAG, "VideoActivity#surfaceCreated() called!!");

       mHolder = holder;

        // A new player is created each time the surface is created; the one before it is released.
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
        }
        mMediaPlayer = new MediaPlayer();
        try {

            // The descriptor's start offset and length select the asset's bytes inside the file
            // that holds it, and the descriptor is closed once setDataSource has them.
            AssetFileDescriptor assetFileDescriptor = getAssets().openFd(mVideoPath);
            mMediaPlayer.setDataSource(assetFileDescriptor.getFileDescriptor(), assetFileDescriptor.getStartOffset(), assetFileDescriptor.getLength());
            assetFileDescriptor.close();
            mMediaPlayer.setDisplay(mHolder);
            // prepare() is synchronous, so setup errors here throw and reach the catch block below
            // instead of the error listener.
            mMediaPlayer.prepare();


            mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                public void onPrepared(MediaPlayer mp) {
                    WelteniaDLog.d(Consts.TAG, "VideoActivity#onPrepared() called!!");
                    Consts.setPlayingVideo(true);
                    if (mMediaPlayer == null) {
                        PLAYER_STATUS = "error:mMediaPlayer is Null";
                        finish();
                        return;
                    }
                    mMediaPlayer.start();
                }
            });


            mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    WelteniaDLog.d(Consts.TAG, "VideoActivity#onError() called!!");
                    // An error reported while Consts.isPlayingVideo() is false finishes with
                    // "video unsupported". Returning false lets the completion listener run
                    // afterwards.
                    if(!Consts.isPlayingVideo()) {
                        PLAYER_STATUS = Utilities.appendStrings("error:what : ", String.valueOf(what), " extra : ", String.valueOf(extra));
                        setResult(Activity.RESULT_CANCELED, KEY_RESULT, VALUE_FAILED_VIDEO_UNSUPPORTED);
                        finish();
                    }
                    return false;
                }
            });


            mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    WelteniaDLog.d(Consts.TAG, "VideoActivity#onCompletion() called!!");
                    // Completion while paused is ignored, so the activity stays open.
                    if(!ON_PAUSED) {
                        PLAYER_STATUS = "success";
                        // An error before playback has already finished the activity with its reason.
                        if (!isFinishing()) {
                            setResult(Activity.RESULT_CANCELED, KEY_RESULT, VALUE_COMPLETE);
                        }
                        finish();
                    }
                }

            });
        } catch (Exception exception) {
            // Failures here are recorded, and the activity closes with the reason.
            Consts.saveException(exception);
            setResult(Activity.RESULT_CANCELED, KEY_RESULT, VALUE_FAILED_VIDEO_UNSUPPORTED);
            finish();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        WelteniaDLog.d(Consts.TAG, "VideoActivity#surfaceChanged() called!!");
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        WelteniaDLog.d(Consts.TAG, "VideoActivity#surfaceDestroyed() called!!");
    }

}
