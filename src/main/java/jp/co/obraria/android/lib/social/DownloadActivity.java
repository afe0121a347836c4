/*
 * Shows the resource download screen, which first plays an opening video when required and
 * otherwise downloads a version control file, then downloads and unzips every resource zip not yet
 * installed. Each category in that file lists zips in order; the zip_created_at of the last zip
 * fully unzipped is stored per category, so a later run resumes with the following zip. Both
 * downloads run in AsyncTasks that poll a DownloadThread; onPause cancels them and onResume starts
 * the whole sequence again. On success the resource hash is stored and MainActivity is launched,
 * either after a short delay or when the video returns, whichever the state allows.
 */
package jp.co.obraria.android.lib.social;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.weltenia.commons.log.WelteniaDLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import jp.co.obraria.android.lib.social.file.DownloadThread;
import jp.co.obraria.android.lib.social.file.FileUtil;
import jp.co.obraria.android.lib.social.file.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity for download resource
 * 
 */
public class DownloadActivity extends Activity {
	
	private String mResourceUrl = null;
	/**
	 * Saved to the hash preference only after every zip has downloaded and unzipped.
	 */
	private String mResourceHashValue = null;
	/**
	 * Lets onActivityResult launch the main screen when the video ends after the download already
	 * finished.
	 */
	private boolean isFinishDownload = false;
	private TextView downloadCountTextView;
	private ProgressBar progressBar;
	/**
	 * External package data directory with a trailing separator; the target for both zip files and
	 * unzipped content.
	 */
	private String mExternalAppPath;
	/**
	 * Sum of zip_size for the zips still to fetch, reduced after each unzip by that zip's file
	 * length; it is the divisor for the progress percentage.
	 */
	private long totalSizeToDownload = 0;
	/**
	 * Set when any category's JSON is malformed; the valid categories still download, but the
	 * failure dialog is shown afterwards.
	 */
	private boolean hasVersionControlError = false;
	private SharedPreferences mAppSettingPrefs;
	/**
	 * Maps each category key to the zip_created_at of the last zip unzipped for it.
	 */
	private SharedPreferences mDownloadKeyPref;
	
	private AsyncTask<String, Integer, Boolean> mJsonDownloadTask = null;
	private AsyncTask<String, Integer, Boolean> mZipDownloadTask = null;
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lib_social_activity_download);
		
		mResourceUrl = getIntent().getStringExtra(Consts.INTENT_KEY_RESOURCE_URL);
		mResourceHashValue = getIntent().getStringExtra("resource_hash");
		mExternalAppPath = Utilities.appendStrings(FileUtil.getExternalStoragePackageDataDir(this, true), File.separator);
		mAppSettingPrefs = getSharedPreferences(Consts.APP_SETTING_FILE_NAME, MODE_PRIVATE);
		mDownloadKeyPref = getSharedPreferences("downloadKey", MODE_PRIVATE);
		progressBar = (ProgressBar)findViewById(R.id.progressBar);
		downloadCountTextView = (TextView)findViewById(R.id.download_zip_count_text);
		downloadCountTextView.setText("");
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	public void onResume() {
		super.onResume();
		boolean isPlayedMovie = mAppSettingPrefs.getBoolean("played_movie_key", false);
		// The video is started only when isPlayingVideo() is true, it has not yet been played and
		// the screen was not opened from the recovery button; otherwise music starts and the
		// download begins.
		if (Consts.isPlayingVideo() && !isPlayedMovie && !getIntent().getBooleanExtra(Consts.INTENT_KEY_IS_RECOVERY_BUTTON, false)) {
			Intent intent = new Intent(this, VideoPlayerActivity.class);
			intent.putExtra(VideoPlayerActivity.KEY_VIDEO_FILEPATH, "opening.mp4");
			intent.setAction(Intent.ACTION_VIEW);
			startActivityForResult(intent, 0);
		} else {
			SplashActivity.startTopBgm();
			downloadVersionControlFile(this, mResourceUrl);
		}
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onPause()
	 */
	@Override
	public void onPause() {
		SplashActivity.pauseTopBgm();
		super.onPause();
		// Cancelling interrupts the worker, and a cancelled AsyncTask skips onPostExecute, so
		// pausing shows no failure dialog and onResume starts over.
		if (mJsonDownloadTask != null) {
			mJsonDownloadTask.cancel(true);
		}
		if (mZipDownloadTask != null) {
			mZipDownloadTask.cancel(true);
		}
	}
	
	@Override
	public void onDestroy() {
		SplashActivity.releaseTopBgmPlayer();
		super.onDestroy();
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a canceled result marks the video as played and may launch the main screen.
		if (resultCode == Activity.RESULT_CANCELED) {
			mAppSettingPrefs.edit().putBoolean("played_movie_key", true).commit();
			if (isFinishDownload) {
				launchMainActivity();
			}
		}
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onWindowFocusChanged(boolean)
	 */
	@Override  
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Runs on every focus change, gaining or losing, and restarts the frame animation each
		// time.
		ImageView imgView = (ImageView) findViewById(R.id.downloading_image);
		// アニメーションを設定したXMLファイルをbackgroundに設定する
		imgView.setBackgroundResource(R.drawable.lib_social_animation);
		
		// アニメーションの設定したdrawableを取得する
		AnimationDrawable animDraw = (AnimationDrawable) imgView.getBackground();
		// アニメーションを開始する
		animDraw.start();
	} 
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Returning false without calling super skips the default back handling, so the back
			// key cannot leave this screen.
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	private void downloadAndUnzipToExternalStorage(final JSONObject versionControlJson) {
		List<String> downloadUrlList = new ArrayList<String>();
		final ArrayList<String> downloadCategoryAndKeyList = new ArrayList<String>();
		totalSizeToDownload = 0;
		hasVersionControlError = false;
		
		// DOWNLOAD_GATEGORY_ARRAY and DOWNLOAD_KEY_ARRAY are read with the same index, so their
		// entries must line up.
		for (int i = 0; i < Consts.DOWNLOAD_GATEGORY_ARRAY.length; i++) {
			try {
				JSONArray categoryJsonArray = versionControlJson.getJSONArray(Consts.DOWNLOAD_GATEGORY_ARRAY[i]);
				if (categoryJsonArray.length() == 0) {
					WelteniaDLog.d(Consts.TAG, "DownloadActivity#downloadAndUnzipToExternalStorage() Can't get version control response");
					continue;
				}
				// An empty key, or one not found in the array, leaves the start at 0, so the whole
				// category downloads. Example: with a stored key equal to entry 1's
				// zip_created_at, entries 2 onward are queued.
				String downloadKey = mDownloadKeyPref.getString(Consts.DOWNLOAD_KEY_ARRAY[i], "");
				int downloadStartIndex = 0;
				if (downloadKey.length() != 0) {
					// download keyを持つものを探し、それの次のjsonObjectから開始する
					for (int k = 0; k < categoryJsonArray.length(); k++) {
						if (downloadKey.equals(categoryJsonArray.getJSONObject(k).getString("zip_created_at"))) {
							downloadStartIndex = k + 1;
							break;
						}
					}
				} else {
					WelteniaDLog.d(Consts.TAG, "DownloadActivity#downloadAndUnzipToExternalStorage() DownloadKey is empty");
				}
				
				for (int downloadIndex = downloadStartIndex; downloadIndex < categoryJsonArray.length(); downloadIndex++) {
					JSONObject targetJson = categoryJsonArray.getJSONObject(downloadIndex);
					String categoryAndKey = Utilities.appendStrings(Consts.DOWNLOAD_KEY_ARRAY[i], ",", targetJson.getString("zip_created_at"));
					downloadUrlList.add(targetJson.getString("zip_url"));
					downloadCategoryAndKeyList.add(categoryAndKey);
					// A JSONException part way through this loop keeps the entries already added
					// for this category.
					totalSizeToDownload += targetJson.getLong("zip_size");
				}
			} catch (JSONException e) {
				Consts.saveException(e);
				hasVersionControlError = true;
			}
		}
		// The URL list and the category/key list share indexes, so progress index i names the zip
		// whose key is stored at 100 percent.
		mZipDownloadTask = new AsyncTask<String, Integer, Boolean>() {
			private File mTargetFile;
			private DownloadThread mDownloader;
			private int maxDownloadCount = 0;
			
			@Override
			protected void onPreExecute() {
				WelteniaDLog.d(Consts.TAG, "DownloadActivity#onPreExecute() DownloadActivity#onPreExecute");
				progressBar.setVisibility(View.VISIBLE);
				progressBar.setProgress(0);
			}
			
			@Override
			protected Boolean doInBackground(String... params) {
				WelteniaDLog.d(Consts.TAG, Utilities.appendStrings("DownloadActivity#doInBackground() params = ", params.toString()));
				
				if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
					// An empty URL list still returns true when storage is mounted, which leads to
					// the success path.
					maxDownloadCount = params.length;
					for (int i = 0; i < maxDownloadCount; i++) {
						publishProgress(0, i, maxDownloadCount);
						try {
							String zipUrl = params[i];
							if (TextUtils.isEmpty(zipUrl)) {
								WelteniaDLog.d(Consts.TAG, "DownloadActivity#doInBackground() zipUrl is empty.");
								return false;
							}

							WelteniaDLog.d(Consts.TAG, Utilities.appendStrings("DownloadActivity#doInBackground() zipUrl = ", zipUrl));

							// The local file is named after the URL's last path segment and sits
							// directly in the external data directory.
							String[] zipUrlSep = zipUrl.split("/");
							String zipFileName = zipUrlSep[zipUrlSep.length - 1];
							StringBuilder filePath = new StringBuilder();
							filePath.append(mExternalAppPath);
							filePath.append(zipFileName);

							mTargetFile = new File(filePath.toString());
							// Deleting any old copy makes the file length measure only this
							// download.
							if (mTargetFile.exists()) {
								mTargetFile.delete();
							}
							if (isCancelled()) {
								return false;
							}

							mDownloader = new DownloadThread(DownloadActivity.this, zipUrl,
									filePath.toString());
							mDownloader.start();
							// Polls every 100 ms; a cancel interrupts the thread, but the loop
							// waits until it has actually stopped.
							while (mDownloader.isAlive()) {
								if (isCancelled()) {
									mDownloader.interrupt();
								}
								Thread.sleep(100);
								// Percent is this file's bytes over all bytes still pending.
								// Example: zips of 300 and 100 give a total of 400, so 150 bytes
								// of the first show 37; after it, the total drops to 100, so 50
								// bytes of the second show 50.
								publishProgress((int) ((float) mTargetFile.length() / (float) totalSizeToDownload * 100.0f), i, maxDownloadCount);
							}

							if (isCancelled()) {
								return false;
							}
							if (!mTargetFile.exists()) {
								return false;
							}
							if (isCancelled()) {
								return false;
							}
							// Any failure here stops the remaining zips, leaving the stored keys
							// at the last success.
							if (!Utils.unZip(zipFileName, mExternalAppPath)) {
								return false;
							}

							// A value of 100 makes onProgressUpdate store this zip's key on the UI
							// thread.
							publishProgress(100, i, maxDownloadCount);
							totalSizeToDownload = totalSizeToDownload - mTargetFile.length();
							Thread.sleep(500);
						} catch (Exception e) {
							Consts.saveException(e);
							return false;
						}
					}
					return true;
				} else {
					return false;
				}
			}
			
			@Override
			protected void onProgressUpdate(Integer...values) {
				WelteniaDLog.d(Consts.TAG, Utilities.appendStrings("DownloadActivity#onProgressUpdate() values = ", values.toString()));
				progressBar.setProgress(values[0]);
				// The count uses the zero-based index, so the first zip of three shows "0 / 3";
				// onPostExecute sets "3 / 3" when all succeed.
				downloadCountTextView.setText(Utilities.appendStrings(String.valueOf(values[1]), " / ", String.valueOf(values[2])));
				if(values[0] == 100) {
					String[] categoryAndKey = downloadCategoryAndKeyList.get(values[1]).split(",");
					// Splitting on a comma uses only the first two fields as category key and
					// zip_created_at.
					mDownloadKeyPref.edit().putString(categoryAndKey[0], categoryAndKey[1]).commit();
				}
			}
			
			@Override
			protected void onPostExecute(Boolean result) {
				WelteniaDLog.d(Consts.TAG, Utilities.appendStrings("DownloadActivity#onPostExecute() result = ", String.valueOf(result)));
				
				if (!result || hasVersionControlError) {
					new AlertDialog.Builder(DownloadActivity.this)
					.setCancelable(false)
					.setTitle(DownloadActivity.this.getString(R.string.failed_resource_download_dialog_title))
					.setMessage(DownloadActivity.this.getString(R.string.failed_resource_download_dialog_message))
					.setPositiveButton(getString(R.string.failed_resource_download_dialog_positive_button), new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							launchMainActivity();
						}
					})
					.setNegativeButton(getString(R.string.failed_resource_download_dialog_negative_button), new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Retrying rebuilds the list from the stored keys, so it resumes after
							// the last zip that finished.
							downloadAndUnzipToExternalStorage(versionControlJson);
						}
					})
					.show();
				} else {
					isFinishDownload = true;
					downloadCountTextView.setText(Utilities.appendStrings(String.valueOf(maxDownloadCount), " / ", String.valueOf(maxDownloadCount)));
					progressBar.setProgress(100);
					// write resource hash value to preference.
					SharedPreferences hashValuePref = getSharedPreferences(Consts.RESOURCE_HASH_FILE_NAME, MODE_PRIVATE);
					hashValuePref.edit().putString(Consts.KEY_HASH_VALUE, mResourceHashValue).commit();
					
					new Handler().postDelayed(new Runnable() {
						public void run() {
							// Waits 3000 ms, then launches only if no opening video is still
							// pending under the same conditions used in onResume.
							if (Consts.isPlayingVideo() && !mAppSettingPrefs.getBoolean("played_movie_key", false) && !(getIntent().getBooleanExtra(Consts.INTENT_KEY_IS_RECOVERY_BUTTON, false))) {
								WelteniaDLog.d(Consts.TAG, "DownloadActivity#onPostExecute() Video playback is not completed.");
							} else {
								launchMainActivity();
							}
						}
					}, 3000);
				}
			}
		};
		mZipDownloadTask.execute(downloadUrlList.toArray(new String[0]));
	}
	
	private void launchMainActivity() {
		// Forwards the recovery-button flag, and finish removes this screen from the back stack.
		Intent intent = new Intent(DownloadActivity.this, Utilities.getMainActivityClass(this));
		intent.putExtra(Consts.INTENT_KEY_IS_RECOVERY_BUTTON, getIntent().getBooleanExtra(Consts.INTENT_KEY_IS_RECOVERY_BUTTON, false));
		startActivity(intent);
		finish();
	}
	
	/**
	 * Download Version Control File
	 * 
	 * @param context
	 * 		Context
	 * @param url
	 * 		URL of version control file
	 */
	public void downloadVersionControlFile(final Context context, String url) {
		// The file is written to a fixed name, version.json, in the external package data
		// directory.
		final StringBuilder filePath = new StringBuilder();
		filePath.append(FileUtil.getExternalStoragePackageDataDir(context, true));
		filePath.append(File.separator);
		filePath.append("version.json");

		mJsonDownloadTask = new AsyncTask<String, Integer, Boolean>() {
			private File mTargetFile;
			private DownloadThread mDownloader;

			@Override
			protected void onPreExecute() {
			}

			@Override
			protected Boolean doInBackground(String... params) {
				WelteniaDLog.d(Consts.TAG, Utilities.appendStrings("DownloadActivity#doInBackground() params = ", params.toString()));

				if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
					return false;
				}

				try {
					String targetUrl = params[0];
					if (TextUtils.isEmpty(targetUrl)) {
						WelteniaDLog.d(Consts.TAG, "DownloadActivity#doInBackground() targetUrl is empty.");
						return false;
					}
					
					WelteniaDLog.d(Consts.TAG, Utilities.appendStrings("DownloadActivity#doInBackground() targetUrl = ", targetUrl));
					
					mTargetFile = new File(filePath.toString());
					// Deleting any old copy means the existence check after the download only
					// succeeds for a fresh file.
					if (mTargetFile.exists()) {
						mTargetFile.delete();
					}
					if (isCancelled()) {
						return false;
					}
					
					mDownloader = new DownloadThread(context, targetUrl, filePath.toString());
					mDownloader.start();
					// Same 100 ms polling and interrupt-on-cancel as the zip task; no progress is
					// published here.
					while (mDownloader.isAlive()) {
						if (isCancelled()) {
							mDownloader.interrupt();
						}
						Thread.sleep(100);
					}
					
					if (isCancelled()) {
						return false;
					}
					if (!mTargetFile.exists()) {
						return false;
					}
					if (isCancelled()) {
						return false;
					}
					Thread.sleep(500);
				} catch (Exception e) {
					Consts.saveException(e);
					return false;
				}
				return true;
			}

			@Override
			protected void onProgressUpdate(Integer...values) {
				WelteniaDLog.d(Consts.TAG, Utilities.appendStrings("DownloadActivity#onProgressUpdate() values = ", values.toString()));
			}

			@Override
			protected void onPostExecute(Boolean result) {
				WelteniaDLog.d(Consts.TAG, Utilities.appendStrings("DownloadActivity#onPostExecute() result = ", result.toString()));
				if(result) {
					try {
						// Reads the whole file in one buffer sized by available() and decodes it
						// with the platform default charset.
						InputStream input = new FileInputStream(filePath.toString());
						int size = input.available();
						byte[] buffer = new byte[size];
						input.read(buffer);
						input.close();
						
						JSONObject versionControlJson = new JSONObject(new String(buffer));
						// サーバ上の最新のresourceをダウンロードする
						downloadAndUnzipToExternalStorage(versionControlJson);
					} catch (Exception e) {
						Consts.saveException(e);
						// A read or parse failure, like a failed download, goes straight to the
						// main screen without a dialog.
						launchMainActivity();
					}
				} else {
					launchMainActivity();
				}
			}
		};
		mJsonDownloadTask.execute(url);
	}
	
}
