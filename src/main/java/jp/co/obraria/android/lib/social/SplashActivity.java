/*
 * Shows a splash image over a start screen, unpacks bundled assets in the background, and after a
 * fixed delay fades the image out and enables the start button. The start button, the recovery
 * button, the agreement dialog's dismissal and a returning activity result all lead to the same
 * choice. When Consts reports that shared resources may need downloading, a POST compares the
 * server's resource hash with the stored one and opens DownloadActivity or the main activity.
 * Otherwise the main activity opens at once. Title-call voice, looping BGM and button sounds play
 * through MediaPlayer fields that onPause releases unless a download screen is being opened; the
 * BGM player is static and is exposed through static start, pause, stop and release helpers.
 */
package jp.co.obraria.android.lib.social;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.weltenia.aid.WelteniaAID;
import com.weltenia.commons.http.WelteniaAsyncHttpResponseHandler;
import com.weltenia.commons.log.WelteniaDLog;
import com.weltenia.commons.misc.WelteniaPackageUtil;
import com.weltenia.commons.misc.WelteniaRunCheck;
import com.weltenia.commons.tracker.WelteniaTrackerWrapper;
import com.weltenia.gcm.WelteniaAgreementDialog;
import com.weltenia.gcm.WelteniaDismissHooker;
import com.weltenia.gcm.WelteniaGCMUtilities;
import com.growthpush.GrowthPush;
import com.growthpush.model.Environment;

import java.util.Random;

import jp.co.obraria.android.lib.social.file.AsyncAssetsExtractorTask;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * スプラッシュ画面を担当するクラスです。
 *
 */
public class SplashActivity extends Activity implements WelteniaDismissHooker {
	private ImageView mSplashScreen;
	private TextView mVersionTextView;
	private Animation mFadeOutAnimation;
	// 効果音を鳴らすか否かのフラグ
	private boolean isPlaySound = false;
	// スプラッシュ画面から共有リソースDL画面に画面遷移する場合
	private boolean isChangeDownloadActivity = false;
	// スプラッシュ画面で使用されるBGM
	private static MediaPlayer mBgmMP = null;
	// タイトルコール音声
	private MediaPlayer mTitleCallMP = null;
	// ボタンを押した時の効果音
	private MediaPlayer mPushedButtonMP = null;

	/**
	 * Built in onCreate and used later by startButton and onPause, so both rely on onCreate having
	 * run first.
	 */
	private WelteniaAgreementDialog agreementDialog;
	
	/**
	 * Holds the last stored resource hash, read inside the POST callback of
	 * prepareResourceDownload; it is assigned at the end of onCreate, before any button can
	 * trigger that callback.
	 */
	private SharedPreferences mResourceHashPref;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Built from the push notification version code and a bundled EULA page; startButton asks
		// it whether the agreement must be shown.
		agreementDialog = new WelteniaAgreementDialog(this, Consts.getPushNotificationVersionCode(), "file:///android_asset/eula.html");

		setContentView(R.layout.lib_social_activity_splash);
		// android:onClick makes the start button clickable; it becomes so only when the splash ends
		findViewById(R.id.lib_social_btn_start).setClickable(false);

		// スプラッシュ画面
		mSplashScreen = (ImageView)findViewById(R.id.lib_social_splashscreen);

		// バージョン情報を表示するTextView
		mVersionTextView = (TextView)findViewById(R.id.lib_social_version);

		// スプラッシュ画面消去時のアニメーション
		mFadeOutAnimation = AnimationUtils.loadAnimation(this, R.anim.fadeout);

		// Hardware volume keys are routed to the music stream only when Consts enables sound; the
		// user's own sound setting is read separately below.
		if (Consts.isPlaySound()) {
			// コントロールしたいストリームパラメータ
			setVolumeControlStream(AudioManager.STREAM_MUSIC);
		}

		/**
		 * 音声、スクリプトファイル展開
		 */

		// スクリプトファイルの圧縮ファイル名（拡張子無し）
		String scriptFileName = "defaultFile";
		// Throws IllegalArgumentException when the version code is empty or shorter than 7
		// characters, which aborts onCreate before extraction starts.
		int unzipVersion = getUnzipVersion();

		AsyncAssetsExtractorTask assetsExtractorTask = new AsyncAssetsExtractorTask(this, scriptFileName, unzipVersion);
		// Extraction runs asynchronously, so the rest of onCreate, including the splash timer,
		// proceeds without waiting for it.
		assetsExtractorTask.execute();

		//Google Analyticsの設定
		WelteniaTrackerWrapper.init(getApplicationContext());
		Intent intent = getIntent();
		// The URI is null when the launching intent carries no data.
		Uri data = intent.getData();
		WelteniaTrackerWrapper.setCampaign(data);

		// スプラッシュ画面の表示時間(3秒)
		new Handler().postDelayed(new Runnable() {
			// The Handler was created on the main thread in onCreate, so this runs there 3000 ms
			// later; until then the start button stays unclickable.
			@Override
			public void run() {
				// スプラッシュ画面のアニメーションスタート
				mSplashScreen.startAnimation(mFadeOutAnimation);
				mSplashScreen.setVisibility(View.GONE);

				// スタートボタンをクリック可能にする
				findViewById(R.id.lib_social_btn_start).setClickable(true);

				// バージョン情報の表示
				if (mVersionTextView != null) {
					// Version text is filled in only after the splash ends, and only if the layout
					// contains the version view.
					mVersionTextView.setText(Consts.getAppVersionInfo());
				}
			}
		}, 3000);

		// Handlers registered on Consts.mMessageSender get code 1 on every create; code 7 follows
		// only when WelteniaRunCheck reports a first run.
		Consts.mMessageSender.notifyHandlers(this, 1, null);

		// 初回起動時はGCMのセットアップを通知する
		if (WelteniaRunCheck.isFirstRun(SplashActivity.this)) {
			Consts.mMessageSender.notifyHandlers(this, 7, null);
		}

		// スプラッシュ画面のBGM、タイトルコールの効果音の再生設定
		SharedPreferences pref = this.getSharedPreferences(Consts.APP_SETTING_FILE_NAME, Context.MODE_PRIVATE);
		// Sound defaults to on when the user has never stored a setting.
		isPlaySound = pref.getBoolean(Consts.KEY_SOUND_SETTING, true);

		// 共有リソースのハッシュ値を取得するための環境設定ファイルを取得する
		mResourceHashPref = this.getSharedPreferences(Consts.RESOURCE_HASH_FILE_NAME, Context.MODE_PRIVATE);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Paired with autoActivityStop in onStop.
		WelteniaTrackerWrapper.autoActivityStart(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Code 6 is sent on every resume, and the title sounds restart each time, re-creating the
		// players that onPause released.
		Consts.mMessageSender.notifyHandlers(this, 6, null);
		WelteniaPackageUtil.trackIfFromCYReferer(this.getIntent());

		// タイトルコールの再生
		playTitleSounds();
	}

	/**
	 * When isChangeDownloadActivity is true, the players are left running, so their sound
	 * continues into DownloadActivity.
	 */
	@Override
	public void onPause() {

		// 共有リソースDL画面に画面遷移する場合は、ここで効果音を停止しない
		if (! isChangeDownloadActivity) {
			// MediaPlayerを解放
			if (mTitleCallMP != null) {
				mTitleCallMP.stop();
				mTitleCallMP.release();
				mTitleCallMP = null;
			}
			if (mBgmMP != null) {
				mBgmMP.stop();
				mBgmMP.release();
				// Nulling the static field turns the static BGM helpers into no-ops until
				// playTitleSounds creates a new player.
				mBgmMP = null;
			}
			if (mPushedButtonMP != null) {
				mPushedButtonMP.stop();
				mPushedButtonMP.release();
				mPushedButtonMP = null;
			}
		}

		super.onPause();

		// The dialog is told about the pause after the players are handled, whether or not they
		// were released.
		agreementDialog.onPause();

	}

	@Override
	protected void onStop() {
		super.onStop();
		WelteniaTrackerWrapper.autoActivityStop(this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Code 2 is sent before the intent reaches super; setIntent is not called, so getIntent in
		// onResume still returns the original launch intent.
		Consts.mMessageSender.notifyHandlers(this, 2, null);
		super.onNewIntent(intent);
	}

	/**
	 * requestCode, resultCode and data are all ignored; any returning result continues exactly as
	 * the start button does.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// DLの必要な共有リソースがあるか
		if (Consts.isResourceDownload()) {
			prepareResourceDownload(false);
		} else {
			// 共有リソースのDLをしない場合は、そのまま終了する
			launchMainActivity(false);
		}
	}

	/**
	 * Called back by the agreement dialog, because startButton registers this activity as its
	 * dismiss hooker before showing it.
	 */
	@Override
	public void handleDismiss() {
		// プッシュ通知の送信が有効な場合は、GrowthPushに情報を送信する
		SharedPreferences pref = getSharedPreferences(WelteniaGCMUtilities.PREFS_NAME, Activity.MODE_PRIVATE);
		// The flag defaults to false, so push info is sent only after it has been stored as true.
		boolean isPushNotification = pref.getBoolean(WelteniaGCMUtilities.KEY_WILL_SEND_NOTIFICATION, false);
		if (isPushNotification) {
			sendInfoToGrowthPush();
		}

		// DLの必要な共有リソースがあるか
		if (Consts.isResourceDownload()) {
			prepareResourceDownload(false);
		} else {
			// 共有リソースのDLをしない場合は、そのまま終了する
			launchMainActivity(false);
		}

	}
	/**
	 * Starting the game. 
	 * @param view
	 */
	public void startButton(View view) {
		// The start sound is played first and blocks for 300 ms before the agreement or resource
		// decision below.
		playPushedButtonSound(true);
		
		// When the agreement is shown, the flow resumes in handleDismiss instead of continuing
		// here.
		if (agreementDialog.shouldShow()) {
			
			agreementDialog.setDismissHooker(this);
			agreementDialog.showAgreement();
			
		} else {

			// DLの必要な共有リソースがあるか
			if (Consts.isResourceDownload()) {
				prepareResourceDownload(false);
			} else {
				// 共有リソースのDLをしない場合は、そのまま終了する
				launchMainActivity(false);
			}
			
		}

	}
	
	/*
	 * Recovery a purchase item.
	 */
	public void recoveryButton(View view) {
		// Passing true makes the main activity receive the recovery extra instead of the start
		// notification and analytics event.
		playPushedButtonSound(false);

		// DLの必要な共有リソースがあるか
		if (Consts.isResourceDownload()) {
			prepareResourceDownload(true);
		} else {
			// 共有リソースのDLをしない場合は、そのまま終了する
			launchMainActivity(true);
		}
	}
	
	/**
	 * Opening the setting of application. 
	 * @param view
	 */
	public void openLauncher(View view) {
		// Only plays the button sound; no screen is opened.
		playPushedButtonSound(false);
	}
	
	public void facebookButton(View view) {
		playPushedButtonSound(false);
		
		// Skips both the agreement dialog and the resource-hash check, opening the main activity
		// directly with the Facebook extra.
		Intent intent = new Intent(SplashActivity.this, Utilities.getMainActivityClass(SplashActivity.this));
		// Facebookボタンが押されたことにする
		intent.putExtra(Consts.INTENT_KEY_IS_FACEBOOK_BUTTON, true);
		startActivity(intent);
		
		finish();
	}
	
	/**
	 * ゲーム本編で共有リソースのアップデートが必要かを判断するために必要なデータを送信するためのメソッド
	 * @param isRecoveryButton true : Recovery Button / false : Start Button
	 */
	private void prepareResourceDownload(boolean isRecoveryButton) {
		
		JSONObject postObj = JsonUtils.createTopJson(SplashActivity.this);

		// status 200 with a stored hash that is empty or different opens DownloadActivity with
		// resource_url and the new hash. A matching or empty hash, another status, a missing key
		// (JSONException) or a failed request opens the main activity.
		JsonUtils.postJson(SplashActivity.this, Consts.API_SET_URL, postObj, new WelteniaAsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] header, byte[] response) {
				WelteniaDLog.d(Consts.TAG, "SplashActivity#prepareResourceDownload() Top Json post is success");
				try {
					
					// Bytes are decoded with the platform default charset; a missing "header",
					// "status" or "resource_hash" key lands in the JSONException branch below.
					JSONObject responseJson = new JSONObject(new String(response));
					JSONObject jsonObj = responseJson.getJSONObject("header");
					int status = jsonObj.getInt("status");
					if (status == 200) {
						// リソースハッシュを取得する
						String receivedHashValue = jsonObj.getString("resource_hash");
						if (TextUtils.isEmpty(receivedHashValue)) {
							// 共有リソースのDLなし
							WelteniaDLog.d(Consts.TAG, "SplashActivity#prepareResourceDownload() resource_hash is empty");
							launchMainActivity(isRecoveryButton);
						} else {
							WelteniaDLog.d(Consts.TAG, "SplashActivity#prepareResourceDownload() resource_hash = " + receivedHashValue);

							// 保存されているリソースのハッシュ値の取得
							String hashValue = mResourceHashPref.getString(Consts.KEY_HASH_VALUE, "");
							// 取得したハッシュ値と、保存されたハッシュ値の比較
							if (TextUtils.isEmpty(hashValue) || ! hashValue.equals(receivedHashValue)) {
								// ハッシュ値が異なる場合は、共有リソースの再DL
								String resourceUrl = jsonObj.getString("resource_url");
								// The server's hash, not the stored one, is passed on to
								// DownloadActivity.
								launchDownloadActivity(isRecoveryButton, resourceUrl, receivedHashValue);
							} else {
								WelteniaDLog.d(Consts.TAG, "SplashActivity#prepareResourceDownload() Hash values match");
								// 共有リソースのDLなし
								launchMainActivity(isRecoveryButton);
							}
						}
					} else {
						WelteniaDLog.d(Consts.TAG, "SplashActivity#prepareResourceDownload() Response header is none");
						// 共有リソースのDLなし（ステータスが200以外）
						launchMainActivity(isRecoveryButton);
					}

				} catch (JSONException e) {
					WelteniaDLog.d(Consts.TAG, "SplashActivity#prepareResourceDownload() JSONException = " + e.toString());
					// Parse errors are recorded before falling back, so the user still reaches the
					// main activity.
					Consts.saveException(e);
					// 共有リソースのDLなし
					launchMainActivity(isRecoveryButton);
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable e) {
				// On a failed request the user still reaches the main activity, with no download.
				WelteniaDLog.d(Consts.TAG, "SplashActivity#prepareResourceDownload() Top Json post is failure");
				// 共有リソースのDLなし
				launchMainActivity(isRecoveryButton);
			}
		});

	}

	/**
	 * ゲーム本編のMainActivityクラスを起動するためのメソッド
	 * @param isRecoveryButton
	 */
	private void launchMainActivity(boolean isRecoveryButton) {
		// The recovery path only adds its extra; the start path notifies code 5 and sends an
		// analytics event with value 1L. Both finish the splash.
		if (isRecoveryButton) {
			Intent intent = new Intent(SplashActivity.this, Utilities.getMainActivityClass(SplashActivity.this));
			// Recoveryボタンが押されたことにする
			intent.putExtra(Consts.INTENT_KEY_IS_RECOVERY_BUTTON, true);
			startActivity(intent);
			finish();
		} else {
			Consts.mMessageSender.notifyHandlers(this, 5, null);
			WelteniaTrackerWrapper.sendEvent(Consts.GA_SPLASH_ACTIVITY_BUTTON_CATEGORY, Consts.GA_BUTTON_ACTION, Consts.GA_START_BUTTON_LABEL, 1L);
			Intent intent = new Intent(SplashActivity.this, Utilities.getMainActivityClass(SplashActivity.this));
			startActivity(intent);
			finish();
		}
	}

	/**
	 * ゲーム本編で共有リソースのアップデートが必要な場合は、共有リソースのDLを行うDownloadActivityクラスを起動するためのメソッド
	 * @param isRecoveryButton
	 * @param resourceUrl
	 * @param hashValue リソースのハッシュ値
	 */
	private void launchDownloadActivity(boolean isRecoveryButton, String resourceUrl, String hashValue) {
		// Set before startActivity and finish so the onPause that follows skips releasing the
		// players.
		isChangeDownloadActivity = true;
		Intent intent = new Intent(SplashActivity.this, DownloadActivity.class);
		intent.putExtra(Consts.INTENT_KEY_IS_RECOVERY_BUTTON, isRecoveryButton);
		intent.putExtra(Consts.INTENT_KEY_RESOURCE_URL, resourceUrl);
		intent.putExtra("resource_hash", hashValue);
		startActivity(intent);
		finish();
	}

	/**
	 * バージョンコードを整数にして返却する。
	 * @return バージョン番号（整数）
	 * @throws IllegalArgumentException
	 */
	public int getUnzipVersion() throws IllegalArgumentException {
		// For example, "1020300" has 7 characters and returns 1020300, while "102030" throws here;
		// a 7-character value with non-digits passes the length check but makes parseInt throw
		// NumberFormatException.
		String version = Consts.getAppVersionCode();
		if (TextUtils.isEmpty(version)) {
			// バージョンが未設定なので、例外をスローする
			WelteniaDLog.e(Consts.TAG, "SplashActivity#getUnzipVersion() appVersionCode has not been set.");
			throw new IllegalArgumentException();
		} else if (version.length() < 7) {
			// 想定する形式の文字列ではないので、例外をスローする
			WelteniaDLog.e(Consts.TAG, "SplashActivity#getUnzipVersion() appVersionCode has not been set correctly.");
			throw new IllegalArgumentException();
		}

		return Integer.parseInt(version);
	}

	/**
	 * タイトルコール音声をランダムに再生し、BGMを再生する。再生するファイルはConstsクラスの設定に従って決定する。
	 */
	private void playTitleSounds() {
		// Nothing plays when the user's sound setting is off. The voice is chosen at random: with
		// three names, nextInt(3) gives 0, 1 or 2. Each player is tried separately, so a missing
		// voice asset does not stop the BGM.
		if (isPlaySound) {
			// タイトルコールを再生する
			String[] elems = Consts.getTitleCallVoiceArray();
			if (elems != null && elems.length > 0) {
				Random random = new Random();
				int index = random.nextInt(elems.length);

				try {
					AssetFileDescriptor fileDescriptor = getAssets().openFd(Utilities.appendStrings("title_sound/", elems[index]));
					mTitleCallMP = new MediaPlayer();
					mTitleCallMP.setDataSource(fileDescriptor.getFileDescriptor(), fileDescriptor.getStartOffset(), fileDescriptor.getLength());
					fileDescriptor.close();
					mTitleCallMP.prepare();
					mTitleCallMP.setLooping(false);
					mTitleCallMP.start();

				} catch (Exception e) {
					Consts.saveException(e);
				}
			}

			// BGMを再生する
			String fileName = Consts.getTitleSoundFileName();
			if (! TextUtils.isEmpty(fileName)) {
				try {
					AssetFileDescriptor fileDescriptor = getAssets().openFd(Utilities.appendStrings("title_sound/", fileName));
					mBgmMP = new MediaPlayer();
					mBgmMP.setDataSource(fileDescriptor.getFileDescriptor(), fileDescriptor.getStartOffset(), fileDescriptor.getLength());
					fileDescriptor.close();
					mBgmMP.prepare();
					// The voice plays once while the BGM loops until paused, stopped or released.
					mBgmMP.setLooping(true);
					mBgmMP.start();

				} catch (Exception e) {
					Consts.saveException(e);
				}
			}
		}
	}

	/**
	 * ボタンが押された時の効果音を再生する。
	 */
	private void playPushedButtonSound(boolean isStartButton) {
		// Requires both the Consts menu-sound flag and the user's sound setting.
		if (Consts.isPlayedMenuSound() && isPlaySound) {
			String fileName;
			// With isStartButton false, or with no game-start sound, the menu sound is used. When both
			// names are empty nothing plays.
			if (isStartButton && ! Consts.getGameStartSoundFileName().equals("")) {
				fileName = Consts.getGameStartSoundFileName();
			} else if (! Consts.getMenuSoundFileName().equals("")) {
				fileName = Consts.getMenuSoundFileName();
			} else {
				return;
			}

			try {
				AssetFileDescriptor fd = getAssets().openFd(Utilities.appendStrings("title_sound/", fileName));
				// The previous button player is released before it is replaced, so repeated taps
				// keep at most one button player.
				if (mPushedButtonMP != null) {
					mPushedButtonMP.release();
				}
				mPushedButtonMP = new MediaPlayer();
				mPushedButtonMP.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				fd.close();
				mPushedButtonMP.prepare();
				mPushedButtonMP.setLooping(false);
				mPushedButtonMP.start();
				// Blocks the calling thread for 300 ms before returning, so whatever the button
				// handler does next is delayed by that much.
				Thread.sleep(300);
			} catch (Exception e) {
				Consts.saveException(e);
			}
		}
	}

	/**
	 * トップ画面のBGMプレイヤーを解放する。
	 */
	public static void releaseTopBgmPlayer() {
		// The static helpers act on the shared mBgmMP and do nothing while it is null.
		if (mBgmMP != null) {
			mBgmMP.release();
			mBgmMP = null;
		}
	}
	/**
	 * トップ画面で再生していたBGM再生開始。
	 */
	public static void startTopBgm() {
		// Resumes only a player that exists and is not already playing.
		if (mBgmMP != null && ! mBgmMP.isPlaying()) {
			mBgmMP.start();
		}
	}
	/**
	 * トップ画面のBGM再生一時停止。
	 */
	public static void pauseTopBgm() {
		if (mBgmMP != null) {
			mBgmMP.pause();
		}
	}
	/**
	 * トップ画面のBGM再生停止。
	 */
	public static void stopTopBgm() {
		if (mBgmMP != null) {
			// Stops without releasing, so mBgmMP stays non-null until releaseTopBgmPlayer or
			// onPause clears it.
			mBgmMP.stop();
		}
	}

	/**
	 * GrowthPushを初期化し、起動イベントと端末情報のタグを送信する。
	 */
	private void sendInfoToGrowthPush(){

		// GP_APP_ID must parse as an integer or parseInt throws here. The debug flag both selects
		// the development environment and is passed as the last argument, and registration uses
		// the GCM sender id resource.
		GrowthPush.getInstance().initialize(getApplicationContext(), Integer.parseInt(getString(R.string.GP_APP_ID)), getString(R.string.GP_APP_SECRET), (Consts.isDebugable() ? Environment.development : Environment.production), Consts.isDebugable()).register(getString(R.string.LIB_GCM_SENDERID));
		GrowthPush.getInstance().trackEvent("Launch");
		GrowthPush.getInstance().setDeviceTags();
		GrowthPush.getInstance().setTag("Platform", "Android");
		
		try {
			// Only the UUID tag is guarded; if the id cannot be obtained, the error is recorded
			// and the other tags still stand.
			GrowthPush.getInstance().setTag("UUID", WelteniaAID.getWelteniaAID(SplashActivity.this));
		} catch (Exception e) {
			Consts.saveException(e);
		}
	}

}
