/*
 * Connects a WebView page's script calls to Android audio and to a few UI actions. Background
 * music runs through one wrapped MediaPlayer with stepped fade-out and fade-in, short effects run
 * through a SoundPool keyed by file name, and voices use a separate wrapped player. Encrypted
 * tracks are decrypted into MediaPlayer instances held in soundMap. Script-facing methods record
 * the requested track in the mPlaySound* fields and post stop codes to mFadeOutHandler, which
 * lowers the volume, stops the track and may start the next one; a prepared player reports back
 * through mMediaPlayerHandler, which raises the volume. MediaPlayerInner keeps its own status so
 * that start, pause, stop and prepareAsync reach the player only from states that allow them, and
 * any encrypted start needs decryptEncryptedBGMSoundFiles to have filled soundMap first.
 */
package jp.co.obraria.android.lib.social.sound;

import static jp.co.obraria.android.lib.social.Utilities.appendStrings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import com.weltenia.aes.WelteniaAES;
import com.weltenia.aes.WelteniaAESUtility;
import com.weltenia.aid.WelteniaAID;
import com.weltenia.commons.http.WelteniaAsyncHttpResponseHandler;
import com.weltenia.commons.log.WelteniaDLog;
import com.weltenia.commons.misc.WelteniaPackageUtil;
import com.weltenia.commons.tracker.WelteniaTrackerWrapper;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.obraria.android.lib.social.Consts;
import jp.co.obraria.android.lib.social.DownloadActivity;
import jp.co.obraria.android.lib.social.JsonUtils;
import jp.co.obraria.android.lib.social.MainActivity;
import jp.co.obraria.android.lib.social.R;
import jp.co.obraria.android.lib.social.Utilities;
import jp.co.obraria.android.lib.social.file.DialogManager;
import jp.co.obraria.android.lib.social.file.FileUtil;
import jp.co.obraria.android.lib.social.file.Utils;
import jp.co.obraria.app.android.lib.crypt.CYDecrypt;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSBridge {

    /**
     * Asset name of the key text passed to the decryptor with each encrypted sound file;
     * getAssetsFile reads it again for every decryption.
     */
    public static final String ENCRYPT_KEY_FILE_NAME = "ozs.cyh";
    /**
     * soundSetting and voiceSetting compare only against SOUND_ON; any other non-empty value,
     * SOUND_OFF included, turns sound off.
     */
    public static final String SOUND_ON = "ON";
    public static final String SOUND_OFF = "OFF";

    private Context mContext;
    private MainActivity mActivity;
    private WebView mWebview;
    /**
     * Set by pauseSoundFile and cleared by resume or stop; while true, playSoundFile and
     * playEncryptSoundFile record the requested track but do not start it.
     */
    public boolean isPaused;
    /**
     * While true, the voice play methods record the request without playing it.
     */
    public boolean isVoicePaused;

    /**
     * Effects keyed by the file name given to initSESoundFiles; each entry holds the SoundPool id
     * and every stream id started for it.
     */
    private Map<String, SoundData> mSoundSEList;

    /**
     * Current BGM wrapper, shared by the script-facing methods and both handlers; it is set to
     * null after release on the sound-off, error and init paths.
     */
    private MediaPlayerInner mMediaPlayerInner;
    /**
     * Voice wrapper, kept apart from the BGM one so a voice can play over the music.
     */
    private MediaPlayerInner mMediaPlayerInnerForVoice;

    /**
     * Track last requested for BGM. mFadeOutHandler reads these three fields when it handles a
     * message, not when the message is posted, so the next-play cases start whatever was requested
     * most recently.
     */
    private Uri mPlaySoundFileUri;
    private String mPlaySoundFilename;
    private boolean mPlaySoundIsLoop;

	/**
	 * Voice counterparts of the three BGM fields above; the encrypted completion listener reads
	 * them when it rebinds the voice wrapper.
	 */
	private Uri mPlaySoundFileUriForVoice;
    private String mPlaySoundFilenameForVoice;
    private boolean mPlaySoundIsLoopForVoice;
    
    /**
     * Created by initSESoundFiles with one stream slot per name and released by
     * releaseSESoundFiles or by the next init.
     */
    private SoundPool mSoundPool;

    /**
     * Package data directory with a trailing separator; sound.json and voice.json are read from
     * here.
     */
    private final String mExternalAppPath;
    /**
     * Holds the sound, voice and back-key settings; every write uses commit, so it is finished
     * before the call returns.
     */
    private SharedPreferences sPrefs = null; 

    /**
     * Decrypted players keyed by file name; null until decryptEncryptedBGMSoundFiles runs, and
     * every encrypted start looks its player up here.
     */
    private Map<String, MediaPlayer> soundMap = null;
    
    /**
     * Device summary built in the constructor and appended to tracker events for failed
     * decryptions; it is static, so the last bridge built sets it.
     */
    public static String mDebugInfo;

    /**
     * Loaded from preferences in the constructor with a default of true; soundSetting updates it.
     */
    private boolean isSoundPlay;
    /**
     * Not loaded in the constructor, so it stays false until voiceSetting is called; while false,
     * the voice play methods release the voice wrapper instead of playing.
     */
    private boolean isVoicePlay;

    // MediaPlayer Handler
    static final int BGM_STOP_ONLY = 0;
    /**
     * Stop codes carried in Message.what to mFadeOutHandler; any value the handler does not match
     * takes the BGM_STOP_AND_INIT branch.
     */
    static final int BGM_STOP_AND_NEXT_PLAY = BGM_STOP_ONLY + 1;
    static final int BGM_STOP_AND_INIT = BGM_STOP_AND_NEXT_PLAY + 1;
    // 暗号化音源用
    static final int BGM_STOP_AND_NEXT_PLAY_ENCRYPT = BGM_STOP_AND_INIT + 1;
    

    // フェードアウト用MAX時間
    static final int FADE_OUT_TIME_MAX = 1000 * 10000;
    /**
     * Loop lengths for the fades. Divided by FADE_SOUND_VOLUME_SET_TIMES they give one volume step
     * every 1,000,000 iterations for fade-out and every 2,000,000 for fade-in.
     */
    static final int FADE_TIME_MAX = 2 * 10000 * 1000;
    static final float VOLUME_MAX = 1.0f;
    static final float VOLUME_MIN = 0.0f;
    /**
     * One tenth of full volume, which is the size of each fade step.
     */
    static final float VOLUME_DEF = VOLUME_MAX / 10;
    /**
     * (1.0 - 0.0) / 0.1 comes out as 10.0 in float, so this is 10. Both fade loops stop when their
     * step counter reaches it, after nine volume changes.
     */
    static final int FADE_SOUND_VOLUME_SET_TIMES = (int)((VOLUME_MAX - VOLUME_MIN) / VOLUME_DEF);

    // Voice 再生用フラグ
    private boolean isPlayingVoice = false;

    /**
     * Script built by setUserId and read later by its UI-thread runnable.
     */
    private String mUpdateLocalStoregeJavascript = null;
    // Handler用クラス
    public Handler mFadeOutHandler = new Handler() {
        // Runs on the looper of the thread that built the bridge, so the stop and restart steps
        // below keep their order relative to other posted messages. When the wrapper is playing,
        // the volume is lowered in nine steps before msg.what is acted on; the loop has no delay,
        // so all steps are applied within this one call.
        @Override
        public void handleMessage(Message msg) {
	        WelteniaDLog.d(Consts.TAG, appendStrings("JSBridge#mFadeOutHandler msg = ", msg.toString()));
            // With no wrapper, every code is ignored.
            if (mMediaPlayerInner != null) {
                if (mMediaPlayerInner != null && mMediaPlayerInner.isPlaying()) {
                    int times=1;
                    float volStart = VOLUME_MAX;
                    for (int time = 0; time < FADE_OUT_TIME_MAX; time++) {
                        // Trace: at 1,000,000 the volume becomes 0.9 and times becomes 2; at
                        // 9,000,000 it is about 0.1 and times reaches 10, which ends the loop.
                        if (time == FADE_OUT_TIME_MAX / FADE_SOUND_VOLUME_SET_TIMES * times) {
                            times++;
                            volStart -= VOLUME_DEF;
                            if (volStart < VOLUME_MIN) {
                                volStart = VOLUME_MIN;
                            }
                            // The wrapper applies volume only while its status is PLAYING or
                            // PREPARED.
                            mMediaPlayerInner.setVolume(volStart, volStart);
                            if (times == FADE_SOUND_VOLUME_SET_TIMES) {
                                // フェードアウト終了
                                break;
                            }
                        }
                    }
                }

                // Keeps the wrapper and its file name, so a later playSoundFile for the same file
                // can prepare it again from STOPED.
                if (msg.what == BGM_STOP_ONLY) {
                    WelteniaDLog.d(Consts.TAG, "JSBridge#handleMessage() mFadeOutHandler status = BGM_STOP_ONLY");
                    mMediaPlayerInner.stop();
                } else if (msg.what == BGM_STOP_AND_NEXT_PLAY) {
                    WelteniaDLog.d(Consts.TAG, "JSBridge#handleMessage() mFadeOutHandler status = BGM_STOP_AND_NEXT_PLAY");
                    mMediaPlayerInner.stop();
                    // Uses the fields playSoundFile already set for the new track.
                    // createMediaPlayer releases the old plain player, and prepareAsync leads to
                    // onPrepared, which starts at zero volume and asks mMediaPlayerHandler to fade
                    // in.
                    mMediaPlayerInner.createMediaPlayer(mPlaySoundFileUri, mPlaySoundFilename, mPlaySoundIsLoop);
                    mMediaPlayerInner.initialize();
                    mMediaPlayerInner.prepareAsync();

                // 暗号化音源用状態
                } else if (msg.what == BGM_STOP_AND_NEXT_PLAY_ENCRYPT) {
                    WelteniaDLog.d(Consts.TAG, "JSBridge#handleMessage() mFadeOutHandler status = BGM_STOP_AND_NEXT_PLAY_ENCRYPT");
                    mMediaPlayerInner.stop();
                    // 次の暗号化音源を再生する
                    mMediaPlayerInner.initializeForEncrypt(mPlaySoundFileUri, mPlaySoundFilename, mPlaySoundIsLoop, soundMap.get(mPlaySoundFilename));
                    mMediaPlayerInner.start();

                } else {
                    // Releases the wrapper and forgets the requested track, so the next play
                    // request builds a new wrapper.
                    WelteniaDLog.d(Consts.TAG, "JSBridge#handleMessage() mFadeOutHandler status = BGM_STOP_AND_INIT");
                    mMediaPlayerInner.stop();
                    mMediaPlayerInner.release();
                    mMediaPlayerInner = null;
                    mPlaySoundFilename = null;
                    mPlaySoundFileUri = null;
                    mPlaySoundIsLoop = false;
                }
            }
        }
    };

    /**
     * Receives the wrapper status from onPrepared, onError and resumeSoundFile. PLAYING starts the
     * fade-in using the current loop flag; ERROR drops the wrapper so the next playSoundFile sees
     * null and builds a new one.
     */
    public Handler mMediaPlayerHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
	        WelteniaDLog.d(Consts.TAG, appendStrings("JSBridge#mMediaPlayerHandler msg = ", msg.toString()));
            if (mMediaPlayerInner != null) {
                if (mMediaPlayerInner.status == MediaPlayerInner.PLAYING) {
                    // playSoundFadeIn returns at once while isPaused, leaving the volume where it
                    // was.
                    playSoundFadeIn(mMediaPlayerInner.isLoop());
                } else if (mMediaPlayerInner.status == MediaPlayerInner.ERROR) {
                    mMediaPlayerInner.release();
                    mMediaPlayerInner = null;
                }
            }
        }
    };

    /**
     * コンストラクタ
     * @param context
     * @param webview
     */
    public JSBridge(Context context, WebView webview) {
        mContext = context;
        // The context must be a MainActivity; the cast throws ClassCastException for any other
        // type.
        mActivity = (MainActivity) context;
        mWebview = webview;
        isPaused = false;
        isVoicePaused = false;
        mPlaySoundFileUri = null;
        mPlaySoundFilename = null;
        mPlaySoundIsLoop = false;
        // Resolved once here with a trailing separator and reused for every sound id lookup.
        mExternalAppPath = appendStrings(
                FileUtil.getExternalStoragePackageDataDir(context, true), File.separator);
        sPrefs = mContext.getSharedPreferences(
        		Consts.APP_SETTING_FILE_NAME, Context.MODE_PRIVATE);

        // Loads isSoundPlay before any script call can read it; sPrefs has to be assigned first.
        getSoundSetting();


     // Debug 環境情報
        mDebugInfo = "Debug-infos:";
        
        // Adds the kernel version, incremental build, API level, device and model/product to the
        // summary sent with decryption failure events.
        mDebugInfo += appendStrings(" OS Version: ", System.getProperty("os.version"), " (", Build.VERSION.INCREMENTAL, ")");
        mDebugInfo += appendStrings(" OS API Level: ", String.valueOf(Build.VERSION.SDK_INT));
        	
        mDebugInfo += appendStrings(" Device: ", Build.DEVICE);
        	
        mDebugInfo += appendStrings(" Model (and Product): ", Build.MODEL, " (", Build.PRODUCT, ")");
    }

    /**
     * Returns 1 when the file exists under the data directory and its SHA-1 matches fileHash
     * ignoring case. Returns -1 when the file exists but the hashes differ or either hash is null,
     * and 0 for a null name, a missing file or a name that resolves outside the directory.
     * Example: a digest given in upper case still returns 1.
     */
    @JavascriptInterface
    public int existsSoundFile(String filename, String fileHash) {
        int ret = 0;
        if (filename != null) {
            // resolveInDataDir returns null for names such as ../x that leave the data directory,
            // and this method reports them as 0.
            String  filePath = resolveInDataDir(filename);
            if (filePath != null && new File(filePath).exists()) {
                // ファイルが存在しているのでファイルのhash値を比較する
                String localHash = Utils.getSha1Hash(filePath);
                if (localHash != null && fileHash != null && localHash.equalsIgnoreCase(fileHash)) {
                    // 一致
                    ret = 1;
                } else {
                    // 不一致
                    ret = -1;
                }
            } else {
                // ファイルなし
                ret = 0;
            }
        } else {
            ret = 0;
        }
        return ret;
    }

    /**
     * サウンドファイルダウンロード
     * @param jsonObj
     */
    @JavascriptInterface
    public void downloadSoundFile(String jsonObj) {
        // Expects a JSON object with url, hash, redirect, error and message. A missing key throws
        // JSONException, which is logged and ends the call. url, redirect and error are
        // URL-decoded as UTF-8.
        if (jsonObj != null) {
            try {
                JSONObject jsonRslt = new JSONObject(jsonObj);
                final String url = URLDecoder.decode(jsonRslt.getString("url"), "utf-8");
                final String hash = jsonRslt.getString("hash");
                final String redirect = URLDecoder.decode(jsonRslt.getString("redirect"), "utf-8");
                final String error = URLDecoder.decode(jsonRslt.getString("error"), "utf-8");
                final String message = jsonRslt.getString("message");
                // NativeへURL CloseするようのJSONObjectのためPass
                if (url.equals("0") && redirect.equals("0")) {
                    // Pass
                } else {
                    // A url that does not start with http, https or ftp followed by :// raises a
                    // toast; the dialog below is posted either way.
                    if (!url.matches("^(https?|ftp)(:\\/\\/[-_.!~*\\'()a-zA-Z0-9;\\/?:\\@&=+\\$,%#]+)$")) {
                        Toast.makeText(mContext, "ZIPURLが不正のようです。", Toast.LENGTH_LONG).show();
                    }
                    // JavascriptInterface内で直接Dialog表示すると動かなかったので。
                    Activity uiActivity = (Activity) mContext; // context は ダイアログを出したい Activity
                    // Script interface calls arrive on a WebView background thread, so the dialog
                    // is built on the UI thread.
                    uiActivity.runOnUiThread(new Runnable() {
                        public void run() {
                            DialogManager dialogManager = new DialogManager(mContext, mWebview, message, url, redirect, error, hash);
                            dialogManager.startDownloadDialog();
                        }
                    });
                }
            } catch (JSONException e) {
            	Consts.saveException(e);
                WelteniaDLog.e(Consts.TAG, appendStrings(
                        "JSBridge#downloadSoundFile() JSONException = ", e.toString()));
            } catch (UnsupportedEncodingException e) {
            	Consts.saveException(e);
			}
        }
    }

    /**
     * サウンド設定
     * ON/OFF
     * @param soundFlag
     */
    @JavascriptInterface
    public void soundSetting(String soundFlag) {
    	WelteniaDLog.d(Consts.TAG, appendStrings("JSBridge#soundSetting() soundFlag = ", soundFlag));
        // Null or empty input leaves both the flag and the stored setting unchanged. Playing BGM
        // is not stopped here; the next play, stop or resume call applies the new value.
        if (soundFlag != null && !soundFlag.equals("")) {
            if (soundFlag.equals(SOUND_ON)) {
                isSoundPlay = true;
            } else {
                isSoundPlay = false;
            }
            sPrefs.edit().putBoolean(Consts.KEY_SOUND_SETTING, isSoundPlay).commit();
        }
    }

    /**
     * ボイス設定
     * ON/OFF
     * @param voiceFlag
     */
    @JavascriptInterface
    public void voiceSetting(String voiceFlag) {
        WelteniaDLog.d(Consts.TAG, appendStrings("JSBridge#voiceSetting() voiceFlag = ", voiceFlag));
        // Same parsing as soundSetting, stored under the voice key; it takes effect on the next
        // voice play call.
        if (voiceFlag != null && !voiceFlag.equals("")) {
            if (voiceFlag.equals(SOUND_ON)) {
                isVoicePlay = true;
            } else {
                isVoicePlay = false;
            }
            sPrefs.edit().putBoolean(Consts.KEY_VOICE_SETTING, isVoicePlay).commit();
        }
    }


    @JavascriptInterface
    public void setGlobalBGMVolume(String setVolume) {
        // Parses the text as a float. A non-number is recorded and ignored, and a value outside
        // 0.0 to 1.0, such as 1.5, is dropped. The wrapper applies the volume only while PLAYING
        // or PREPARED, and a later fade can overwrite it.
        if (setVolume == null) {
            WelteniaDLog.d(Consts.TAG, "JSBridge#setGlobalBGMVolume() volume is null");
        } else {
            float soundVol = 1.0f;
            try {
                soundVol = Float.parseFloat(setVolume);
            } catch (NumberFormatException e) {
            	Consts.saveException(e);
                return;
            }
            if (mMediaPlayerInner != null && (VOLUME_MIN <= soundVol && soundVol <= VOLUME_MAX)) {
                mMediaPlayerInner.setVolume(soundVol, soundVol);
            }
        }
    }

    /**
     * サウンドの一時停止
     */
    public void pauseSoundFile() {
        // Called by the app, not by script. isPaused is set even when there is no wrapper, so play
        // requests are held until resumeSoundFile runs.
        WelteniaDLog.d(Consts.TAG, "JSBridge#pauseSoundFile()");
        if (mMediaPlayerInner != null) {
            mMediaPlayerInner.pause();
        }
        isPaused = true;
    }

    /**
     * サウンドの停止
     */

    @JavascriptInterface
    public void stopSoundFile(String filename) {
    	WelteniaDLog.d(Consts.TAG, appendStrings("JSBridge#stopSoundFile() filename = ", filename));
        // Any non-null name stops the current BGM; the name is not compared with the playing file.
        // With sound on, the wrapper is kept for a later replay; with sound off, it is released
        // through BGM_STOP_AND_INIT. The stop itself happens when mFadeOutHandler handles the
        // message.
        if (mMediaPlayerInner != null && filename != null) {
            if (isSoundPlay) {
                stopSoundFadeOut(BGM_STOP_ONLY);
            } else {
            	stopSoundFadeOut(BGM_STOP_AND_INIT);
            }
            // Clearing isPaused lets the next playSoundFile start a track instead of only
            // recording it.
            if (isPaused) {
                isPaused = false;
            }
        }
    }

    /**
     * サウンドの再開
     */
    public void resumeSoundFile() {
    	// Does nothing unless pauseSoundFile ran first. If sound is now off, it drops the wrapper.
    	// Otherwise it restarts the paused wrapper when it still holds the requested file, or it
    	// builds a new wrapper for the requested file and lets onPrepared fade it in.
    	WelteniaDLog.d(Consts.TAG, "JSBridge#resumeSoundFile()");
        if (isPaused) {
        	WelteniaDLog.d(Consts.TAG, appendStrings("JSBridge#resumeSoundFile() isPaused = ", String.valueOf(isPaused)));
            isPaused = false;
            if (!isSoundPlay) {
                if (mMediaPlayerInner != null) {
                    mMediaPlayerInner.release();
                    mMediaPlayerInner = null;
                    mPlaySoundFilename = null;
                    mPlaySoundFileUri = null;
                    mPlaySoundIsLoop = false;
                }
            } else {
                // If the paused wrapper still holds the requested file, it is restarted in place;
                // a different requested file means playSoundFile changed the track during the
                // pause.
                if (mMediaPlayerInner != null && mMediaPlayerInner.status == MediaPlayerInner.PAUSED) {
                    // With no recorded track there is nothing to resume.
                    if (mPlaySoundFileUri == null || mPlaySoundFilename == null) {
                        // Pass
                    } else {
                        if (mMediaPlayerInner.getFilename() != null &&
                                mMediaPlayerInner.getFilename().equals(mPlaySoundFilename)) {
                            mMediaPlayerInner.start();
                            // Prepareを経由しなかった場合、Volumeが復元されないのでHandler経由でVolume復元 "handleMessage"参照
                            mMediaPlayerHandler.sendEmptyMessage(mMediaPlayerInner.status);
                        } else {
                            mMediaPlayerInner.release();
                            // The old wrapper is released and a new one prepared; its onPrepared
                            // starts at zero volume and fades in.
                            mMediaPlayerInner = new MediaPlayerInner(mContext, mPlaySoundFileUri, mPlaySoundFilename, mPlaySoundIsLoop);
                            mMediaPlayerInner.prepareAsync();
                        }
                    }
                } else {
                    // Reached when the wrapper is null or not PAUSED, for example after an ERROR
                    // cleared it. The recorded track is rebuilt from the saved fields.
                    if (mPlaySoundFilename != null) {
                        WelteniaDLog.d(Consts.TAG, "JSBridge#resumeSoundFile() mMediaPlayerInner = null");
                        if (mMediaPlayerInner != null) {
                            mMediaPlayerInner.release();
                        }
                        mMediaPlayerInner = new MediaPlayerInner(mContext, mPlaySoundFileUri, mPlaySoundFilename, mPlaySoundIsLoop);
                        mMediaPlayerInner.prepareAsync();
                        isPaused = false;
                    } else {
                        // Pass
                    }
                }
            }
        }
    }

    /**
     * サウンド再生
     * @param filename
     * @param status
     */
    @JavascriptInterface
    public void playSoundFile(String filename, String status) {
    	WelteniaDLog.d(Consts.TAG, appendStrings("JSBridge#playSoundFile() playSoundFile filename = ", filename, ", status = ", status));
        // An empty name, or a non-empty name that resolves outside the data directory, is ignored.
        // A null name passes this check and ends in the stop branches below.
        if (filename != null && (filename.length() < 1 || getFilePath(filename) == null)) {
            // パラメタが異常なのでパス
        } else {
            // With sound off, the request releases any BGM and clears the recorded track instead
            // of playing.
            if (!isSoundPlay) {
                if (mMediaPlayerInner != null) {
                    mMediaPlayerInner.release();
                    mMediaPlayerInner = null;
                    mPlaySoundFilename = null;
                    mPlaySoundFileUri = null;
                    mPlaySoundIsLoop = false;
                    WelteniaDLog.d(Consts.TAG, "JSBridge#playSoundFile() Sound is set to OFF");
                }
            } else {
                // Only the exact status "loop" makes the track loop; any other value, null
                // included, plays it once.
                mPlaySoundIsLoop = false;
                if(status != null && status.equals("loop")) {
                    mPlaySoundIsLoop = true;
                }

                // The request is recorded before the pause check, so resumeSoundFile can start
                // this track later.
                mPlaySoundFilename = filename;

                if (mPlaySoundFilename != null) {
                    mPlaySoundFileUri = Uri.parse(getFilePath(mPlaySoundFilename));
                }

                if (!isPaused) {
                    if (mPlaySoundFilename != null){
                        final File targetFile = new File(getFilePath(mPlaySoundFilename));
                        if (targetFile.exists()) {
                        	WelteniaDLog.d(Consts.TAG, "JSBridge#playSoundFile targetFile.exists() = ture");
                            // A new wrapper is built when none exists or the last one was
                            // released, because release clears its file name. The new wrapper is
                            // INITIALIZED and its name equals the request, so the branch below
                            // prepares it.
                            if (mMediaPlayerInner == null ||
                                    mMediaPlayerInner.getFilename() == null) {
                                mMediaPlayerInner = new MediaPlayerInner(mContext, mPlaySoundFileUri, mPlaySoundFilename, mPlaySoundIsLoop);
                            }
                            // While the app is inactive, the request stays recorded but nothing is
                            // started or stopped.
                            if (Consts.isAppNotActive) {
                                // アプリが非アクティブだとフェードイン/アウトが正常に行かないことに述きしたのでパス
                            	WelteniaDLog.d(Consts.TAG, "JSBridge#playSoundFile() App is not active");
                            } else if (mPlaySoundFilename != null
                                    && mMediaPlayerInner.getFilename() != null
                                    && !mMediaPlayerInner.getFilename().equals(mPlaySoundFilename)) {
                                // A different file is loaded: it is faded out, and then
                                // mFadeOutHandler builds the player for the recorded track.
                                stopSoundFadeOut(BGM_STOP_AND_NEXT_PLAY);
                            } else if (!mMediaPlayerInner.isPlaying()
                                    && mMediaPlayerInner.getFilename() != null
                                    && mMediaPlayerInner.getFilename().equals(mPlaySoundFilename)) { 
                                // The same file is loaded but not playing, for example after
                                // BGM_STOP_ONLY left it STOPED. prepareAsync acts only from
                                // INITIALIZED or STOPED and ends in onPrepared, which fades the
                                // track in.
                                try {
                                    mMediaPlayerInner.prepareAsync();
                                } catch (IllegalStateException e) {
                                	Consts.saveException(e);
                                    mMediaPlayerInner.stop();
                                    mMediaPlayerInner.prepareAsync();
                                }
                            } else if (mMediaPlayerInner.isPlaying()
                                    && mMediaPlayerInner.getFilename() != null
                                    && mMediaPlayerInner.getFilename().equals(mPlaySoundFilename)) {
                                // 既に同じファイルがPlayingなのでパス
                            } else {
                                // Pass
                            }
                        } else {
                            // ファイルが存在しない場合は停止するのみ
                            if (mMediaPlayerInner != null) {
                                // A missing file only fades out the current track; the recorded
                                // fields still name the missing file.
                                stopSoundFadeOut(BGM_STOP_ONLY);
                            }
                            WelteniaDLog.d(Consts.TAG, appendStrings("JSBridge#playSoundFile() File is not found filename = ", filename));
                        }
                    } else {
                        if (mMediaPlayerInner != null) {
                            // A null name stops the current BGM.
                            stopSoundFadeOut(BGM_STOP_ONLY);
                        }
                        WelteniaDLog.d(Consts.TAG, "JSBridge#playSoundFile() mPlaySoundFilename is null");
                    }
                } else {
                    WelteniaDLog.d(Consts.TAG, "JSBridge#playSoundFile() Now Pauseing");
                }
            }
        }
    }

    /**
     * サウンド フェードイン
     * @param isLoop
     */
    private void playSoundFadeIn(boolean isLoop) {
        // Raises the volume from 0.0 in steps of 0.1, one step every 2,000,000 iterations: 0.1 at
        // 2,000,000, up to about 0.9 at 18,000,000, when times reaches 10 and the loop ends. The
        // loop has no delay, so all nine steps are applied within one handler call.
        WelteniaDLog.d(Consts.TAG, appendStrings("JSBridge#playSoundFadeIn() isLoop = ", String.valueOf(isLoop)));
        if (isPaused) {
            // Pause中なのでパス
        } else {
            int times = 1;
            float volStart = VOLUME_MIN;
            for (int time = 0; time < FADE_TIME_MAX; time++) {
                if (time == FADE_TIME_MAX / FADE_SOUND_VOLUME_SET_TIMES * times) {
                    times++;
                    volStart += VOLUME_DEF;
                    if (volStart > VOLUME_MAX) {
                        volStart = VOLUME_MAX;
                    }
                    // Uses mMediaPlayerInner directly; the calling handler has already checked it
                    // is non-null.
                    mMediaPlayerInner.setVolume(volStart, volStart);
                    if (times == FADE_SOUND_VOLUME_SET_TIMES) {
                        // フェードイン終了
                        break;
                    }
                }
            }
        }
    }

    /**
     * サウンド フェードアウト
     * @param status 厳密な値の管理をするにはintよりもstringの方が良い
     */
    private void stopSoundFadeOut(int status) {
    	// Only posts the code. The fade, the stop and any next play run later on mFadeOutHandler's
    	// looper, so the caller returns before the track changes.
    	WelteniaDLog.d(Consts.TAG, appendStrings("JSBridge#stopSoundFadeOut() status = ", String.valueOf(status)));
        Message msg = new Message();
        msg.what = status;
        mFadeOutHandler.sendMessage(msg);
    }

    /**
     * ファイルパスの取得
     * @param filename
     * @return
     */
    @JavascriptInterface
    public String getFilePath(String filename) {
    	// Called from script as well as internally. Returns the joined path, not the canonical
    	// one, or null for a null name, a missing context, or a name that leaves the data
    	// directory.
    	WelteniaDLog.d(Consts.TAG, appendStrings("JSBridge#getFilePath() filename = ", filename));
        if (filename == null || mContext == null) {
            return null;
        } else {
            return resolveInDataDir(filename);
        }
    }

    /**
     * データフォルダ配下のファイルパスを返す（フォルダ外を指す場合はnull）
     * @param filename
     * @return
     */
    private String resolveInDataDir(String filename) {
        // Builds base + separator + name and compares canonical forms, which resolve .. and
        // symbolic links. Example: with base /d, "a/b.mp3" gives /d/a/b.mp3 and is returned, while
        // "../x.mp3" becomes /x.mp3 and returns null.
        String baseDir = FileUtil.getExternalStoragePackageDataDir(mContext, true);
        String path = baseDir + File.separator + filename;
        try {
            String basePath = new File(baseDir).getCanonicalPath();
            String targetPath = new File(path).getCanonicalPath();
            // Appending the separator stops a sibling such as /d2/x from passing as inside /d.
            if (targetPath.equals(basePath) || targetPath.startsWith(basePath + File.separator)) {
                return path;
            }
        } catch (IOException e) {
            // A failure while canonicalising is recorded and treated as outside, so the method
            // returns null.
            Consts.saveException(e);
        }
        return null;
    }

    /**
     * BGMリソースの削除
     */
    @JavascriptInterface
    public void releaseSoundFiles() {
    	// Releases the player but keeps the wrapper object. Its file name becomes null, so the
    	// next playSoundFile builds a new wrapper. An encrypted wrapper also frees the decrypted
    	// players that no wrapper holds.
    	WelteniaDLog.d(Consts.TAG, "JSBridge#releaseSoundFiles()");
        if (mMediaPlayerInner != null) {
            mMediaPlayerInner.release();
        }
    }

    /**
     * SEリソースの削除
     */
    @JavascriptInterface
    public void releaseSESoundFiles() {
    	// Forgets every effect and its stream ids and frees the pool; playSESoundFile then only
    	// logs that init is needed until initSESoundFiles runs again. System.gc only requests a
    	// collection.
    	WelteniaDLog.d(Consts.TAG, "JSBridge#releaseSESoundFiles()");
        if (mSoundSEList != null) {
            mSoundSEList.clear();
        }
        if (mSoundPool != null) {
            mSoundPool.release();
            mSoundPool = null;
        }
        System.gc();
    }

    /**
     * SEを再生したい場合にサウンドファイルを読み込ませる
     * @param fileNameArray
     */
    @JavascriptInterface
    public void initSESoundFiles(String[] fileNameArray) {
        if (fileNameArray != null) {
        	WelteniaDLog.d(Consts.TAG, appendStrings("JSBridge#initSESoundFiles() fileArray = ", fileNameArray.toString()));
            // Builds a readable list only for the debug log, for example ['a', 'b', ].
            StringBuilder sb = new StringBuilder();
            sb.append("[");
            for(String fileName: fileNameArray) {
                sb.append("'");
                sb.append(fileName);
                sb.append("', ");
              }
            sb.append("]");
            WelteniaDLog.d(Consts.TAG, appendStrings("JSBridge#initSESoundFiles() sb = ", sb.toString()));
        } else {
        	WelteniaDLog.d(Consts.TAG, "JSBridge#initSESoundFiles() fileArray is null");
        }
        // The earlier pool and effect map are dropped before loading, so effects from a previous
        // call can no longer be played.
        if (mSoundPool != null) {
            mSoundPool.release();
            mSoundPool = null;
        }
        if (mSoundSEList != null) {
            mSoundSEList.clear();
            mSoundSEList = null;
        }
        if (fileNameArray != null) {
            // maxStreams equals the number of names, so at most that many effect streams play at
            // once.
            mSoundPool =
                    new SoundPool(fileNameArray.length, AudioManager.STREAM_MUSIC, 0);

            mSoundSEList = new HashMap<String, SoundData>();
            boolean isInit = false;
            for (String filename : fileNameArray) {
                String filePath = getFilePath(filename);
                // Names outside the data directory are skipped and get no entry, so playing them
                // later does nothing.
                if (filePath == null) {
                    continue;
                }
                // load works asynchronously: the id is available at once, but a play issued before
                // loading finishes may produce nothing. A duplicate name keeps only its last load
                // in the map.
                int soundID = mSoundPool.load(filePath, 1);
                SoundData soundData = new SoundData(soundID);
                mSoundSEList.put(filename, soundData);
                // ファイルをロードしたのでシステムが正常に動いていると判断しinitを成功とする
                isInit = true;
            }
            // isInit only means that at least one name resolved to a path; it does not check that
            // loading succeeded.
            if (isInit) {
                WelteniaDLog.d(Consts.TAG, "JSBridge#initSESoundFiles() Success");
            } else {
                WelteniaDLog.d(Consts.TAG, "JSBridge#initSESoundFiles() Init failed");
            }
        } else {
            WelteniaDLog.d(Consts.TAG, "JSBridge#initSESoundFiles() File is not found");
        }
    }

    /**
     * SE再生
     * @param filename
     * @param status
     */
    @JavascriptInterface
    public void playSESoundFile(String filename, String status) {
    	WelteniaDLog.d(Consts.TAG, appendStrings("JSBridge#playSESoundFile() filename = ", filename, ", status = ", status));
        if (Consts.isAppNotActive) {
            // アプリが非アクティブだとフェードイン/アウトが正常に行かないことに述きしたのでパス
        	WelteniaDLog.d(Consts.TAG, "JSBridge#playSESoundFile() playSESoundFile() App is not active");
        } else {
            // Status "loop" sets loop count -1, which SoundPool repeats until the stream is
            // stopped; any other status plays once.
            int loopCount = 0;
            if(status != null && status.equals("loop")) {
                loopCount = -1;
            }
            if (mSoundSEList != null && filename != null && mSoundPool != null) {
                if (mSoundSEList.containsKey(filename)) {
                    // Plays at full volume on both channels, with priority 1 and normal rate. Each
                    // call appends its stream id, so the list keeps every stream started for this
                    // name, finished ones included.
                    int streamID = mSoundPool.play(mSoundSEList.get(filename).getSoundID(), VOLUME_MAX, VOLUME_MAX,
                            1, loopCount, 1.0f);
                    mSoundSEList.get(filename).setStreamID(streamID);
                }
            } else {
                // nullなので実行させない
                WelteniaDLog.d(Consts.TAG, "JSBridge#playSESoundFile() SE need init");
            }
        }
    }

    /**
     * 特定のSEサウンドのポーズ
     * @param filename
     */
    @JavascriptInterface
    public void pauseSESoundFile(String filename) {
    	WelteniaDLog.d(Consts.TAG, appendStrings("JSBridge#pauseSESoundFile() filename = ", filename));
        // Pauses every stream recorded for the name; an unknown name, or a missing pool or map,
        // does nothing.
        if (filename != null && mSoundPool != null && mSoundSEList != null) {
            if (mSoundSEList.containsKey(filename)) {
                ArrayList<Integer> streamIDs = mSoundSEList.get(filename).getStreamIDs();
                if (streamIDs != null) {
                    for (Integer id : streamIDs) {
                        mSoundPool.pause(id);
                    }
                } else {
                    // ロードされていない
                }
            } else {
                // ファイル名が存在しない
            }
        } else {
            // nullなので実行させない
        }
    }

    /**
     * 全てのSEサウンドポーズ
     */
    public void pauseAllSEFile() {
    	// Not called from script. autoPause pauses all active pool streams, and
    	// resumeAllSESoundFile resumes them with autoResume.
    	WelteniaDLog.d(Consts.TAG, "JSBridge#pauseAllSEFile()");
        if (mSoundPool != null) {
            mSoundPool.autoPause();
        }
    }

    /**
     * 特定のSEサウンドポーズを再開
     * @param filename
     */
    @JavascriptInterface
    public void resumeSESoundFile(String filename) {
    	WelteniaDLog.d(Consts.TAG, appendStrings("JSBridge#resumeSESoundFile() filename = ", filename));
        // Mirror of pauseSESoundFile. getStreamIDs never returns null here, because each SoundData
        // creates its list in its constructor.
        if (filename != null && mSoundPool != null && mSoundSEList != null) {
            if (mSoundSEList.containsKey(filename)) {
                ArrayList<Integer> streamIDs = mSoundSEList.get(filename).getStreamIDs();
                for (Integer id : streamIDs) {
                    mSoundPool.resume(id);
                }
            } else {
                // ファイル名が存在しない
            }
        } else {
            // nullなので実行させない
        }
    }

    /**
     * 全てのSEサウンドポーズ再開
     */
    @JavascriptInterface
    public void resumeAllSESoundFile() {
    	WelteniaDLog.d(Consts.TAG, "JSBridge#resumeAllSESoundFile()");
        if (mSoundPool != null) {
            mSoundPool.autoResume();
        }
    }

    /**
     * SEサウンド停止
     * @param filename
     */
    @JavascriptInterface
    public void stopSESoundFile(String filename) {
    	WelteniaDLog.d(Consts.TAG, appendStrings("JSBridge#stopSESoundFile() filename = ", filename));
        // A known name stops only its oldest recorded stream and drops that id, so N plays need N
        // calls to stop them all. Example: with [5, 7] recorded, one call stops 5 and leaves [7].
        if (filename != null) {
            if (mSoundSEList != null && mSoundPool != null) {
                if (mSoundSEList.containsKey(filename)) {
                    ArrayList<Integer> streamIDs = mSoundSEList.get(filename).getStreamIDs();
                    if (streamIDs != null && streamIDs.size() > 0) {
                        // ファイル名いっち
                        // 一番古いstreamIDを停止する
                        mSoundPool.stop(streamIDs.get(0));
                        // 停止したstreamIDはリストから外す
                        mSoundSEList.get(filename).getStreamIDs().remove(0);
                    }
                } else {
                    // ファイル名存在しない
                    for (Map.Entry<String, SoundData> sound: mSoundSEList.entrySet()) {
                        // An unknown name, like a null one below, stops every recorded stream of
                        // every effect; those ids stay in their lists.
                        ArrayList<Integer> streamIDs = sound.getValue().getStreamIDs();
                        if (streamIDs != null) {
                            for (Integer id : streamIDs) {
                                mSoundPool.stop(id);
                            }
                        }
                    }
                }
            }
        } else {
            if (mSoundSEList != null && mSoundPool != null) {
                for (Map.Entry<String, SoundData> sound: mSoundSEList.entrySet()) {
                    if (sound != null) {
                        ArrayList<Integer> streamIDs = sound.getValue().getStreamIDs();
                        if (streamIDs != null) {
                            for (Integer id : streamIDs) {
                                mSoundPool.stop(id);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * SEのループ指定
     * @param filename
     * @param status (loop or play)
     */
    @JavascriptInterface
    public void setSESoundLoop(String filename, String status) {
    	WelteniaDLog.d(Consts.TAG, appendStrings("JSBridge#setSESoundLoop() filename = ", filename, " status = ", status));
        // Changes the loop count of streams already started: "loop" makes them repeat (-1),
        // anything else lets them end after the current pass. Streams started later use the status
        // given to playSESoundFile.
        int loopCount = 0;
        if(status != null && status.equals("loop")) {
            loopCount = -1;
        }
        if (mSoundSEList != null && mSoundPool != null && filename != null) {
            if (mSoundSEList.containsKey(filename)) {
                // ファイル名が存在する
                ArrayList<Integer> streamIDs = mSoundSEList.get(filename).getStreamIDs();
                if (streamIDs != null) {
                    for (Integer id : streamIDs) {
                        mSoundPool.setLoop(id, loopCount);
                    }
                }
            }
        }
    }

    /**
     * BGM プレイヤーのリリース
     */
    public void mediaPlayerRelease() {
    	// Called by the app; it has the same effect on the wrapper as releaseSoundFiles.
    	WelteniaDLog.d(Consts.TAG, "JSBridge#mediaPlayerRelease()");
        if (mMediaPlayerInner != null) {
            mMediaPlayerInner.release();
        }
    }

    public boolean getSoundSetting() {
    	WelteniaDLog.d(Consts.TAG, "JSBridge#getSoundSetting()");
        // Defaults to true when nothing is stored, so sound is on at first launch.
        isSoundPlay = sPrefs.getBoolean(Consts.KEY_SOUND_SETTING, true);
        return isSoundPlay;
    }

    /**
     * market に遷移する
     * @param packageName
     * @param url
     */
    @JavascriptInterface
    public void goMarket(String packageName, String url) {
      // Hands the package name and url to the package utility, which does the store navigation.
      WelteniaPackageUtil.goMarket(mContext, packageName, url);
    }

    /**
     * SoundPool用クラス
     *
     */
    private class  SoundData {
        /**
         * Id returned by SoundPool.load for one file.
         */
        private int soundId;
        /**
         * Stream ids from each play, oldest first; stopSESoundFile removes from the front.
         */
        private ArrayList<Integer> streamIds;
        public SoundData(int soundID) {
            soundId = soundID;
            streamIds = new ArrayList<Integer>();
        }

        public int getSoundID() {
            return soundId;
        }
        public ArrayList<Integer> getStreamIDs() {
            return streamIds;
        }
        /**
         * Appends instead of replacing, so repeated plays build up the list.
         */
        public void setStreamID(int streamID) {
            streamIds.add(streamID);
        }
    }

    /**
     * 外部ラッピングクラス
     *
     */
    private class MediaPlayerInner {
        /**
         * The wrapped player. For plain files this wrapper owns it; for encrypted files it is a
         * player taken from soundMap.
         */
        private MediaPlayer mediaPlayer;
        private String fileName;
        private Uri uri;
        /**
         * One of the constants below. It starts at 0, which is INITIALIZED, and is changed by the
         * methods here and by the player listeners.
         */
        public int status;
        private boolean isLoop = false;
        /**
         * True while mediaPlayer came from soundMap. stop and release then take the encrypted
         * paths, and createMediaPlayer leaves such a player unreleased.
         */
        private boolean isEncrypt;

        // Media Player Status
        public static final int INITIALIZED = 0;
        /**
         * Set by prepareAsync while the player is waiting to call onPrepared.
         */
        public static final int PREPARE = 1;
        public static final int PREPARED = 2;

        // 音が鳴っている状態
        public static final int PLAYING = 3;

        // 音が一時停止中
        public static final int PAUSED = 4;

        // 一度再生したがMediaPlayer#Stopedした状態
        public static final int STOPED = 5;

        // インスタンス自体がリリースの為、再生できない状態
        public static final int RELEASED = 6;

        // Errorが発生したときの状態：OnErrorで捕捉
        public static final int ERROR = -100;

        /**
         * Plain-file wrapper: builds a player with the BGM listeners and sets its data source,
         * leaving the wrapper ready for prepareAsync.
         */
        public MediaPlayerInner(Context context, Uri uri, String fileName, boolean isLoop) {
            createMediaPlayer(uri, fileName, isLoop);
            initialize();
        }

        /**
         * Wrapper around a player that is already decrypted. It is left PREPARED, so start() can
         * play it without prepareAsync; mp must be non-null.
         */
        public MediaPlayerInner(Context context, Uri uri, String fileName, boolean isLoop, MediaPlayer mp) {
            initializeForEncrypt(uri, fileName, isLoop, mp);
        }

        /**
         *  SetlOnPrepareListener まで設定したMediaPlayerを作成
         * @param uri
         * @param fileName
         * @param isLoop
         */
        public synchronized void createMediaPlayer(Uri uri, String fileName, boolean isLoop) {
            this.uri = uri;
            this.fileName = fileName;
            this.isLoop = isLoop;
            // The player replaced here is released; a decrypted one is left to soundMap.
            if (mediaPlayer != null && !isEncrypt) {
                mediaPlayer.release();
            }
            isEncrypt = false;

            // Status is not changed here; initialize must follow to set the data source and move
            // the wrapper to INITIALIZED.
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

            // onPrepared starts playback at zero volume and reports PLAYING to
            // mMediaPlayerHandler, which runs the fade-in.
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                public void onPrepared(MediaPlayer mp) {
                    status = PREPARED;
                    mp.setVolume(JSBridge.VOLUME_MIN, JSBridge.VOLUME_MIN);
                    mp.start();
                    status = PLAYING;
                    // PREPARED_STATUS
                    mMediaPlayerHandler.sendEmptyMessage(status);
                }
            });
            // Errors report ERROR, so mMediaPlayerHandler releases this wrapper and sets the BGM
            // field to null. Returning false leaves the error unhandled, and MediaPlayer then
            // calls its completion callback.
            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    status = ERROR;
                    mMediaPlayerHandler.sendEmptyMessage(status);
                    return false;
                }
            });
        }

        /**
         * Voice variant with the same player setup, except that onPrepared starts at full volume
         * and neither listener posts to mMediaPlayerHandler. There is no fade-in, and an error
         * only sets status to ERROR.
         */
        public synchronized void createMediaPlayerForVoice(Uri uri, String fileName, boolean isLoop) {
            this.uri = uri;
            this.fileName = fileName;
            this.isLoop = isLoop;
            if (mediaPlayer != null && !isEncrypt) {
                mediaPlayer.release();
            }
            isEncrypt = false;

            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                public void onPrepared(MediaPlayer mp) {
                    status = PREPARED;
                    mp.setVolume(JSBridge.VOLUME_MAX, JSBridge.VOLUME_MAX);
                    mp.start();
                    status = PLAYING;
                }
            });
            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    status = ERROR;
                    return false;
                }
            });
        }
        
        /**
         * MediaPlayerの設定・Sourceのセット
         */
        public synchronized void initialize() {
            // マニュアルにはMEDIA_ERRORが発生した場合の扱いが不明
            // MEDIA_ERROR_UNKNOWNが発生した際にの元のインスタンスが残った場合、正常な動作を保証しないとの事
            // ->新しくインスタンスを作成することで正常な音の再生を担保。RELEASEDは正常な再開を出来なくさせる為
            if (status != RELEASED) {
                // Looping is set before the source. If setting the source fails, the failure is
                // recorded and status is left as it was.
                mediaPlayer.setLooping(isLoop);
                try {
                    mediaPlayer.setDataSource(mContext, uri);
                    status = INITIALIZED;
                } catch (IllegalArgumentException e) {
                	Consts.saveException(e);
                	WelteniaDLog.e(Consts.TAG, appendStrings("MediaPlayerInner#initialize() IllegalArgumentException = ", e.toString()));
                } catch (SecurityException e) {
                	Consts.saveException(e);
                	WelteniaDLog.e(Consts.TAG, appendStrings("MediaPlayerInner#initialize() SecurityException = ", e.toString()));
                } catch (IllegalStateException e) {
                	Consts.saveException(e);
                	WelteniaDLog.e(Consts.TAG, appendStrings("MediaPlayerInner#initialize() IllegalStateException = ", e.toString()));
                } catch (IOException e) {
                	Consts.saveException(e);
                	WelteniaDLog.e(Consts.TAG, appendStrings("MediaPlayerInner#initialize() IOException = ", e.toString()));
                }
            }
        }

        /**
         * MediaPlayerの設定・Sourceのセット（暗号化音源用）
         */
        public synchronized void initializeForEncrypt(Uri uri, String  fileName, boolean isLoop, MediaPlayer mp) {
            // Rebinds this wrapper to another decrypted player without releasing the player it
            // replaces. mp must be non-null, because a listener is set on it at once.
            this.uri= uri;
            this.fileName = fileName;
            this.isLoop = isLoop;
            this.mediaPlayer = mp;
            isEncrypt = true;

            // When a non-looping track completes, the finished player is released, its name is
            // decrypted again into soundMap, and the wrapper is rebound to the new player so the
            // name can be started again. The identity checks decide whether the BGM fields or the
            // voice fields supply the rebind data.
            this.mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                public void onCompletion(MediaPlayer mp) {
                    // SoundPoolの混在を避ける為、BGMとVoiceを一つの変数のみでStatus管理は出来ない
                	if(mMediaPlayerInner == MediaPlayerInner.this) {
                		if (!mMediaPlayerInner.isLoop) {
                			mp.release();
                			// 再生終了したものを破棄して読み込み直す
                			soundMap.remove(MediaPlayerInner.this.fileName);
                			loadEncryptedBGMSoundFile(MediaPlayerInner.this.fileName);
                			mMediaPlayerInner.initializeForEncrypt(mPlaySoundFileUri, mPlaySoundFilename, mPlaySoundIsLoop, soundMap.get(MediaPlayerInner.this.fileName));
                		}
                	}

                	if(mMediaPlayerInnerForVoice == MediaPlayerInner.this) {
                		if (!mMediaPlayerInnerForVoice.isLoop) {
    	                    mp.release();
    	                 // 再生終了したものを破棄して読み込み直す
    	                    soundMap.remove(MediaPlayerInner.this.fileName);
    	                    loadEncryptedBGMSoundFile(MediaPlayerInner.this.fileName);
    	                    mMediaPlayerInnerForVoice.initializeForEncrypt(mPlaySoundFileUriForVoice, mPlaySoundFilenameForVoice, mPlaySoundIsLoopForVoice, soundMap.get(MediaPlayerInner.this.fileName));
    	                }
                	}
                	// Until a track completes or the voice is stopped by id, playEncryptVoiceSoundFile
                	// ignores new requests.
                	isPlayingVoice = false;
                }
            });

            //マニュアルにはMEDIA_ERRORが発生した場合の扱いが不明
            //MEDIA_ERROR_UNKNOWNが発生した際にの元のインスタンスが残った場合、正常な動作を保証しないとの事
            // ->新しくインスタンスを作成することで正常な音の再生を担保。RELEASEDは正常な再開を出来なくさせる為
            if (status != RELEASED) {
                 // A RELEASED wrapper keeps that status, so start() refuses it until a new wrapper
                 // is built.
                 this.mediaPlayer.setLooping(this.isLoop);
                status = PREPARED;
            }
        }

        public synchronized boolean prepareAsync() {
            boolean ret = false;
            // Only INITIALIZED or STOPED can be prepared; any other state returns false without
            // touching the player. Status becomes PREPARE even if the player threw, and onPrepared
            // or onError moves it on from there.
            if (status != PAUSED && (status == INITIALIZED || status == STOPED)) {
                try {
                    mediaPlayer.prepareAsync();
                } catch (IllegalStateException e) {
                	Consts.saveException(e);
                	WelteniaDLog.e(Consts.TAG, appendStrings("MediaPlayerInner#prepareAsync() IllegalStateException = ", e.toString()));
                }
                status = PREPARE;
                ret = true;
            }
            return ret;
        }

        public synchronized boolean start() {
        	WelteniaDLog.d(Consts.TAG, appendStrings("MediaPlayerInner#start() MediaPlayerInner status = ", String.valueOf(status)));
            boolean ret = false;
            // Starts only from PREPARED or PAUSED; from any other state it returns false and
            // nothing plays.
            if (status == PREPARED || status == PAUSED) {
                mediaPlayer.start();
                status = PLAYING;
                ret = true;
            }
            return ret;
        }

        public synchronized boolean pause() {
        	WelteniaDLog.d(Consts.TAG, appendStrings("MediaPlayerInner#pause() MediaPlayerInner status = ", String.valueOf(status)));
            boolean ret = false;
            // The player is paused only when it is actually playing, but status always becomes
            // PAUSED; resumeSoundFile relies on that to restart the track in place.
            if (status == PLAYING) {
	            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
	                mediaPlayer.pause();
	                ret = true;
	            }
            }
            status = MediaPlayerInner.PAUSED;
            return ret;
        }

        public synchronized boolean stop() {
        	WelteniaDLog.d(Consts.TAG, appendStrings("MediaPlayerInner#stop() MediaPlayerInner status = ", String.valueOf(status)));
            boolean ret = false;
            //stop()だけ呼んだ場合停止状態メソッドコールを繰り返した場合
            //Stop怠るとError発生
            if (status == PLAYING || status == PAUSED) {
                if (mediaPlayer != null) {
                	// 暗号化対応のためencryptflgを追加
                	if (isEncrypt) {
                        // stopEncryptedBGMSound releases the player, decrypts the file again and
                        // rebinds this wrapper. status then becomes STOPED, so start()
                        // refuses the wrapper until initializeForEncrypt runs again.
                        stopEncryptedBGMSound(fileName, this);
                	} else {
                		mediaPlayer.stop();
                	}
                    status = STOPED;
	                ret = true;
                }
            }
            return ret;
        }

        public synchronized void release() {
        	WelteniaDLog.d(Consts.TAG, appendStrings("MediaPlayerInner#release() MediaPlayerInner status = ", String.valueOf(status)));
            //Activityが削除されたとき
            if (mediaPlayer != null) {
                mediaPlayer.reset();
                mediaPlayer.release();
                mediaPlayer = null;
                status = RELEASED;
            }

            // 暗号化対応のためencryptflgを追加
            if (isEncrypt) {
                // Needs soundMap to be non-null. It frees the decrypted players that no wrapper
                // holds and empties the map.
                releaseEncryptedBGMSoundFiles();
            }

            // With fileName cleared, getFilename() returns null, and the play methods build a new
            // wrapper.
            fileName = null;
            uri = null;
        }

        public synchronized void setVolume(float leftVolume, float rightVolume) {
            // Volume is applied only in PLAYING or PREPARED; in any other state the call is
            // dropped.
            if ((status == PLAYING || status == PREPARED) &&
                    mediaPlayer != null) {
                mediaPlayer.setVolume(leftVolume, rightVolume);
            }
        }

        public synchronized boolean isPlaying() {
            boolean ret = false;
            // Sets status to PLAYING when the player reports that it is playing, which lets the
            // play methods correct an outdated status.
            if (mediaPlayer != null &&
                    mediaPlayer.isPlaying()) {
                status = PLAYING;
                ret = true;
            }
            return ret;
        }

        public synchronized String getFilename() {
            return fileName;
        }

        public synchronized boolean isLoop() {
            return isLoop;
        }
    }

//////////////////////////////////////////////////////////////////////////////////////////////////////////
//////////////////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * 暗号化されたサウンドファイルを複合化する
	 * @param fileArray
	 */
	@JavascriptInterface
	public void decryptEncryptedBGMSoundFiles(String[] fileArray) {
		// Replaces soundMap with a map that holds only the given names; players from the old map
		// are released unless a wrapper holds them. Files are decrypted in order, and the first
		// missing file or failure ends the call, leaving the names before it in the map. Example:
		// [a, b, c] with b missing gives a map holding only a.
		if (fileArray != null) {
			if (soundMap != null) {
				releaseEncryptedBGMSoundFiles();
			}
			soundMap = new HashMap<String, MediaPlayer>();
			for (int i = 0; i < fileArray.length; i++) {
				try {
					// Names that leave the data directory resolve to null and are treated as
					// missing.
					final String filePath = resolveInDataDir(fileArray[i]);
					CYDecrypt decrypt = new CYDecrypt();
					if (filePath != null && new File(filePath).exists()) {
						try {
							// CYDecrypt が復号済みのMediaPlayerを返す
							MediaPlayer sound = decrypt.CYLoadMediaPlayFromEncryptedWithKey(
									filePath, getAssetsFile(mActivity, ENCRYPT_KEY_FILE_NAME));
							// Keyed by the name as given, which is the name startEncryptedBGMSound
							// must later be called with.
							soundMap.put(fileArray[i], sound);
						} catch (Exception e) {
							// A decryption failure is also sent as a tracker event carrying the
							// exception message and mDebugInfo.
							Consts.saveException(e);
					    	
							// This Code For Measurement Of Encrypted Files Errors
							WelteniaTrackerWrapper.sendEvent(
									"音声処理",
							        "prepare_sound",
							        appendStrings(e.getMessage(),mDebugInfo),
							        1L);
							
							WelteniaDLog.d(Consts.TAG, appendStrings(
							        "JSBridge#decryptEncryptedBGMSoundFiles() Decode is failed fileName = ",
							        fileArray[i]));
							return;
						}
					} else {
						WelteniaDLog.d(Consts.TAG, appendStrings(
								"JSBridge#decryptEncryptedBGMSoundFiles() File is not found fileName = ",
								fileArray[i]));
						return;
					}
				} catch (Exception e) {
					Consts.saveException(e);
					WelteniaDLog.d(Consts.TAG, appendStrings(
							"JSBridge#decryptEncryptedBGMSoundFiles() Another exception fileName = ",
							fileArray[i]));
					return;
				}
			}
			WelteniaDLog.d(Consts.TAG, "JSBridge#decryptEncryptedBGMSoundFiles() Success");
		} else {
			WelteniaDLog.d(Consts.TAG, "JSBridge#decryptEncryptedBGMSoundFiles() Prameter is empty");
		}
	}

	/**
	 * Takes the BGM path with no loop: the named player goes to mMediaPlayerInner, not to the
	 * voice wrapper. The private two-argument overload is the one that drives the voice wrapper.
	 */
	@JavascriptInterface
	public void startEncryptedVoiceSound(String fileName) {
		startEncryptedBGMSound(fileName, "");
	}
	
	/**
	 * 暗号化BGMを再生する
	 * @param fileName
	 * @param status
	 */
	@JavascriptInterface
	public void startEncryptedBGMSound(String fileName, String status) {
		// Needs decryptEncryptedBGMSoundFiles to run first, since soundMap is null until then. A
		// name that was not decrypted is only logged.
		if (fileName == null) {
			WelteniaDLog.d(Consts.TAG, "JSBridge#startEncryptedBGMSound() Prameter is empty");
		} else if (soundMap.containsKey(fileName)) {
			if (soundMap.get(fileName) == null) {
				WelteniaDLog.d(Consts.TAG, "JSBridge#startEncryptedBGMSound() MediaPlayer is null");
			} else {
				playEncryptSoundFile(soundMap.get(fileName), fileName, status);
			}
		} else {
			WelteniaDLog.d(Consts.TAG, "JSBridge#startEncryptedBGMSound() Invalid prameter");
		}
	}

	private void playEncryptSoundFile(MediaPlayer mediaPlayer, String filename, String status) {
		WelteniaDLog.d(Consts.TAG, appendStrings("JSBridge#playEncryptSoundFile() filename = ", filename, ", status = ", status));
		// Mirrors playSoundFile for a decrypted player but has no inactive-app check. Example: the
		// first call for a name builds a PREPARED wrapper around soundMap's player; since it is
		// not playing and the names match, it is rebound and started at once.
		if (mediaPlayer != null && (filename == null || filename.length() >= 1)) {
			if (!isSoundPlay) {
				if (mMediaPlayerInner != null) {
					mMediaPlayerInner.release();
					mMediaPlayerInner = null;
					mPlaySoundFilename = null;
					mPlaySoundFileUri = null;
					mPlaySoundIsLoop = false;
				}
				WelteniaDLog.d(Consts.TAG, "JSBridge#playEncryptSoundFile() Sound is set to OFF");
			} else {
				mPlaySoundIsLoop = false;
				if(status != null && status.equals("loop")) {
					mPlaySoundIsLoop = true;
				}

				mPlaySoundFilename = filename;

				if (mPlaySoundFilename != null) {
					mPlaySoundFileUri = Uri.parse(getFilePath(mPlaySoundFilename));
				}

				if (!isPaused) {
					if (mPlaySoundFilename != null) {
						// The existence check is on the encrypted file under the data directory,
						// even though its player was decrypted earlier.
						final File targetFile = new File(getFilePath(mPlaySoundFilename));
						if (targetFile.exists()) {
							WelteniaDLog.d(Consts.TAG, "JSBridge#playEncryptSoundFile() targetFile.exists() = ture");
							// The new wrapper starts PREPARED with the same name, so it takes the
							// not-playing branch below and starts without prepareAsync.
							if (mMediaPlayerInner == null ||
									mMediaPlayerInner.getFilename() == null) {
								// 暗号化音源用のインスタンスを作成
								mMediaPlayerInner = new MediaPlayerInner(mContext, mPlaySoundFileUri, mPlaySoundFilename, mPlaySoundIsLoop, mediaPlayer);
								
							}
							// A different file is loaded: it is faded out, and then
							// mFadeOutHandler binds the recorded name's player from soundMap and
							// starts it.
							if (mPlaySoundFilename != null
									&& mMediaPlayerInner.getFilename() != null
									&& !mMediaPlayerInner.getFilename().equals(mPlaySoundFilename)) {
								// 他のBGM再生中だった場合は、フェードアウト後に次の暗号化音源を再生する
								stopSoundFadeOut(BGM_STOP_AND_NEXT_PLAY_ENCRYPT);
							} else if (!mMediaPlayerInner.isPlaying()
									&& mMediaPlayerInner.getFilename() != null
									&& mMediaPlayerInner.getFilename().equals(mPlaySoundFilename)) {
								// 暗号化音源は停止中のBGMを再開せず、最初から再生する
								mMediaPlayerInner.initializeForEncrypt(mPlaySoundFileUri, mPlaySoundFilename, mPlaySoundIsLoop, soundMap.get(mPlaySoundFilename));
								mMediaPlayerInner.start();
							} else if (mMediaPlayerInner.isPlaying()
									&& mMediaPlayerInner.getFilename() != null
									&& mMediaPlayerInner.getFilename().equals(mPlaySoundFilename)) {
								// 既に同じファイルがPlayingなので、何もせずにリターン
							}
						} else {
							// 変数初期化
							if (mMediaPlayerInner != null) {
								stopSoundFadeOut(BGM_STOP_ONLY);
							}
							WelteniaDLog.d(Consts.TAG, appendStrings("JSBridge#playEncryptSoundFile() File is not found filename = ",filename));
						}
					} else {
						// 変数初期化
						if (mMediaPlayerInner != null) {
							stopSoundFadeOut(BGM_STOP_ONLY);
						}
						WelteniaDLog.d(Consts.TAG, "JSBridge#playEncryptSoundFile() mPlaySoundFilename is null");
					}
				} else {
					WelteniaDLog.d(Consts.TAG, "JSBridge#playEncryptSoundFile() Now Pauseing");
				}
			}
		}
	}
	
	/**
	 * 暗号化された音源を停止する
	 * @param fileName
	 */
	private void stopEncryptedBGMSound(String fileName, MediaPlayerInner player) {
		// A null name is only logged; the calling stop() still marks the wrapper STOPED.
		if (fileName == null) {
			WelteniaDLog.d(Consts.TAG, "JSBridge#stopEncryptedBGMSound() Prameter is empty");
		} else if (soundMap.containsKey(fileName)) {
			// Stop, release, remove and decrypt again, in that order, so soundMap holds a fresh
			// player for the next start. The wrapper that called stop() stops its own player, which
			// decrypting again may have replaced in soundMap, and is rebound to the fresh one.
			player.mediaPlayer.stop();
			soundMap.get(fileName).release();
			soundMap.remove(fileName);
			
			// 停止した音源を読み込み直して再生可能な状態に戻す
			loadEncryptedBGMSoundFile(fileName);
			player.initializeForEncrypt(player.uri, player.fileName, player.isLoop, soundMap.get(fileName));
		} else {
			// decrypting again dropped this file from soundMap
			player.mediaPlayer.stop();
		}
	}

	/**
	 * 暗号化された音源を解放する
	 */
	private void releaseEncryptedBGMSoundFiles() {
		// soundMap must be non-null here. A player that a wrapper holds is left to the wrapper.
		for (MediaPlayer player : soundMap.values()) {
			if ((mMediaPlayerInner == null || mMediaPlayerInner.mediaPlayer != player)
					&& (mMediaPlayerInnerForVoice == null || mMediaPlayerInnerForVoice.mediaPlayer != player)) {
				player.release();
			}
		}
		soundMap.clear();
		// System.gc only requests a collection; the players have already been released above.
		System.gc();
	}

	/**
	 * mapに暗号化音源を追加する
	 * @param fileName
	 */
	private void loadEncryptedBGMSoundFile (String fileName) {
		// Decrypts one name into soundMap, replacing any entry it had. A missing file or a failed
		// decryption leaves no entry, so soundMap.get returns null for the rebind that follows.
		if (fileName == null) {
			WelteniaDLog.d(Consts.TAG, "JSBridge#loadEncryptedBGMSoundFile() Prameter is empty");
		} else {
			final String filePath = resolveInDataDir(fileName);
			CYDecrypt decrypt = new CYDecrypt();
			if (filePath != null && new File(filePath).exists()) {
				try {
					MediaPlayer sound = decrypt.CYLoadMediaPlayFromEncryptedWithKey(
							filePath, getAssetsFile(mActivity, ENCRYPT_KEY_FILE_NAME));
					soundMap.put(fileName, sound);
				} catch (Exception e) {
					Consts.saveException(e);
					WelteniaDLog.e(Consts.TAG, appendStrings("JSBridge#loadEncryptedBGMSoundFile() failed to re-initiate sound = ", fileName));
				}
			}
		}
	}

	/**
	 * アセットフォルダ内に格納されている暗号化キーの取得
	 * @param context
	 * @param fileName
	 * @return
	 */
	private static String getAssetsFile(Context context, String fileName) {
		// Reads the whole asset as text in the default charset, adding a newline after every line,
		// the last included. A read failure is recorded and whatever was read so far is returned.
		InputStream is = null;
	    BufferedReader br = null;
	    String text = "";

	    try {
	        is = context.getAssets().open(fileName);
	        br = new BufferedReader(new InputStreamReader(is));
	        String str = null;
	        while ((str = br.readLine()) != null) {
	            text += appendStrings(str, "\n");
	        }
        } catch (Exception e) {
            Consts.saveException(e);
        } finally {
            try {
                // The stream is closed before the reader that wraps it; a failure in either close
                // is recorded.
                if (is != null) is.close();
                if (br != null) br.close();
            } catch (Exception e) {
                Consts.saveException(e);
            }
        }
        return text;
    }

	/////////////////////////////////////
	/////////////////////////////////////
	// SoundId 指定系

	@JavascriptInterface
	public void startBGMFromSoundId(String soundId) {
		// Looks the id up in sound.json; loop_count "-1" plays the track looping, any other value
		// plays it once.
		HashMap<String, String> resultMap = getPlaySoundInfoFromSoundId(soundId, false);
		if (resultMap == null) {
			WelteniaDLog.e(Consts.TAG, "JSBridge#startBGMFromSoundId() is failed");
		} else {
			String loopStatus = "";
			if (resultMap.get("loop_count").equals("-1")) {
				loopStatus = "loop";
			}
			playSoundFile(resultMap.get("file_name"), loopStatus);
		}
	}

	@JavascriptInterface
	public void initSEFromSoundId(String soundIds) {
		List<String> fileNameList = new ArrayList<String>();
		// Ids are split on commas without trimming, so "1, 2" looks up "1" and " 2"; ids with no
		// match are skipped. soundIds must be non-null.
		String[] soundArray = soundIds.split(",");
		for (int i = 0; i < soundArray.length; i++) {
			HashMap<String, String> resultMap = getPlaySoundInfoFromSoundId(soundArray[i], false);
			if (resultMap == null) {
				WelteniaDLog.e(Consts.TAG, "JSBridge#initSEFromSoundId() is failed");
			} else {
				fileNameList.add(resultMap.get("file_name"));
			}
		}
		
		// Convert ArrayList to String Array
		String[] fileNameArray = fileNameList.toArray(new String[0]);
		
    	// Replaces any effects loaded earlier, as initSESoundFiles always does.
    	initSESoundFiles(fileNameArray);
    }

	@JavascriptInterface
	public void startSEFromSoundId(String soundId) {
		// The effect must already be in the pool from initSEFromSoundId or initSESoundFiles;
		// otherwise playSESoundFile does nothing.
		HashMap<String, String> resultMap = getPlaySoundInfoFromSoundId(soundId, false);
		if (resultMap == null) {
			WelteniaDLog.e(Consts.TAG, "JSBridge#startSEFromSoundId() is failed");
		} else {
			String loopStatus = "";
			if (resultMap.get("loop_count").equals("-1")) {
				loopStatus = "loop";
			}

			playSESoundFile(resultMap.get("file_name"), loopStatus);
		}
    }

	// MediaPlayerInnerForVoiceのStartメソッド
    @JavascriptInterface
    public void startVoiceFromSoundId(String key) {
    	// Looks up voice.json by voice_id and plays once, since voice entries carry no loop count.
    	HashMap<String, String> resultMap = getPlaySoundInfoFromSoundId(key, true);
		if (resultMap == null) {
			WelteniaDLog.e(Consts.TAG, "JSBridge#startVoiceFromSoundId() is failed");
		} else {
			playVoiceSoundFile(resultMap.get("file_name"), "");
		}
    }
    
    @JavascriptInterface
    public void playVoiceSoundFile(String filename, String status) {
    	WelteniaDLog.d(Consts.TAG, appendStrings("JSBridge#playVoiceSoundFile filename = ", filename, ", status = ", status));
        // Same name checks as playSoundFile; with voice off, the voice wrapper is released
        // instead.
        if (filename != null && (filename.length() < 1 || getFilePath(filename) == null)) {
            // パラメタが異常なのでパス
        } else {
            if (!isVoicePlay) {
                if (mMediaPlayerInnerForVoice != null) {
                    mMediaPlayerInnerForVoice.release();
                    mMediaPlayerInnerForVoice = null;
                    mPlaySoundFilenameForVoice = null;
                    mPlaySoundFileUriForVoice = null;
                    mPlaySoundIsLoopForVoice = false;
                }
                WelteniaDLog.d(Consts.TAG, "JSBridge#playVoiceSoundFile() Sound is set to OFF");
            } else {
                mPlaySoundIsLoopForVoice = false;
                if(status != null && status.equals("loop")) {
                    mPlaySoundIsLoopForVoice = true;
                }

                mPlaySoundFilenameForVoice = filename;

                if (mPlaySoundFilenameForVoice != null) {
                    mPlaySoundFileUriForVoice = Uri.parse(getFilePath(mPlaySoundFilenameForVoice));
                }

                if (!isVoicePaused) {
                    if (mPlaySoundFilenameForVoice != null){
                        final File targetFile = new File(getFilePath(mPlaySoundFilenameForVoice));
                        if (targetFile.exists()) {
                        	WelteniaDLog.d(Consts.TAG, "JSBridge#playVoiceSoundFile targetFile.exists() = ture");
                            if (mMediaPlayerInnerForVoice == null ||
                            		mMediaPlayerInnerForVoice.getFilename() == null) {
                            	// The constructor builds a player with the BGM listeners;
                            	// createMediaPlayerForVoice below releases it and builds the voice
                            	// version.
                            	mMediaPlayerInnerForVoice = new MediaPlayerInner(mContext, mPlaySoundFileUriForVoice, mPlaySoundFilenameForVoice, mPlaySoundIsLoopForVoice);
                            }
                            if (Consts.isAppNotActive) {
                                // アプリが非アクティブだとフェードイン/アウトが正常に行かないことに述きしたのでパス
                            	WelteniaDLog.d(Consts.TAG, "JSBridge#playVoiceSoundFile() App is not active");
                            } else {
                            	// Voiceは複数存在しないので、フェードインやアウトを無視して再生しても問題ないので停止する。
                            	mMediaPlayerInnerForVoice.stop();
                            	
                            	// Every request stops the current voice and rebuilds the player,
                            	// so even the same file restarts from the beginning. Once
                            	// initialize has set the source, prepareAsync leads to onPrepared,
                            	// which plays at full volume.
                            	mMediaPlayerInnerForVoice.createMediaPlayerForVoice(mPlaySoundFileUriForVoice,
                            			mPlaySoundFilenameForVoice, mPlaySoundIsLoopForVoice);
                            	mMediaPlayerInnerForVoice.initialize();
                            	mMediaPlayerInnerForVoice.prepareAsync();
                            }
                        } else {
                        	if (mMediaPlayerInnerForVoice != null) {
                        		mMediaPlayerInnerForVoice.stop();
                        	}
                            WelteniaDLog.d(Consts.TAG, appendStrings("JSBridge#playVoiceSoundFile() File is not found filename = ", filename));
                        }
                    } else {
                    	if (mMediaPlayerInnerForVoice != null) {
                    		mMediaPlayerInnerForVoice.stop();
                    	}
                        WelteniaDLog.d(Consts.TAG, "JSBridge#playVoiceSoundFile() mPlaySoundFilenameForVoice is null");
                    }
                } else {
                    WelteniaDLog.d(Consts.TAG, "JSBridge#playVoiceSoundFile() Now Pauseing");
                }
            }
        }
    }

    @JavascriptInterface
    public void stopBGMFromSoundId(String soundId) {
		// The id is resolved only to check that it exists; stopSoundFile then stops the current
		// BGM whatever its file.
		HashMap<String, String> resultMap = getPlaySoundInfoFromSoundId(soundId, false);
		if (resultMap == null) {
			WelteniaDLog.e(Consts.TAG, "JSBridge#stopBGMFromSoundId() is failed");
		} else {
			 stopSoundFile(resultMap.get("file_name"));
		}
    }

    @JavascriptInterface
    public void stopSEFromSoundId(String soundId) {
		// If the id exists in sound.json but its file was never loaded, every recorded effect
		// stream is stopped, as stopSESoundFile does for unknown names.
		HashMap<String, String> resultMap = getPlaySoundInfoFromSoundId(soundId, false);
		if (resultMap == null) {
			WelteniaDLog.e(Consts.TAG, "JSBridge#stopSEFromSoundId() is failed");
		} else {
			stopSESoundFile(resultMap.get("file_name"));
		}
    }

    @JavascriptInterface
    public void stopVoiceFromSoundId(String soundId) {
    	// The id only has to exist in voice.json; the current voice is stopped whatever its file.
    	// Unlike stopEncryptedVoiceFromSoundId, this leaves isPlayingVoice unchanged.
    	HashMap<String, String> resultMap = getPlaySoundInfoFromSoundId(soundId, true);
		if (resultMap == null) {
			WelteniaDLog.e(Consts.TAG, "JSBridge#stopVoiceFromSoundId() is failed");
		} else if (mMediaPlayerInnerForVoice != null) {
			mMediaPlayerInnerForVoice.stop();
		}
	}
//////////////////////////////////////////////////////////////////////////////////////////////////////////
//////////////////////////////////////////////////////////////////////////////////////////////////////////
//	暗号化用改修
    @JavascriptInterface
    public void startEncryptedBGMFromSoundId(String soundId) {
		// Decrypts only this file into a new soundMap before playing, so earlier decrypted players
		// that no wrapper holds are released. A loop_count of "-1" starts the track with status
		// loop.
		HashMap<String, String> resultMap = getPlaySoundInfoFromSoundId(soundId, false);
		if (resultMap == null) {
			WelteniaDLog.e(Consts.TAG, "JSBridge#startEncryptedBGMFromSoundId() is failed");
		} else {
			// decryptEncryptedBGMSoundFiles()、startEncryptedBGMSound()
			// between sound file both
			String [] fileNameArray = {resultMap.get("file_name")};
			decryptEncryptedBGMSoundFiles(fileNameArray);
			
			String loopStatus = "";
			if (resultMap.get("loop_count").equals("-1")) {
				loopStatus = "loop";
			}
			startEncryptedBGMSound(resultMap.get("file_name"), loopStatus);
		}
    }

    @JavascriptInterface
    public void initEncryptedSESoundFilesFromSoundId(String[] soundIds) {
    	List<String> fileNameList = new ArrayList<String>();
    	for (int i = 0; i < soundIds.length; i++) {
    		HashMap<String, String> resultMap = getPlaySoundInfoFromSoundId(soundIds[i], false);
    		if (resultMap == null) {
    			WelteniaDLog.e(Consts.TAG, "JSBridge#initEncryptedSESoundFilesFromSoundId() is failed");
    		} else {
    			fileNameList.add(resultMap.get("file_name"));
    		}
    	}
    }

    @JavascriptInterface
    public void startEncryptedSEFromSoundId(String soundId) {
    	HashMap<String, String> resultMap = getPlaySoundInfoFromSoundId(soundId, false);
		if (resultMap == null) {
			WelteniaDLog.e(Consts.TAG, "JSBridge#startEncryptedSEFromSoundId() is failed");
		}
    }

    @JavascriptInterface
    public void startEncryptedVoiceFromSoundId(String soundId) {
    	// Decrypts the voice file into a new soundMap and starts it on the voice wrapper through
    	// the private overload, once and without a fade.
    	HashMap<String, String> resultMap = getPlaySoundInfoFromSoundId(soundId, true);
      	if (resultMap == null) {
      		WelteniaDLog.e(Consts.TAG, "JSBridge#startEncryptedVoiceFromSoundId() is failed");
      	} else {
      		String [] fileNameArray = {resultMap.get("file_name")};
      		decryptEncryptedBGMSoundFiles(fileNameArray);
      		startEncryptedVoiceSound(resultMap.get("file_name"), "");
    	}
    }

    
	/**
	 * Sound.jsonファイルを読み込み、引数として受け取ったSoundIdからファイル名とループカウントをHashMapにセットし戻り値とする
	 * @param soundId
	 * @param isVoice
	 * @return
	 */
    private HashMap<String, String> getPlaySoundInfoFromSoundId(String soundId, boolean isVoice) {
		// Returns a map with file_name, plus loop_count for sounds, for the first entry whose
		// sound_id or voice_id equals the id; returns null when the JSON file can't be read or no
		// entry matches. Example: id "3" with an entry whose sound_id is "3" and loop_count is
		// "-1" returns that entry's file_name and "-1".
		StringBuilder jsonFilePath = new StringBuilder();
		jsonFilePath.append(mExternalAppPath);
		jsonFilePath.append(isVoice ? "voice.json" : "sound.json");

		String fileContents = Utils.getFileContents(jsonFilePath.toString());
		if (fileContents != null) {
			// A parse error returns only the entries read before it, so ids further on in the file
			// are not found.
			ArrayList<HashMap<String, String>> jsonArray = parseResourceJson(fileContents, isVoice);
			String searchKey;
			if (isVoice) {
				searchKey = "voice_id";
			} else {
				searchKey = "sound_id";
			}

			for (int i = 0; i < jsonArray.size(); i++) {
				HashMap<String, String> mapTemp = jsonArray.get(i);
				String idTemp = mapTemp.get(searchKey);
				// Ids are compared as strings, so "03" does not match "3".
				if (idTemp.equals(soundId)) {
					HashMap<String, String> map = new HashMap<String, String>();
					map.put("file_name", mapTemp.get("file_name"));
					if (!isVoice) {
						map.put("loop_count", mapTemp.get("loop_count"));
					}
					return map;
				}
			}
		}
		return null;
	}
	
	private ArrayList<HashMap<String, String>> parseResourceJson (String jsonStr, boolean isVoice) {
		// Each element must have every listed key; a missing key throws, and the list built up to
		// that element is returned.
		ArrayList<HashMap<String, String>> resourceList = new ArrayList<HashMap<String, String>>();
		try {
			JSONArray jsonArray = new JSONArray(jsonStr);
			HashMap<String, String> resource = new HashMap<String, String>();
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonRslt = jsonArray.getJSONObject(i);
				if (isVoice) {
					resource.put("voice_id", jsonRslt.getString("voice_id"));
					resource.put("voice_type", jsonRslt.getString("voice_type"));
					resource.put("voice_name", jsonRslt.getString("voice_name"));
					resource.put("voice_sub_name", jsonRslt.getString("voice_sub_name"));
					resource.put("voice_cd", jsonRslt.getString("voice_cd"));
					resource.put("file_name", jsonRslt.getString("file_name"));
					resource.put("volume", jsonRslt.getString("volume"));
					resource.put("play_type", jsonRslt.getString("play_type"));
					resource.put("page", jsonRslt.getString("page"));
					resource.put("condition", jsonRslt.getString("condition"));
					resource.put("story_ticket_cd", jsonRslt.getString("story_ticket_cd"));
					resource.put("chara_cd", jsonRslt.getString("chara_cd"));
					resource.put("hash", jsonRslt.getString("hash"));
					resource.put("start", jsonRslt.getString("start"));
					resource.put("end", jsonRslt.getString("end"));
				} else {
					resource.put("sound_id", jsonRslt.getString("sound_id"));
					resource.put("sound_type", jsonRslt.getString("sound_type"));
					resource.put("file_name", jsonRslt.getString("file_name"));
					resource.put("loop_count", jsonRslt.getString("loop_count"));
					resource.put("volume", jsonRslt.getString("volume"));
					resource.put("hash", jsonRslt.getString("hash"));
					resource.put("start", jsonRslt.getString("start"));
					resource.put("end", jsonRslt.getString("end"));
				}
				resourceList.add(resource);
				// A fresh map for each element keeps the added entries from sharing one map.
				resource = new HashMap<String, String>();
			}
			return resourceList;
		} catch (JSONException e) {
			Consts.saveException(e);
			return resourceList;
		}
	}
	
	private void startEncryptedVoiceSound(String fileName, String status) {
		// Voice counterpart of startEncryptedBGMSound; it also needs soundMap to exist.
		if (fileName == null) {
			WelteniaDLog.d(Consts.TAG, "JSBridge#startEncryptedVoiceSound() Prameter is empty");
		} else if (soundMap.containsKey(fileName)) {
			if (soundMap.get(fileName) == null) {
				WelteniaDLog.d(Consts.TAG, "JSBridge#startEncryptedVoiceSound() MediaPlayer is null");
			} else {
				playEncryptVoiceSoundFile(soundMap.get(fileName), fileName, status);
			}
		} else {
			WelteniaDLog.d(Consts.TAG, "JSBridge#startEncryptedVoiceSound() Invalid prameter");
		}
	}
    
	private void playEncryptVoiceSoundFile(MediaPlayer mediaPlayer, String filename, String status) {
		WelteniaDLog.d(Consts.TAG, appendStrings("JSBridge#playEncryptVoiceSoundFile() filename = ", filename, ", status = ", status));
		// Ignored while isPlayingVoice is true. The flag is set when a voice starts and cleared when
		// a track completes or the voice is stopped by id.
		if (mediaPlayer != null && (filename == null || filename.length() >= 1) && !isPlayingVoice) {
			// With voice off, the wrapper is released instead of playing.
			if (!isVoicePlay) {
				if (mMediaPlayerInnerForVoice != null) {
					mMediaPlayerInnerForVoice.release();
					mMediaPlayerInnerForVoice = null;
					mPlaySoundFilenameForVoice = null;
					mPlaySoundFileUriForVoice = null;
					mPlaySoundIsLoopForVoice = false;
				}
				WelteniaDLog.d(Consts.TAG, "JSBridge#playEncryptVoiceSoundFile() Voice is set to OFF");
			} else {
				mPlaySoundIsLoopForVoice = false;
				if(status != null && status.equals("loop")) {
					mPlaySoundIsLoopForVoice = true;
				}

				mPlaySoundFilenameForVoice = filename;

				if (mPlaySoundFilenameForVoice != null) {
					mPlaySoundFileUriForVoice = Uri.parse(getFilePath(mPlaySoundFilenameForVoice));
				}

				if (!isVoicePaused) {
					if (mPlaySoundFilenameForVoice != null) {
						final File targetFile = new File(getFilePath(mPlaySoundFilenameForVoice));
						if (targetFile.exists()) {
							WelteniaDLog.d(Consts.TAG, "JSBridge#playEncryptVoiceSoundFile() targetFile.exists() = ture");
							// A new wrapper starts PREPARED around the given player, so the stop()
							// below does nothing, since stop acts only from PLAYING or PAUSED.
							if (mMediaPlayerInnerForVoice == null ||
									mMediaPlayerInnerForVoice.getFilename() == null) {
								// 暗号化音源用のインスタンスを作成
								mMediaPlayerInnerForVoice = new MediaPlayerInner(mContext, mPlaySoundFileUriForVoice,
										mPlaySoundFilenameForVoice, mPlaySoundIsLoopForVoice, mediaPlayer);

							}
							if (Consts.isAppNotActive) {
								// アプリが非アクティブだとフェードイン/アウトが正常に行かないことに述きしたのでパス
								WelteniaDLog.d(Consts.TAG, "JSBridge#playEncryptVoiceSoundFile() App is not active");
							} else {
								// Voiceは複数存在しないので、フェードインやアウトを無視して再生しても問題ないので停止する。
								mMediaPlayerInnerForVoice.stop();

								// 暗号化音源はフェードインせずにすぐ再生する
								mMediaPlayerInnerForVoice.initializeForEncrypt(mPlaySoundFileUriForVoice, mPlaySoundFilenameForVoice, mPlaySoundIsLoopForVoice, soundMap.get(mPlaySoundFilenameForVoice));
								// The rebound player starts at its own volume. If the wrapper was
								// playing, stop() above already decrypted the file again and
								// rebound the wrapper, and this line binds that same new player.
								mMediaPlayerInnerForVoice.start();
								// Set only after a start here, so while the app is inactive or the
								// voice is paused, new requests are still accepted.
								isPlayingVoice = true;
							}
						} else {
							mMediaPlayerInnerForVoice.stop();
							WelteniaDLog.d(Consts.TAG, appendStrings("JSBridge#playEncryptVoiceSoundFile() File is not found filename = ",
									filename));
						}
					} else {
						mMediaPlayerInnerForVoice.stop();
						WelteniaDLog.d(Consts.TAG, "JSBridge#playEncryptVoiceSoundFile() mPlaySoundFilenameForVoice is null");
					}
				} else {
					WelteniaDLog.d(Consts.TAG, "JSBridge#playEncryptVoiceSoundFile() Now Pauseing");
				}
			}
		}
	}
	
	@JavascriptInterface
	public void stopEncryptedBGMFromSoundId(String soundId) {
		HashMap<String, String> resultMap = getPlaySoundInfoFromSoundId(soundId, false);
		if (resultMap == null) {
			WelteniaDLog.e(Consts.TAG, "JSBridge#stopEncryptedBGMFromSoundId() is failed");
		} else {
			stopSoundFile(resultMap.get("file_name"));
		}
	}
	
	@JavascriptInterface
	public void stopEncryptedSEFromSoundId(String soundId) {
		WelteniaDLog.d(Consts.TAG, "JSBridge#stopEncryptedSEFromSoundId()");
	}
	
	@JavascriptInterface
	public void stopEncryptedVoiceFromSoundId(String soundId) {
		WelteniaDLog.d(Consts.TAG, "JSBridge#stopEncryptedVoiceFromSoundId()");
		// soundId is only checked for null. Clearing isPlayingVoice lets the next encrypted voice
		// request play, and clearing isVoicePaused lets it start instead of only being recorded.
		if (mMediaPlayerInnerForVoice != null && soundId != null) {
			mMediaPlayerInnerForVoice.stop();
			isPlayingVoice = false;
			if (isVoicePaused) {
				isVoicePaused = false;
			}
		}
	}
	
	public void pauseVoice() {
		// Pauses the voice wrapper without setting isVoicePaused, so a later voice play request
		// still acts.
		WelteniaDLog.d(Consts.TAG, "JSBridge#pauseVoice()");
		if (mMediaPlayerInnerForVoice != null) {
			mMediaPlayerInnerForVoice.pause();
		}
	}
	
	/**
	 * Webviewのボタン機能を有効化、無効化する
	 * Android独自の機能
	 * @param isEnabledString
	 */
	@JavascriptInterface
	public void changeAllButtonsStatus(final String isEnabledString) {
		// Views can only be changed on the UI thread, while script calls arrive on a WebView
		// thread. Only the exact text "false" disables the five views; any other value, null
		// included, enables them.
		mActivity.runOnUiThread(new Runnable() {
			public void run() {
    			boolean isEnabled = true;
    			if ("false".equals(isEnabledString)) {
    				isEnabled = false;
    			}
    			
        		mActivity.findViewById(R.id.lib_social_00).setEnabled(isEnabled);
        		mActivity.findViewById(R.id.lib_social_01).setEnabled(isEnabled);
        		mActivity.findViewById(R.id.lib_social_02).setEnabled(isEnabled);
        		mActivity.findViewById(R.id.lib_social_03).setEnabled(isEnabled);
        		mActivity.findViewById(R.id.lib_social_04).setEnabled(isEnabled);
			}
		});
	}
	
	/**
	 * プロローグ中は先頭のボタンのみ有効化
	 * Android独自の機能
	 */
	@JavascriptInterface
	public void changeButtonsStatusInPrologue() {
		// Enables lib_social_00 and disables the other four.
		mActivity.runOnUiThread(new Runnable() {
			public void run() {
	    		mActivity.findViewById(R.id.lib_social_00).setEnabled(true);
	    		mActivity.findViewById(R.id.lib_social_01).setEnabled(false);
	    		mActivity.findViewById(R.id.lib_social_02).setEnabled(false);
	    		mActivity.findViewById(R.id.lib_social_03).setEnabled(false);
	    		mActivity.findViewById(R.id.lib_social_04).setEnabled(false);
			}
		});
	}
	
	
	@JavascriptInterface
    public void changeButtonsStatusOnlyMypageIsEnabled() {
        // Enables lib_social_01 and disables the other four.
        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                mActivity.findViewById(R.id.lib_social_00).setEnabled(false);
                mActivity.findViewById(R.id.lib_social_01).setEnabled(true);
                mActivity.findViewById(R.id.lib_social_02).setEnabled(false);
                mActivity.findViewById(R.id.lib_social_03).setEnabled(false);
                mActivity.findViewById(R.id.lib_social_04).setEnabled(false);
            }
        });
    }
	
	
	/*
	 *　backキー無効化
	 * @param isDisableBackKey
	**/
	@JavascriptInterface
    public void disableBackKey(String isDisableBackKey) {
		WelteniaDLog.d(Consts.TAG, appendStrings("JSBridge#disableBackKey() isDisableBackKey = ", isDisableBackKey));
		// Stores true under back_key_state_key only for the exact text "true"; null, empty or any
		// other value stores false.
		boolean isEnabled = false;
		if (!TextUtils.isEmpty(isDisableBackKey)) {
			if (isDisableBackKey.equals("true")) {
				isEnabled = true;
			}
		}
		sPrefs.edit().putBoolean("back_key_state_key", isEnabled).commit();
	}
	
	@JavascriptInterface
	public void redownloadResourceFiles() {
		// リソースの再ダウンロードを開始させる
		// ローカルのハッシュ値を削除する
		SharedPreferences preferences = mContext.getSharedPreferences(
				Consts.RESOURCE_HASH_FILE_NAME, Context.MODE_PRIVATE);
		// Clears the stored resource hash with commit before the server is asked.
		preferences.edit().putString(Consts.KEY_HASH_VALUE, "").commit();
		
		// Top Json 取得メソッドを呼び出し
		JSONObject topJson = JsonUtils.createTopJson(mContext);
		// Posts the top JSON to the API; the handler runs when the response arrives, after this
		// method has returned.
		JsonUtils.postJson(mContext, Consts.API_SET_URL, topJson,
				new WelteniaAsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers, byte[] content) {
						WelteniaDLog.d(Consts.TAG,
								"JSBridge#redownloadResourceFiles() Top Json post is success");
						try {
							String jsonStr = new String(content);
							JSONObject responseJson = new JSONObject(jsonStr);
							JSONObject responseHeaderJson = responseJson
									.getJSONObject("header");
							// Goes on only when header.status is 200 and resource_hash is
							// non-empty; a missing key throws JSONException, which is logged and
							// recorded.
							int status = responseHeaderJson.getInt("status");
							if (status == 200) {
								final String receivedHashValue = responseHeaderJson
										.getString("resource_hash");
								if (TextUtils.isEmpty(receivedHashValue)) {
									WelteniaDLog.d(
											Consts.TAG,
											"JSBridge#redownloadResourceFiles() resource_hash is empty");
								} else {
									WelteniaDLog.d(
											Consts.TAG,
											appendStrings(
													"JSBridge#redownloadResourceFiles() resource_hash = ",
													receivedHashValue));

									final String resourceUrl = responseHeaderJson
											.getString("resource_url");

									// 非同期API呼び出しなので再度メインスレッドに戻す為
									mActivity.runOnUiThread(new Runnable() {
										public void run() {
											// Starts DownloadActivity with the url and hash from
											// the response, with the recovery flag set to false.
											Intent intent = new Intent(mContext,
													DownloadActivity.class);
											intent.putExtra(Consts.INTENT_KEY_IS_RECOVERY_BUTTON,
													false);
											intent.putExtra(Consts.INTENT_KEY_RESOURCE_URL,
													resourceUrl);
											intent.putExtra("resource_hash",
													receivedHashValue);
											intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
											mContext.startActivity(intent);
										}
									});
								}
							} else {
								// ステータスコードが200以外の場合は、処理を終了する
								WelteniaDLog.d(
										Consts.TAG,
										"JSBridge#redownloadResourceFiles() Response header is none");
							}
						} catch (JSONException e) {
							WelteniaDLog.d(
									Consts.TAG,
									appendStrings(
											"JSBridge#redownloadResourceFiles() JSONException = ",
											e.toString()));
							Consts.saveException(e);
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, byte[] content, Throwable throwable) {
						// A failed post is only logged; the stored hash stays cleared.
						WelteniaDLog.d(Consts.TAG,
								"JSBridge#redownloadResourceFiles() Top Json post is failure");
					}
				});
	}
	
	/**
	 *  uuid, iv, platform, request_encrypt_typeをセットする <br />
	 *  関連変数 localStorage
	 *  @param savedRegistrationID <br />
	 *  @param savedUuid <br />
	 */
	@JavascriptInterface
	public void setUserId(String savedRegistrationID, String savedUuid) {
		// ローカルストレージの値をアップデートする
		mUpdateLocalStoregeJavascript = "";

		// Builds the storage script only when the page has no uuid or the update flag is set;
		// otherwise the script stays empty and nothing is loaded.
		if (savedUuid == null || Consts.isUpdateLocalStorege) {
			try {
				// A new 16-character IV is made for each build; the device id is encrypted with it
				// and the parameter key, then base64-encoded.
				String encIv = Utilities.createRandomString(16);
				// uuid base 64 encoded
				String encId = WelteniaAESUtility.encodeToStringByBase64(WelteniaAES.encrypt(WelteniaAID.getWelteniaAID(mContext).getBytes(),Consts.getParamEncryptKey(), encIv));
				// The four statements form one javascript: URL. JavaScript parses the later
				// javascript: prefixes as statement labels, so all four run, setting uuid, iv,
				// platform and request_encrypt_type.
				mUpdateLocalStoregeJavascript += appendStrings(
						"javascript:window.localStorage.setItem('uuid', '", encId, "');",
						"javascript:window.localStorage.setItem('iv', '", encIv, "');",
						"javascript:window.localStorage.setItem('platform', 'gl');", 
						"javascript:window.localStorage.setItem('request_encrypt_type', 2);");
				// Cleared only after success, so a failure is retried on the next call.
				Consts.isUpdateLocalStorege = false;
			} catch (Exception e) {
				Consts.saveException(e);
			}
		}
		
		if (mUpdateLocalStoregeJavascript.length() > 0) {
    		mActivity.runOnUiThread(new Runnable() {
				public void run() {
					// The script is loaded only when the network check passes, and the page is
					// reloaded afterwards.
					if (Utilities.netWorkCheck(mContext)) {
						mWebview.loadUrl(mUpdateLocalStoregeJavascript);
						mWebview.reload();
					}
				}
    		});
		}
	}
}
