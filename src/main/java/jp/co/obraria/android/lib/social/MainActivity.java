/*
 * MainActivity hosts a WebView front end. onCreate sizes the bottom global menu from the display
 * width and restores its saved character images. onResume builds the WebView once, with its
 * JavaScript bridges and identifying headers, and loads a start URL chosen from intent extras.
 * Global menu buttons, the back key and the reload screen all drive that same WebView, and
 * menu-driven loads send the shared mHeaders map. A purchase runs in order: handler gets a point
 * id and requests a payment token, then starts the purchase, and the listener registered in
 * initIab posts the confirmation and reloads the result URL saved from that first message.
 */
package jp.co.obraria.android.lib.social;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.weltenia.aes.WelteniaAES;
import com.weltenia.aes.WelteniaAESUtility;
import com.weltenia.aid.WelteniaAID;
import com.weltenia.commons.http.WelteniaAsyncHttpResponseHandler;
import com.weltenia.commons.log.WelteniaDLog;
import com.weltenia.commons.tracker.WelteniaTrackerWrapper;
import com.weltenia.gcm.WelteniaGCMUtilities;
import com.growthpush.GrowthPush;
import com.smrtbeat.SmartBeat;

import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import jp.co.obraria.android.lib.social.globalmenu.GlobalMenuModel;
import jp.co.obraria.android.lib.social.globalmenu.JSBridgeGlobalMenu;
import jp.co.obraria.android.lib.social.notification.JsBridgeNotification;
import jp.co.obraria.android.lib.social.sendToAppDriver.JSBridgeSendToAppDriver;
import jp.co.obraria.android.lib.social.sendToGA.JSBridgeSendToGA;
import jp.co.obraria.android.lib.social.sendToParty.JSBridgeSendToParty;
import jp.co.obraria.android.lib.social.sendToSdk.JSBridgeSendToSdk;
import jp.co.obraria.android.lib.social.sound.JSBridge;
import jp.co.obraria.android.lib.social.sound.JSBridgeCrypt;
import jp.co.obraria.android.lib.social.youtube.JSBridgeYouTube;
import jp.co.obraria.app.android.lib.iab.v3.util.IabUtilities;
import jp.co.obraria.app.android.lib.iab.v3.util.Purchase;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class MainActivity extends Activity {

	/**
	 * Created lazily in setUpWebView, so it stays null until the first onResume; onKeyDown and
	 * onClickReloadButton check for that before using it.
	 */
	private WebView mWebView;
	/**
	 * Opened in onCreate and read for the saved menu character, the back key lock flag and the
	 * opening-movie flag.
	 */
	private SharedPreferences mAppSettingPrefs;

	/**
	 * Set only when Consts.isPlaySound() is true; the encrypted-sound bridge used otherwise is not
	 * kept in a field, so every pause, resume and release call on this field is guarded by a null
	 * check.
	 */
	private JSBridge mJSBridge = null;
	private JSBridgeGlobalMenu mJSBridgeGlobalMenu = null;
	private JSBridgeYouTube mJSBridgeYouTube = null;
	private JSBridgeSendToGA mJSBridgeSendToGA = null;
	private JSBridgeSendToAppDriver mJSBridgeSendToAppDriver = null;
	private JSBridgeSendToParty mJSBridgeSendToParty = null;
	private JSBridgeSendToSdk mJSBridgeSendToSdk = null;
	private JsBridgeNotification mJsBridgeNotification = null;
	private RelativeLayout mReloadLayout;
	private Button mReloadButton;
	private ProgressBar mProgressBar;
	/**
	 * Built once in setUpWebView with the identify header plus any entries from
	 * Consts.getExtraHeaders(); while it is null, setUpWebView rebuilds the whole WebView setup.
	 */
	private HashMap<String, String> mHeaders;

	/**
	 * Holds the single global menu sound. onStop releases it and sets it to null, and initSESound
	 * creates it again during onResume, so playSESoundFile relies on onResume having run since the
	 * last stop.
	 */
	private SoundPool mSoundPool;
	/**
	 * Sample id returned by SoundPool.load for the menu sound; it is valid only for the current
	 * mSoundPool instance.
	 */
	private int mSoundId;

	final Handler mHandler = new Handler();
	/**
	 * Set from the message object in handler and read later by the confirm-payment callbacks for
	 * the result URL, so a purchase is expected to start through handler before a confirmation
	 * arrives.
	 */
	HashMap<String, String> mBillingRequestParams = null;
	/**
	 * Payment token from the server, passed to buyItem as the developer payload; set to null when
	 * the token request fails.
	 */
	private String mDeveloperPayload;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// update content view
		int contentView = R.layout.lib_social_activity_main;
		// The six-button setting swaps in a different layout; both layouts must contain the
		// globalmenu, webview and reload view ids that are looked up later.
		if(Consts.getGlobalmenuButtonNum() == Consts.GLOBALMENU_SIX_BUTTON){
			contentView = R.layout.lib_social_activity_six_button_main;
		}
		setContentView(contentView);

		// update GlobalMenu height
		Display disp = getWindowManager().getDefaultDisplay();
		float disp_width = 0;
		// Older API levels lack Display.getSize, so the deprecated getWidth is used there; the
		// class-level deprecation suppression covers this call.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
			disp_width = disp.getWidth();
		} else {
			Point size = new Point();
			disp.getSize(size);
			disp_width = size.x;
		}

		LinearLayout global_menu = (LinearLayout) findViewById(R.id.globalmenu);

		float globalmenu_real_height = Consts.getGlobalMenuIconHeight();
		float globalmenu_real_width = Consts.getGlobalMenuIconWidth();

		// The menu spans the full screen width and keeps the icon art's aspect ratio: on a 1080 px
		// wide display with icons 640 wide and 100 high, ratio is 1.6875, height is 168.75, and
		// the cast below makes it 168.
		float ratio = disp_width / globalmenu_real_width;
		float disp_height = globalmenu_real_height * ratio;

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int)disp_width, (int)disp_height);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		global_menu.setLayoutParams(params);

		// when not overlap globalMenu with webView
		if(Consts.isWebViewOverlapGlobalMenu() == false){
			// With overlap turned off, the WebView is placed above the menu so page content is not
			// hidden behind it; with overlap allowed, the layout's own params stay in place.
			RelativeLayout.LayoutParams prm = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.MATCH_PARENT);

			prm.addRule(RelativeLayout.ABOVE, R.id.globalmenu);

			WebView webView = (WebView)findViewById(R.id.lib_social_webview);
			webView.setLayoutParams(prm);
		}

		mAppSettingPrefs = getSharedPreferences(Consts.APP_SETTING_FILE_NAME, MODE_PRIVATE);

		String globalMenuCharacterInfo = mAppSettingPrefs.getString(Consts.KEY_GLOBALMENU_CHARACTER_ID, "");
		// An empty value means nothing was saved and id0 means the default art, so both keep the
		// layout images and only add the press effect; any other saved value, such as id3,1, is
		// applied again by changeGlobalMenuImage, which also adds the press effect.
		if(!"".equals(globalMenuCharacterInfo) && !"id0".equals(globalMenuCharacterInfo)){
			// update GlobalMenu button
			changeGlobalMenuImage(globalMenuCharacterInfo);
		}else{
			// customize GlobalMenu button
			for(int i = 0; i < Consts.getGlobalmenuButtonNum(); i++){
				// RESOURCE_ID_ARRAY must hold at least getGlobalmenuButtonNum() entries, because
				// each index up to that count is read here.
				dentGlobalMenu((ImageButton)findViewById(Consts.RESOURCE_ID_ARRAY[i]));
			}
		}

		if(Consts.hideGlobalMenuAtAppLaunch()){
			hideGlobalMenu();
		}

		// set debugable
		WelteniaDLog.setDebuggable(Consts.isDebugable());
		// The launching intent's data URI is passed to the tracker as campaign data, after the
		// tracker is initialised with the application context.
		Uri uri = getIntent().getData();
		WelteniaTrackerWrapper.init(this.getApplicationContext());
		WelteniaTrackerWrapper.setCampaign(uri);

		// setting volume
		if (Consts.isPlaySound()) {
			// Makes the hardware volume keys adjust the music stream, the stream the menu
			// SoundPool plays on.
			setVolumeControlStream(AudioManager.STREAM_MUSIC);
		}

		// init in-app billing
		if (!Consts.WITHOUT_USING_GL_PURCHASE) {
			initIab();
		}

		// smartBeat (crash report)
		if(Consts.getSmartBeatApiKey() != null){
			// The id sent for crash reports is encrypted with the param key and a fresh
			// 16-character random IV, then sent as the encoded ciphertext, an underscore and that
			// IV. A new IV on each launch means the same device reports a different string each
			// time.
			String welteniaIDforReport = "";
			String iv = Utilities.createRandomString(16);
			try {
				welteniaIDforReport = WelteniaAID.getWelteniaAID(this);
				byte[] idBytes = welteniaIDforReport.getBytes();
				byte[] encryptedId = WelteniaAES.encrypt(idBytes, Consts.getParamEncryptKey(), iv);
				String encodedId = WelteniaAESUtility.encodeToStringByUTF8(encryptedId);
				welteniaIDforReport = Utilities.appendStrings(encodedId, "_", iv);

				// send welteniaID to smartBeat
				SmartBeat.setUserId(welteniaIDforReport);
			} catch (Exception e) {
				// If getting or encrypting the id fails, no user id is set and the launch
				// continues.
				Consts.saveException(e);
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onPause() {

		// Pauses sound effects, background sound and voice through the bridge, which exists only
		// in play-sound mode.
		if(Consts.isPlaySound() && mJSBridge != null){
			mJSBridge.pauseAllSEFile();
			mJSBridge.pauseSoundFile();
			mJSBridge.pauseVoice();
		}

		super.onPause();

		// Shared flag; it is set true here and in onKeyDown's finish path, and set false again in
		// onResume.
		Consts.isAppNotActive = true;

		if(Consts.getSmartBeatApiKey() != null){
			SmartBeat.notifyOnPause(this);
		}

		// Every pause records a Logout event, then sends message code 13 with no payload to the
		// registered handlers.
		GrowthPush.getInstance().trackEvent("Logout");
		Consts.mMessageSender.notifyHandlers(this, 13, null);
	}

	@Override
	protected void onStop() {
		if(Consts.isPlaySound()){
			if(mJSBridge != null){
				mJSBridge.pauseAllSEFile();
				mJSBridge.pauseSoundFile();
				mJSBridge.pauseVoice();
			}
			// Besides pausing, the stop releases the SoundPool so its resources are freed while
			// the activity is hidden; onResume builds a new pool.
			if(mSoundPool != null){
				mSoundPool.release();
				mSoundPool = null;
			}
		}
		super.onStop();
	}

	public void onResume() {
		// Flag of updating local storage
		Consts.isUpdateLocalStorege = true;

		hideToast();

		// need to set reload button on every onResume
		setUpReloadButton();

		// set up webview if it is not set up yet
		setUpWebView();

		Consts.isAppNotActive = false;

		// when receiving GCM message, webview go to the url of the message on onResume
		String c2dm_url = WelteniaGCMUtilities.parseParametersString(this.getIntent());
		// The code expects a non-null string that is empty when no push link is present. A link is
		// added to PUSH_LINK, loaded with the shared headers, and its extra is removed so a later
		// onResume on the same intent does not load it again.
		if (!c2dm_url.isEmpty()) {
			c2dm_url = Utilities.appendStrings(Consts.PUSH_LINK, c2dm_url);
			WelteniaDLog.e(Consts.TAG, Utilities.appendStrings("MainActivity#onResume() the new url is ", c2dm_url));
			WelteniaDLog.e(Consts.TAG, Utilities.appendStrings("MainActivity#onResume() the top url is ", Consts.GLOBALMENU_00_LINK));
			// mWebView is non-null here because setUpWebView ran just above.
			mWebView.loadUrl(c2dm_url, mHeaders);
			getIntent().removeExtra(WelteniaGCMUtilities.EXTRA_LINK);
		}

		if (Consts.isPlaySound()) {
			// Resumes playback only if the bridge recorded a pause, so sound that was never
			// playing does not start on resume.
			if (mJSBridge != null && mJSBridge.isPaused) {
				mJSBridge.resumeAllSESoundFile();
				mJSBridge.resumeSoundFile();
			}

			if (mJSBridge != null && mJSBridge.isVoicePaused) {
				mJSBridge.pauseVoice();
			}
		}

		// The menu sound is loaded again on each resume because onStop releases mSoundPool.
		if (Consts.isPlayedMenuSound() && (!Consts.getMenuSoundFileName().equals(""))) {
			initSESound(Consts.getMenuSoundFileName());
		}

		super.onResume();

		if(Consts.getSmartBeatApiKey() != null){
			SmartBeat.notifyOnResume(this);
		}

		// Post Pre-Registration
		if (Intent.ACTION_VIEW.equals(getIntent().getAction())) {
			Uri uri = getIntent().getData();
			// A VIEW intent whose URI has a non-empty prereg query value sends a pre-registration
			// post to API_SET_URL; its outcome is only logged and changes nothing else.
			if(uri != null && !TextUtils.isEmpty(uri.getQueryParameter("prereg"))){
				JSONObject requestJsonObj = JsonUtils.createPreRegistrationJson(this, uri.getQueryParameter("prereg"));
				JsonUtils.postJson(this, Consts.API_SET_URL, requestJsonObj, new WelteniaAsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int status, Header[] headers, byte[] response) {
						WelteniaDLog.d(Consts.TAG, "MainActivity#onResume() Pre-registration post is success");
					}

					@Override
					public void onFailure(int status, Header[] headers, byte[] response, Throwable throwable) {
						WelteniaDLog.d(Consts.TAG, "MainActivity#onResume() Pre-registration post is failure");
					}
				});
			}
		}

		boolean isPlayedMovie = mAppSettingPrefs.getBoolean("played_movie_key", false);
		// When isPlayingVideo = true, and user access from not recovery button, and user opens the app first time
		if ((Consts.isPlayingVideo()) && (!isPlayedMovie) && (!getIntent().getBooleanExtra(Consts.INTENT_KEY_IS_RECOVERY_BUTTON, false))) {
			// we save the fact user has seen the movie after displaying it
		    Intent videoIntent = new Intent(this, VideoPlayerActivity.class);
		    // in videofilepath you can set the video file name when playing another file.
		    videoIntent.putExtra(VideoPlayerActivity.KEY_VIDEO_FILEPATH, "opening.mp4");
		    videoIntent.setAction(Intent.ACTION_VIEW);
		    // Request code 0 also reaches IabUtilities.handleInAppResult in onActivityResult,
		    // along with every other result.
		    startActivityForResult(videoIntent, 0);
		} else {
			Consts.mMessageSender.notifyHandlers(this, 12, null);
		}
	}

	// In-app purchase
	private void initIab() {
		if (Consts.isDebugable()) {
			// Turns on the billing library's debug mode only in debuggable builds.
			jp.co.obraria.app.android.lib.iab.v3.util.Consts.setDebugMode(true);
		}

		// Only consumable item results lead to further work here. The subscription and
		// non-consumable callbacks are empty, so those purchases get no server confirmation from
		// this class.
		IabUtilities.getUtilitiesObj().setResultReturnedListener(new IabUtilities.OnResultReturnedListener() {
			public void OnSubscriptionReturned(ArrayList<String> skuList, ArrayList<String> orderIdList,
					ArrayList<String> sigList, ArrayList<String> dataList) {
			}

			public void OnItemsReturned(final Purchase purchase, final String saveJPY) {
				WelteniaDLog.d(Consts.TAG, Utilities.appendStrings("MainActivity#OnItemsReturned() purchase : ", purchase.toString()));
				WelteniaDLog.d(Consts.TAG, Utilities.appendStrings("MainActivity#OnItemsReturned() purchase.getOrderId() : ", purchase.getOrderId()));

				// A missing order id becomes an empty string, so updateSharedPref and the tracker
				// always get a non-null value.
				String orderId = "";
				if (purchase.getOrderId() != null) {
					orderId = purchase.getOrderId();
				}

				// Send confirm payment json
				postConfirmPaymentJson(purchase, orderId);
			}

			public void OnNonConsumableItemsReturned(Purchase purchase, String saveJPY) {
			}
		});

		// The result listener is registered before initiation is called.
		IabUtilities.getUtilitiesObj().initiation(this);
	}

	/*
	 * In-app purchase
	 * Send confirm payment json to our server
	 * @param purchase
	 * @param orderId
	 */
	private void postConfirmPaymentJson(final Purchase purchase, final String orderId) {
		// All purchase fields, including the developer payload obtained as a payment token in
		// handler, go in one confirm request to API_SET_URL.
		JSONObject confirmPaymentJson = JsonUtils.createConfirmPaymentJson(
				this, purchase.getToken(), purchase.getPurchaseState(),
				purchase.getDeveloperPayload(), purchase.getOriginalJson(),
				purchase.getSignature(), purchase.getOrderId());

		JsonUtils.postJson(this, Consts.API_SET_URL, confirmPaymentJson, new WelteniaAsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int status, Header[] headers, byte[] response) {
				WelteniaDLog.d(Consts.TAG, "MainActivity#postConfirmPaymentJson() onSuccess()");

				String content = new String(response);
				WelteniaDLog.d(Consts.TAG, Utilities.appendStrings("MainActivity#postConfirmPaymentJson() onSuccess() status = ", String.valueOf(status), ", content = ", content));

				try {
					// The expected reply has header.status and a response array whose first
					// element holds data.price. A missing key throws into the outer catch, which
					// skips tracking and notification but still reloads the result page below.
					JSONObject jsonObj = new JSONObject(content);

					JSONObject jsonHeader = jsonObj.getJSONObject("header");
					String statusJ = jsonHeader.getString("status");

					JSONArray responseArray = jsonObj.getJSONArray("response");
					JSONObject responseJson = responseArray.getJSONObject(0);
					JSONObject jsonData = responseJson.getJSONObject("data");

					// A price of -1 returns at once, which skips the shared preference update and
					// also the page reload at the end of this callback.
					if (jsonData.getString("price").equals("-1")) {
						// if get -1, do nothing.
						return;
					} else if (statusJ.equalsIgnoreCase("200")) {
						// Update share pref for recovery
						IabUtilities.getUtilitiesObj().updateSharedPref(orderId);

						// Send GA
						WelteniaTrackerWrapper.sendEvent(IabUtilities.GA_CATOGORY, "有効なBillingAPI request", "", 1L);

						// GA Code
						String sku = purchase.getSku();
						// Price and currency start as 0 and JPY and are kept when getSkuPrice
						// throws; an empty currency_code also keeps JPY.
						Map<String, String> skuInfo = null;
						String itemPrice = "0";
						String currency_code = "JPY";
						try {
							skuInfo = IabUtilities.getUtilitiesObj().getSkuPrice(sku);
							itemPrice = skuInfo.get("price");
							if(!skuInfo.get("currency_code").equals("")){
								currency_code = skuInfo.get("currency_code");
							}
						} catch (Exception e) {
							StringWriter errors = new StringWriter();
							Consts.saveException(e);
							IabUtilities.error(Utilities.appendStrings("unable to get itemPrice e = ", errors.toString()));
						}

						// The raw price text, symbols included, is reused as the product name for
						// the tracked transaction.
						String productName = itemPrice; // Example name of the product

						// Remove all characters without digits (0-9) or dot(.) for sending to GS
						itemPrice = itemPrice.replaceAll("[^0-9|.]", "");
						WelteniaDLog.d(Consts.TAG, Utilities.appendStrings("MainActivity#postConfirmPaymentJson() onSuccess() itemPrice = ", itemPrice, ", productName = ", productName, ", currency_code = ", currency_code));
						// Double.valueOf needs the stripped text to be numeric, for example $1.99
						// becomes 1.99. If it throws, the outer catch skips the tracking and the
						// handler notification.
						WelteniaTrackerWrapper.sendTransaction(orderId, Double.valueOf(itemPrice),
								Consts.GA_TRANSACTION_AFFILIATION, 0L, 0L, sku, productName,
								1L, "アプリ内課金", currency_code);

						// notify result to the user
						Map<String, String> item = null;
						// The SKU details are fetched again for the notification payload and the
						// sku is added to them. If the lookup throws, item stays null and handlers
						// get code 3 with a null payload.
						try {
							item = IabUtilities.getUtilitiesObj().getSkuPrice(
									sku);
							item.put("sku", sku);
						} catch (RemoteException e) {
							Consts.saveException(e);
							WelteniaDLog.e(Consts.TAG, e.getMessage());
						} catch (JSONException e) {
							Consts.saveException(e);
							WelteniaDLog.e(Consts.TAG, e.getMessage());
						}
						Consts.mMessageSender.notifyHandlers(
								MainActivity.this,
								3,
								item);

					} else {
						// Update share pref for recovery
						IabUtilities.getUtilitiesObj().updateSharedPref(orderId);
					}
				} catch (Exception e) {
					Consts.saveException(e);
				}

				// Load WebView URL again to update user point on HTML side
				mWebView.loadUrl(Utilities.appendStrings(
						mBillingRequestParams.get(Consts.BILLING_REQUEST_RESULT_URL), "#point"));
			}

			// A network or server failure leaves the recovery preference alone and only reloads
			// the result page.
			@Override
			public void onFailure(int status, Header[] headers, byte[] response,
					Throwable throwable) {
				WelteniaDLog.d(Consts.TAG, "MainActivity#postConfirmPaymentJson() onFailure()");

				// Load WebView URL again to update user point on HTML side
				mWebView.loadUrl(Utilities.appendStrings(
						mBillingRequestParams.get(Consts.BILLING_REQUEST_RESULT_URL), "#point"));
			}
		});
	}

	private void setUpReloadButton() {
		// The three views are looked up once and cached; if any field is null, all three are
		// looked up again.
		if (mReloadLayout == null || mReloadButton == null || mProgressBar == null) {
			mReloadLayout = (RelativeLayout) findViewById(R.id.lib_social_reload_layout);
			mReloadButton = (Button) findViewById(R.id.lib_social_reload_button);
			mProgressBar = (ProgressBar) findViewById(R.id.lib_social_progress_bar);
		}
	}
	// In-app purchase

	public Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (msg != null) {
				mBillingRequestParams = (HashMap<String, String>) msg.obj;
				final String pointId = mBillingRequestParams.get(Consts.BILLING_REQUEST_POIND_ID);
				WelteniaDLog.d(Consts.TAG, Utilities.appendStrings("MainActivity#handleMessage() pointId = ", pointId));
				// The point id must be a decimal integer string, because it is parsed before any
				// request is sent.
				JSONObject requestJson = JsonUtils.createPaymentTokenJson(MainActivity.this, Integer.parseInt(pointId));
				JsonUtils.postJson(MainActivity.this, Consts.API_SET_URL, requestJson,
						new WelteniaAsyncHttpResponseHandler() {
							@Override
							public void onSuccess(int status, Header[] headers, byte[] response) {
								WelteniaDLog.d(Consts.TAG, "MainActivity#handleMessage() onSuccess() Getting payment token is success");
								try {
									JSONObject jsonObj = new JSONObject(new String(response));
									JSONArray responseJsonArray = jsonObj.getJSONArray("response");
									// An empty response array or an empty payment_token is only
									// logged, and no purchase starts.
									if (responseJsonArray.length() > 0) {
										JSONObject responseJsonObj = responseJsonArray.getJSONObject(0);
										JSONObject dataJsonObj = responseJsonObj.getJSONObject("data");
										mDeveloperPayload = dataJsonObj.getString("payment_token");
										if (TextUtils.isEmpty(mDeveloperPayload)) {
											WelteniaDLog.d(Consts.TAG, "payment_token is empty");
										} else {
											WelteniaDLog.d(Consts.TAG, Utilities.appendStrings("MainActivity#handleMessage() onSuccess() payment_token = ", mDeveloperPayload));

											// skuList.json maps point ids to SKUs; an id missing
											// from it throws JSONException, which is passed to
											// saveException, and no purchase starts.
											JSONObject skuListInfoJsonObj = new JSONObject(Utilities.getAssetsFile(MainActivity.this, "skuList.json"));
											String sku = skuListInfoJsonObj.getString(pointId);
											IabUtilities.getUtilitiesObj().buyItem(MainActivity.this, sku, mDeveloperPayload);

										}
									} else {
										WelteniaDLog.d(Consts.TAG, "MainActivity#handleMessage() onSuccess() Can't get payment token response");
									}
								} catch (JSONException e) {
									Consts.saveException(e);
								}
							}

							@Override
							public void onFailure(int status, Header[] headers, byte[] response, Throwable throwable) {
								WelteniaDLog.d(Consts.TAG, "MainActivity#handleMessage() onFailure() Getting payment token is failure");
								mDeveloperPayload = null;
								// On failure the user sees a dialog whose only button just logs
								// the click; no retry is made.
								AlertDialog.Builder alertDialog = new AlertDialog.Builder(MainActivity.this);
								alertDialog.setTitle(getString(R.string.failed_payment_dialog_title));
								alertDialog.setMessage(getString(R.string.failed_payment_dialog_message));
								alertDialog.setPositiveButton(getString(R.string.failed_payment_dialog_button), new AlertDialog.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										WelteniaDLog.d(Consts.TAG, "MainActivity#handleMessage() onFailure() Click alertdialog OK button");
									}
								});
								alertDialog.create().show();
							}
				});
			}
		}
	};

	@SuppressLint("SetJavaScriptEnabled")
	private void setUpWebView() {

		// Runs its full setup only while the WebView or header map is null, so later onResume
		// calls neither add the bridges again nor reload the start page.
		if (mWebView == null || mHeaders == null) {

			mWebView = (WebView) findViewById(R.id.lib_social_webview);
			mWebView.setVerticalScrollbarOverlay(true);

			if (Consts.getWebViewPermeation()) {
				// A transparent background lets the views behind the WebView show through.
				mWebView.setBackgroundColor(Color.TRANSPARENT);
			}

			final WebSettings webviewSettings = mWebView.getSettings();

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				webviewSettings.setUseWideViewPort(true);
				webviewSettings.setLoadWithOverviewMode(true);
				webviewSettings.setBuiltInZoomControls(false);

				// Check if WebView API Level is above Version 19
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					webviewSettings.setDisplayZoomControls(false);
				}
			}

			// Check if WebView API Level is above Version 14
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				// Text zoom is fixed at 100 percent so pages are not scaled with the system font
				// size.
				webviewSettings.setTextZoom(100);
			}

			// Pages skip the HTTP cache by default; when DOSE_USE_WEBVIEW_CACHE is set, the block
			// after the first load switches this to LOAD_DEFAULT.
			webviewSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
			webviewSettings.setSaveFormData(true);

			// localStorage
			webviewSettings.setDomStorageEnabled(true);
			webviewSettings.setDatabaseEnabled(true);

			// On these older versions the database path is set to a private localstorage directory
			// so that localStorage has somewhere to persist.
			if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
				String databasePath = this.getApplicationContext()
						.getDir("localstorage", Context.MODE_PRIVATE).getPath();
				webviewSettings.setDatabasePath(databasePath);
			}

			// For caching
			webviewSettings.setAppCacheEnabled(true);

			webviewSettings.setJavaScriptEnabled(true);

			// The suffix and version name are appended only if they are not already present, so
			// repeated setup does not keep growing the user agent.
			if (!webviewSettings.getUserAgentString().contains(
					Utilities.appendStrings(Consts.UA_SUFFIX,
							Utilities.getVersionName(this)))) {

				String appendedString = Utilities.appendStrings(
						webviewSettings.getUserAgentString(), Consts.UA_SUFFIX,
						Utilities.getVersionName(this));

				webviewSettings.setUserAgentString(appendedString);
			}

			// The final user agent string is also handed to WelteniaGCMUtilities.
			WelteniaGCMUtilities.setUserAgent(webviewSettings.getUserAgentString());
			WelteniaDLog.d(Consts.TAG, Utilities.appendStrings("MainActivity#setUpWebView() userAgentString = ", webviewSettings.getUserAgentString()));

			CyWebViewClient cyWebViewClient = new CyWebViewClient(this);

			mWebView.setWebViewClient(cyWebViewClient);

			// Page scripts get one object named android: the full sound bridge, kept in mJSBridge,
			// or the encrypted sound bridge. When neither sound mode is on, no android object is
			// added.
			if (Consts.isPlaySound()) {
				mJSBridge = new JSBridge(MainActivity.this, mWebView);
				mWebView.addJavascriptInterface(mJSBridge, "android");
			} else if (Consts.isPlaySoundCrypt()) {
				mWebView.addJavascriptInterface(new JSBridgeCrypt(MainActivity.this, mWebView), "android");
			}

			// Each further bridge is exposed under its own name, and all of them are added before
			// the first loadUrl below, so the first page can already call them.
			mJSBridgeGlobalMenu = new JSBridgeGlobalMenu(MainActivity.this, mWebView);
			mWebView.addJavascriptInterface(mJSBridgeGlobalMenu, "android_gm");

			mJSBridgeYouTube = new JSBridgeYouTube(MainActivity.this, mWebView);
			mWebView.addJavascriptInterface(mJSBridgeYouTube, "android_youtube");

			mJSBridgeSendToGA = new JSBridgeSendToGA();
			mWebView.addJavascriptInterface(mJSBridgeSendToGA, "android_sendtoga");

			mJSBridgeSendToAppDriver = new JSBridgeSendToAppDriver(this);
			mWebView.addJavascriptInterface(mJSBridgeSendToAppDriver, "android_appdrive");

			mJSBridgeSendToParty = new JSBridgeSendToParty(this);
			mWebView.addJavascriptInterface(mJSBridgeSendToParty, "android_party");

			mJSBridgeSendToSdk = new JSBridgeSendToSdk(this);
			mWebView.addJavascriptInterface(mJSBridgeSendToSdk, "android_sdk");

			mJsBridgeNotification = new JsBridgeNotification(this, Consts.mMessageSender);
			mWebView.addJavascriptInterface(mJsBridgeNotification, "android_notification");

			mHeaders = new HashMap<String, String>();
			// If getting the id fails, the map still exists but has no identify header; extra
			// headers with the same key replace entries already put.
			try{
				mHeaders.put(Consts.CY_IDENTIFY, Utilities.formatCyIdentify(WelteniaAID.getWelteniaAID(this)));
			}catch(Exception e){
				Consts.saveException(e);
			}
			Map<String, String> headers = Consts.getExtraHeaders();
			if (headers != null && headers.size() > 0) {
				WelteniaDLog.d(Consts.TAG, Utilities.appendStrings("MainActivity#setUpWebView() add custom headers = ", headers.toString()));
				mHeaders.putAll(headers);
			}

			String loadUrl;
			// The recovery flag wins over the Facebook flag, and a plain launch loads INIT_LINK.
			if (getIntent().getBooleanExtra(Consts.INTENT_KEY_IS_RECOVERY_BUTTON, false)) {
				loadUrl = Consts.RECOVERY_LINK;
			} else if (getIntent().getBooleanExtra(Consts.INTENT_KEY_IS_FACEBOOK_BUTTON, false)) {
				loadUrl = Consts.FACEBOOK_LINK;
			} else {
				loadUrl = Consts.INIT_LINK;
			}
			mWebView.loadUrl(loadUrl, mHeaders);

			// For caching
			if (Consts.DOSE_USE_WEBVIEW_CACHE) {
				// These cache settings take effect after the first loadUrl; 8 * 1024 * 1024 allows
				// 8388608 bytes of app cache in the app's cache directory.
				mWebView.getSettings().setDomStorageEnabled(true);
				mWebView.getSettings().setAppCacheMaxSize(8 * 1024 * 1024);

				String appCachePath = getApplicationContext().getCacheDir().getAbsolutePath();
				mWebView.getSettings().setAppCachePath(appCachePath);
				mWebView.getSettings().setAllowFileAccess(true);
				mWebView.getSettings().setAppCacheEnabled(true);
				mWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
			}
		}
	}

	public void inAppToast(String str) {
		// Please write here.
	}

	public void hideToast() {
		// Please write here.
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the back key is handled; every other key goes straight to the default handling.
		switch (keyCode) {

		/*
		 * BACK
		 */
		case KeyEvent.KEYCODE_BACK:
			WelteniaDLog.d(Consts.TAG, "MainActivity#onKeyDown() Click back key");
			// Before setUpWebView has run, back falls through to the default handling.
			if (mWebView == null) {
				break;
			}

			final boolean isDisableBackKey =
					mAppSettingPrefs.getBoolean("back_key_state_key", false);

 			// A stored back_key_state_key of true consumes the key, so back does nothing.
 			if (isDisableBackKey) {
 				WelteniaDLog.d(Consts.TAG, "MainActivity#onKeyDown() Disable back key");

 				return true;

 			}else if (mWebView.canGoBack()) {
				WelteniaDLog.d(Consts.TAG, "MainActivity#onKeyDown() Go back");
				mWebView.goBack();
				WelteniaDLog.d(Consts.TAG, mWebView.getUrl());
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					Consts.saveException(e);
				}
				return true;
			} else {
				WelteniaDLog.d(Consts.TAG, "MainActivity#onKeyDown() Finish app");
				// With no history left, sound is released and the activity finishes; the key is
				// then also passed to the default handler.
				if(mJSBridge != null){
					mJSBridge.releaseSoundFiles();
					mJSBridge.releaseSESoundFiles();
					mJSBridge.pauseVoice();
				}
				Consts.isAppNotActive = true;
				finish();
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	public void onButtonClick(View v) {
		boolean isPlaySoundGlobalMenu = false;
		// Every menu model whose resource id matches the tapped view is handled. The reload link
		// value reloads the current page instead of loading a URL. The sound flag comes from the
		// last match.
		for (GlobalMenuModel gmModel : Consts.mGLOBALMenuModelArray) {
			if (v.getId() == gmModel.getResourceId()) {
				String gmLink = gmModel.getGlobalMenuLink();
				if(gmLink.equals(Consts.GLOBALMENU_RELOAD_WEBVIEW)){
					mWebView.reload();
				}else{
					mWebView.loadUrl(gmLink, mHeaders);
				}

				WelteniaTrackerWrapper.sendEvent(Consts.GA_MAIN_ACTIVITY_BUTTON_CATEGORY, Consts.GA_BUTTON_ACTION, gmModel.getGlobalMenuLinkLabel(), 1L);
				isPlaySoundGlobalMenu = gmModel.getPlaySoundMode();
			}
		}

			// The menu sound plays only when menu sound is configured, the bridge exists, its
			// sound setting is on and the tapped button allows sound.
			if (Consts.isPlayedMenuSound() && (!Consts.getMenuSoundFileName().equals("")) && mJSBridge != null && mJSBridge.getSoundSetting() && isPlaySoundGlobalMenu) {
			playSESoundFile(mSoundId);

		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// After video movie played, we save the fact it has been played already
		if (resultCode == RESULT_CANCELED)
			mAppSettingPrefs.edit()
					.putBoolean("played_movie_key", true)
					.commit();

		if (data != null) {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd HH:mm:ss");
			String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

			// Purchase data and signature, when either is present, go to the tracker with a
			// timestamp before IabUtilities processes the result.
			if (purchaseData != null || dataSignature != null) {
				String labelWithData = Utilities.appendStrings(
						sdf.format(new Date()), " purchaseData is ",
						purchaseData, " dataSignature is ",
						dataSignature);

				WelteniaTrackerWrapper.sendEvent("CYIabLibrary",
						"all data from Google Play", labelWithData, 1L);
			}
		}

		IabUtilities.getUtilitiesObj().handleInAppResult(requestCode,
				resultCode, data);
	}

	public void setReloadLayoutVisibility(boolean isVisible) {
		// True shows an error state: with reload HTML turned on, the dev or release error page
		// from assets, chosen by the debug flag, loads into the WebView. Otherwise the native
		// reload layout appears and the WebView is hidden. False always restores the native layout
		// state, even in HTML mode.
		if (isVisible) {
			if(Consts.isUseReloadHtml()){
				String loadPath;
				if(Consts.isDebugable()){
					loadPath = "file:///android_asset/error_dev.html";
				}else{
					loadPath = "file:///android_asset/error.html";
				}
				mWebView.loadUrl(loadPath);
			}else{
				mReloadButton.setVisibility(View.VISIBLE);
				mProgressBar.setVisibility(View.GONE);
				mReloadLayout.setVisibility(View.VISIBLE);
				mWebView.setVisibility(View.GONE);
			}
		} else {
			mReloadLayout.setVisibility(View.GONE);
			mWebView.setVisibility(View.VISIBLE);
		}
	}

	public void onClickReloadButton(View v) {
		// The button hides itself and shows the progress bar; the reload layout stays until
		// setReloadLayoutVisibility(false) is called.
		if (v.getId() == R.id.lib_social_reload_button && mWebView != null) {
			mWebView.reload();
			mReloadButton.setVisibility(View.GONE);
			mProgressBar.setVisibility(View.VISIBLE);
		}
	}

	private void initSESound(String fileName) {
		// Does nothing without the sound bridge, which also resolves the file path. The old pool
		// is released first, so at most one pool with a single stream exists.
		if (mJSBridge != null) {
			String filePath = mJSBridge.getFilePath(fileName);

			if (mSoundPool != null) {
				mSoundPool.release();
				mSoundPool = null;
			}

			mSoundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
			mSoundId = mSoundPool.load(filePath, 1);

		}
	}

	private void playSESoundFile(int id) {
		// Plays at full volume on both channels, with priority 1, no loop and normal rate.
		mSoundPool.play(id, 1.0f, 1.0f, 1, 0, 1);
	}

	@Override
	public void onUserLeaveHint() {
		// NOOP
	}

	public void notifyAppDriverHandler() {
		// Sends message code 11 with no payload to the registered handlers.
		Consts.mMessageSender.notifyHandlers(this, 11, null);
	}

	public void notifyBillingResult(String skuIdx, String itemPrice, String currency_code) {
		String productName = itemPrice; // Example name of the product

		// Remove all characters without digits (0-9) or dot(.) for sending to GS
		String gaPrice = itemPrice.replaceAll("[^0-9|.]", "");
		WelteniaDLog.d(Consts.TAG, Utilities.appendStrings("MainActivity#notifyBillingResult()  gaPrice = ", gaPrice, ", productName = ", productName, ", currency_code = ", currency_code));
		try {
			// The transaction id is MyCard_, the device id, an underscore and the 14-digit stamp
			// from getNowDateAndTime. A failure in the id or the price parse skips only the
			// tracking.
			String billingId =  Utilities.appendStrings("MyCard_", WelteniaAID.getWelteniaAID(this), "_", getNowDateAndTime());
			WelteniaTrackerWrapper.sendTransaction(billingId,
					Double.valueOf(gaPrice), Consts.GA_TRANSACTION_AFFILIATION,
					0L, 0L, skuIdx, productName,
					1L, "アプリ内課金", currency_code);
		} catch (Exception e) {
			Consts.saveException(e);
		}

		// Handlers still get code 3, the same code postConfirmPaymentJson uses, with the sku, the
		// unstripped price and the currency.
		Map<String, String> params  = new HashMap<String, String>();
		params.put("sku", skuIdx);
		params.put("price", itemPrice);
		params.put("currency_code", currency_code);

		Consts.mMessageSender.notifyHandlers(
				MainActivity.this,
				3,
				params);

	}

	static public String getNowDateAndTime(){
		// yyyyMMddHHmmss gives a 14-digit local-time stamp with no separators; a new formatter is
		// built on each call because SimpleDateFormat is not thread-safe.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		Date date = new Date(System.currentTimeMillis());
		return sdf.format(date);
	}

	public void changeGlobalMenuImage(String characterInfoArgs){
		// The argument has the form id<number>,<version>. For example, id3,1 strips the first id
		// to give 3, picks character_globalmenu_1 for version 1 and takes the item array at index
		// 2. id0 uses the default item array and needs no version part. An unknown version returns
		// without changing or saving anything.
		String[] characterInfo = characterInfoArgs.split(",");
		TypedArray globalMenuVersionArray = null;

		String characterIdStr = Pattern.compile("id").matcher(characterInfo[0]).replaceFirst("");
		int characterId = Integer.parseInt(characterIdStr);
		TypedArray itemArray;

		if(characterId == 0){
			itemArray = getResources().obtainTypedArray(R.array.id0_globalmenu_items);
		}else{
			switch(Integer.parseInt(characterInfo[1])){
			case 1:
				globalMenuVersionArray = getResources().obtainTypedArray(R.array.character_globalmenu_1);
				break;
			default:
				WelteniaDLog.d(Consts.TAG, "MainActivity#changeGlobalMenuImage() Invalid argument");
			}
			if(globalMenuVersionArray == null){
				return;
			}

			// [WARNING] index of character globalmenu_array in menu_item.xml MEANS ID NUMBER-1
			int itemArrayIds = globalMenuVersionArray.getResourceId(characterId-1, 0);
			globalMenuVersionArray.recycle();

			itemArray = getResources().obtainTypedArray(itemArrayIds);
		}

		// Button i gets item i, so each item array needs as many entries as mGLOBALMenuModelArray.
		// A missing entry gives resource 0, which clears that button's background.
		for(int i = 0; i < Consts.mGLOBALMenuModelArray.length; i++){
			ImageButton img = (ImageButton)findViewById(Consts.mGLOBALMenuModelArray[i].getResourceId());
			img.setBackgroundResource(itemArray.getResourceId(i, 0));
			dentGlobalMenu(img);
		}
		itemArray.recycle();

		// save character_ID in SharedPreferences for recovering character_globalMenu
		mAppSettingPrefs.edit()
			.putString(Consts.KEY_GLOBALMENU_CHARACTER_ID, characterInfoArgs)
			.commit();
	}

	public void dentGlobalMenu(ImageButton btn){
		// Adds a press effect only when button animation is turned on. The scale is built on the
		// first touch, pivoting on the button's centre; it holds the scaled size while pressed and
		// is cleared on release. Returning false leaves click handling to the button.
		if(Consts.isGlobalmenuButtonAnimation()){
			btn.setOnTouchListener(new View.OnTouchListener() {
				ScaleAnimation scale = null;

				public boolean onTouch(View v, MotionEvent event) {
					ImageButton subBtn = (ImageButton) v;
					if(scale == null){
						scale = new ScaleAnimation(1.0f, Consts.getGlobalmenuButtonAnimScale(), 1.0f, Consts.getGlobalmenuButtonAnimScale(), subBtn.getMeasuredWidth() / 2, subBtn.getMeasuredHeight() / 2);
					}
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						scale.setFillAfter(true);
						subBtn.startAnimation(scale);
					} else if (event.getAction() == MotionEvent.ACTION_UP) {
						subBtn.clearAnimation();
					}

					return false;

				}
			});
		}
	}

	public void hideGlobalMenu(){
		Animation anim = AnimationUtils.loadAnimation(this, R.anim.hide_animation);
		LinearLayout global_menu = (LinearLayout) findViewById(R.id.globalmenu);
		// Animates and hides only when the menu is currently visible, so repeated calls have no
		// further effect.
		if(global_menu.getVisibility() == View.VISIBLE){
			global_menu.startAnimation(anim);
			global_menu.setVisibility(View.GONE);
		}
	}

	public void appearGlobalMenu(){
		Animation anim = AnimationUtils.loadAnimation(this, R.anim.appear_animation);
		LinearLayout global_menu = (LinearLayout) findViewById(R.id.globalmenu);
		// Animates and shows only when the menu is gone, mirroring hideGlobalMenu.
		if(global_menu.getVisibility() == View.GONE){
			global_menu.startAnimation(anim);
			global_menu.setVisibility(View.VISIBLE);
		}
	}

	public void notifyTutorialClear(){
		// Sends message code 0 with no payload to the registered handlers.
		Consts.mMessageSender.notifyHandlers(
				MainActivity.this, 0, null);
	}
}
