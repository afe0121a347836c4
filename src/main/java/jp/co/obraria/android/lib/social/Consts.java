/*
 * Builds the library's shared settings, server URLs, menu button models and crash-report session,
 * and keeps them in static fields. Apps set host names, path suffixes and flags through the static
 * setters before onCreate runs. onCreate then joins URL_PREFIX, URL_FQDN and each suffix into the
 * full link fields, fills mGLOBALMenuModelArray with one GlobalMenuModel per button, and starts
 * SmartBeat if an API key was given. The static initialisers build the same URL fields once at
 * class load from the defaults, so a value read before onCreate reflects those defaults and not
 * the app's settings.
 */
package jp.co.obraria.android.lib.social;

import android.app.Application;
import android.content.Context;
import android.graphics.BitmapFactory;

import com.weltenia.commons.log.WelteniaDLog;
import com.smrtbeat.SmartBeat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import jp.co.obraria.android.lib.social.globalmenu.GlobalMenuModel;

/**
 * プロジェクト共通の定数と設定値をもつクラス．
 */
public class Consts extends Application {
	public static String TAG_IAB = "iab"; // IABタグ
	public static String TAG = "SocialLib"; // Log用タグ
	private static boolean DEBUG = false;
	private static boolean USE_ORIGINAL_DOMAIN = false;
	private static String URL_PREFIX = "http://" + (isDebugable() ? (isUseOriginalDamain() ? "t." : "t-") : "");

	public static boolean WITHOUT_USING_GL_PURCHASE = false;
	/**
	 * Stays null until the app assigns it. Java string concatenation turns a null into the text
	 * "null" inside every URL built from it, and onCreate only logs an error for that case, then
	 * continues.
	 */
	public static String URL_FQDN = null;

	/*******************************************************************************************************
	 * 上記がメイン項目，以降がサブ項目
	 ******************************************************************************************************/

	// サブドメインの設定は，アプリごとに設定なければこのまま
	private static String SUFFIX_INIT_LINK = "/sp/index.php";
	/**
	 * Each suffix is appended directly after URL_FQDN with no separator, so it carries its own
	 * leading "/".
	 */
	private static String SUFFIX_GLOBALMENU_00_LINK = "/sp/index.php";
	private static String SUFFIX_GLOBALMENU_01_LINK = "/sp/mypage/mypageTop.php";
	private static String SUFFIX_GLOBALMENU_02_LINK = "/sp/shop/avatarShop.php";
	private static String SUFFIX_GLOBALMENU_03_LINK = "/sp/shop/itemShop.php";
	private static String SUFFIX_GLOBALMENU_04_LINK = "/sp/other/helpFaq.php";
	/**
	 * Empty by default, so the derived link is just the prefix plus the host, with no trailing
	 * "/".
	 */
	private static String SUFFIX_GLOBALMENU_05_LINK = "";

	/**
	 * Joined to the host in onCreate to form BILLING_API, CANCEL_API and LOG_API.
	 */
	private static String SUFFIX_BILLING_API = "/sp/shop/pointBuyEndApi.php";
	private static String SUFFIX_CANCEL_API = "/sp/shop/pointBuyCancelApi.php";
	private static String SUFFIX_LOG_API = "/sp/applog_output.php";
	/** プッシュ用のリンク */
	static String PUSH_LINK = "";
	/** 引き継ぎのリンク */
	private static String SUFFIX_RECOVERY_LINK = "";

	/** Facebook連携のリンク */
	private static String SUFFIX_FACEBOOK_LINK = "";

	/** 上記のSUFFIX_xxxに紐づくURL */
	public static String INIT_LINK = URL_PREFIX + URL_FQDN + getInitLink();
	/**
	 * These initialisers run in textual order at class load, and each getter reads a suffix field
	 * declared above. A suffix field declared below this point would still be null here. onCreate
	 * reassigns every one of these fields, so app changes to the suffixes only take effect there.
	 */
	static String GLOBALMENU_00_LINK = URL_PREFIX + URL_FQDN + getGlobalMenu00Link();
	static String GLOBALMENU_01_LINK = URL_PREFIX + URL_FQDN + getGlobalMenu01Link();
	static String GLOBALMENU_02_LINK = URL_PREFIX + URL_FQDN + getGlobalMenu02Link();
	static String GLOBALMENU_03_LINK = URL_PREFIX + URL_FQDN + getGlobalMenu03Link();
	static String GLOBALMENU_04_LINK = URL_PREFIX + URL_FQDN + getGlobalMenu04Link();
	static String GLOBALMENU_05_LINK = URL_PREFIX + URL_FQDN + getGlobalMenu05Link();
	static String BILLING_API = URL_PREFIX + URL_FQDN + getBillingApi();
	static String LOG_API = URL_PREFIX + URL_FQDN + getLogApi();
	static String CANCEL_API = URL_PREFIX + URL_FQDN + getCancelApi();
	static String RECOVERY_LINK = URL_PREFIX + URL_FQDN + getRecoveryLink();

	static String FACEBOOK_LINK = URL_PREFIX + URL_FQDN + getFacebookLink();

	// https固定
	private static String API_URL_PREFIX = "https://" + (isDebugable() ? "t-" : "");
	public static String API_URL_FQDN = "";
	private static String SUFFIX_GET_API = "api/get/data";
	private static String SUFFIX_SET_API = "api/set/data";
	private static String SUFFIX_CHECK_API = "api/check/data";
	private static String SUFFIX_SHOW_API = "api/show/view";

	static String API_GET_URL = API_URL_PREFIX + API_URL_FQDN + getGetApiUrl();
	public static String API_SET_URL = API_URL_PREFIX + API_URL_FQDN + getSetApiUrl();
	static String API_CHECK_URL = API_URL_PREFIX + API_URL_FQDN + getCheckApiUrl();
	static String API_SHOW_URL = API_URL_PREFIX + API_URL_FQDN + getShowApiUrl();

	/**
	 * Final and evaluated once at class init, when DEBUG is false, so a later setDebugMode call
	 * never changes it.
	 */
	static final String UA_SUFFIX = isDebugable() ? " -cydebug-" : " -cyapp-";

	/**
	 * Result codes are kept as strings, so they are compared as text, not numbers.
	 */
	static final String RESULT_CODE_SUCCESS = "0";
	static final String RESULT_CODE_CANCELL = "500";
	static final String RESULT_CODE_PURCHASE_FAILED = "501";
	static final String RESULT_CODE_RESTORE_FAILED = "502";

	/**
	 * Also switches WelteniaDLog's debug output. The URL prefixes read DEBUG again only in
	 * onCreate, so this must be called before onCreate for the "t." or "t-" debug hosts to apply.
	 */
	public static void setDebugMode(boolean flag) {
		WelteniaDLog.setDebuggable(flag);
		DEBUG = flag;
	}

	public static boolean isDebugable() {
		return DEBUG;
	}

	/**
	 * Read only in onCreate when building URL_PREFIX, so it must be set before onCreate runs. The
	 * API prefix ignores it.
	 */
	public static void setUseOriginalDomain(boolean flag) {
		USE_ORIGINAL_DOMAIN = flag;
	}

	public static boolean isUseOriginalDamain() {
		return USE_ORIGINAL_DOMAIN;
	}

	public static final String KEY_HASH_VALUE = "hash_value_key";
	/** リソースハッシュ保存用ファイル名 */
	public static final String RESOURCE_HASH_FILE_NAME = "resource_hash";
	public static final String APP_SETTING_FILE_NAME = "app_setting";
	/*
	 * 各アプリで設定する変数（アプリに応じてMainActivity#onCreateからアクセス）
	 */
	/** GlobalMenuが絶対どんなときも出る場合true，WebViewの右1/4をタッチするとGlobalMenuが現れる場合false */
	private static boolean WEBVIEW_OVERLAP_GLOBALMENU = false;
	private static boolean WEBVIEW_PERMEATION = false;
	/** 「購入復元」などのヘルプボタンを表示しない */
	public static boolean canHelpButtonBeOff = false;
	/** WebViewにキャッシュを使う */
	static boolean DOSE_USE_WEBVIEW_CACHE = false;
	/** GLOBALMENUアニメアイコンの大きさ */
	private static float GLOBALMENU_ICON_HEIGHT = 0;
	/**
	 * setGlobalMenuLImageSize writes the summed width of all button images here, not the width of
	 * a single icon.
	 */
	private static float GLOBALMENU_ICON_WIDTH = 0;
	/** GLOBALMENUアニメーション使わない場合　false */
	private static boolean GLOBALMENU_ANIMATION = false;
	/** GLOBALMENUボタンをanimScaleして表示する場合true */
	public static boolean GLOBALMENU_BUTTON_ANIMATION = false;
	/**
	 * Scale applied when GLOBALMENU_BUTTON_ANIMATION is true; 0.9f by default.
	 */
	public static float GLOBALMENU_BUTTON_ANIM_SCALE = 0.9f;

	/** アイテムIDと価格の対応 */
	public static HashMap<String, Integer> itemIdPrice = null;
	/** IAB用の公開鍵 */
	public static String base64EncodedPublicKey = null;
	/** define buttonNum, initialize with 5 */
	public static int GLOBALMENU_FIVE_BUTTON = 5;
	public static int GLOBALMENU_SIX_BUTTON = 6;
	/**
	 * onCreate sizes mGLOBALMenuModelArray from this and indexes the six enum values and both
	 * six-entry resource arrays with it. A count above 6 would run past them.
	 */
	private static int GLOBALMENU_BUTTON_NUM = GLOBALMENU_FIVE_BUTTON;

	/** 各GLOBALMENUに紐づくパラメータを持ったオブジェクトをもつ配列 */
	public static GlobalMenuModel mGLOBALMenuModelArray[];

	/** BGMを鳴らすか鳴らさないか選択，playedMenuを鳴らしたい場合はfalse */
	private static boolean PLAY_SOUND = false;

	// CircleCrypt
	private static boolean PLAY_SOUND_CRYPT = false;

	/** ゲーム画面に入った時、タイトル以外ならfalse，タイトル画面に入った時にtrue	 */
	private static boolean PLAYED_MENU_SOUND = false;

	/**
	 * Empty until an app sets them through the sound setters below.
	 */
	private static String GAME_START_SOUND_FILENAME = "";
	private static String MENU_SOUND_FILENAME = "";
	private static String TITLE_SOUND_FILENAME = "";
	// //////////////////////////////////////////////////////////////
	/** GlobalMenuタッチ時リロードWebView状態 **/
	public static String GLOBALMENU_RELOAD_WEBVIEW = "Reload_Webview";

	/** key for sending character ID on tap character button */
	public static final String KEY_GLOBALMENU_CHARACTER_ID = "globalMenu_Character_ID_key";

	public static final String INTENT_KEY_RESOURCE_URL = "resourceUrl";

    // アプリ起動時GlobalMenuを表示しない時、trueに設定。
    private static boolean HIDE_GLOBALMENU_AT_APP_LAUNCH = false;

	/**
	 * GLOBALMENUの管理番号
	 */
	public enum GLOBALMENU_NUMBER {
		/**
		 * onCreate pairs values()[i] with RESOURCE_ID_ARRAY[i] and RESOURCE_IMAGE_ARRAY[i], so
		 * declaration order here fixes which view and image each button gets.
		 */
		GLOBALMENU_00, GLOBALMENU_01, GLOBALMENU_02, GLOBALMENU_03, GLOBALMENU_04, GLOBALMENU_05
	};

	/** GLOBALMENU_NUMBERの並びに従うこと */
	public static int[] RESOURCE_ID_ARRAY = new int[] { R.id.lib_social_00, R.id.lib_social_01, R.id.lib_social_02, R.id.lib_social_03,
			R.id.lib_social_04, R.id.lib_social_05 };


	/** GLOBALMENU_NUMBERの並びに従うこと */
	public static int[] RESOURCE_IMAGE_ARRAY = new int[] { R.drawable.lib_social_btn_00_on, R.drawable.lib_social_btn_01_on,
			R.drawable.lib_social_btn_02_on, R.drawable.lib_social_btn_03_on,
			R.drawable.lib_social_btn_04_on, R.drawable.lib_social_btn_05_on };



	/**
	 * Null until setExtraHeaders is called; the getter returns the same map object that was passed
	 * in.
	 */
	private static Map<String, String> EXTRA_HEADERS = null;
	/** APP VERSIONの確認用 */
	private static String APP_VERSION_INFO = "";
	private static String APP_VERSION_NAME = "";
	private static String APP_VERSION_CODE = "";
	/**
	 * Licence設定用VersionCode<br>
	 * 各アプリは、Consts#getLicenseVersionCode()を使用して取得可能
	 **/
	private static int LICENSE_VERSION_CODE = 0;
	/**
	 * プッシュ通知用VersionCode<br>
	 * 各アプリは、Consts#getPushNotificationVersionCode()を使用して取得可能
	 **/
	private static int PUSH_NOTIFICATION_VERSION_CODE = 0;
	/** SmartBeat用API KEY */
	private static String SMARTBEAT_API_KEY = null;
	/** SmartBeatへの例外送信にContextが必要なため */
	private static Context context = null;
	public static final String KEY_VOICE_SETTING = "voice_setting_key";
	public static final String KEY_SOUND_SETTING = "sound_setting_key";

	private static boolean USE_RELOAD_HTML = false;
	private static boolean IS_PLAYING_VIDEO = false;

	public static final String CY_IDENTIFY = "X-CY-IDENTIFY";
	public static final String BILLING_PLATFORM_MYCARD = "MyCard";
	public static final String HTTP_HEADER_KEY_BILLING_PLATFORM = "BillingPlatform";

	public static final String INTENT_KEY_IS_FACEBOOK_BUTTON = "isFacebookButton";
	public static final String INTENT_KEY_IS_RECOVERY_BUTTON = "isRecoveryButton";

	/** BILLING時のリクエストパラメータ名 */
	static final String BILLING_REQUEST_RESULT = "result";
	/**
	 * Request parameter names for billing calls; the values are the wire names, not the constant
	 * names.
	 */
	static final String BILLING_REQUEST_FUNC = "point";
	static final String BILLING_REQUEST_BIDID = "bid";
	static final String BILLING_REQUEST_USERID = "oid";
	static final String BILLING_REQUEST_POIND_ID = "pointId";
	static final String BILLING_REQUEST_PRICE = "price";
	static final String BILLING_REQUEST_RECEIPT = "receipt";
	static final String BILLING_REQUEST_RESULT_URL = "url";
	static final String BILLING_REQUEST_ITEM = "inapp";

	/**
	 * Five %s slots filled in this order: bid, receipt, result, purchaseData, signature. Arguments
	 * passed in a different order go into the wrong parameters.
	 */
	static final String RESULT_PARAMS = "bid=%s&receipt=%s&result=%s&purchaseData=%s&signature=%s";

	// パラメータ暗号化キー
	private static String PARAM_ENCRYPT_KEY = "";
	// ==タイトル音声==
	private static String[] TITLE_CALL_VOICE_ARRAY = null;

	public static boolean isAppNotActive = false;

	/** 動画再生をスキップするかのフラグ */
	private static boolean IS_MOVIE_SKIP = false;

	/** リソースダウンロードを使うかのフラグ */
	private static boolean IS_RESOURCE_DOWNLOAD = false;

	/** ダウンロードするカテゴリ名を管理するリスト */
	public static String[] DOWNLOAD_GATEGORY_ARRAY = { "bgm", "se", "voice" };

	/**
	 * Parallel to DOWNLOAD_GATEGORY_ARRAY by index, so "bgm" at 0 pairs with "download_key_bgm" at
	 * 0. Both arrays must keep the same length and order.
	 */
	public static String[] DOWNLOAD_KEY_ARRAY = { "download_key_bgm", "download_key_se", "download_key_voice" };

	public static boolean isUpdateLocalStorege = false;

	/** メッセージを送るためのオブジェクト */
	protected static MessageSender mMessageSender;

	// //////////////////////////////////////////////////////////////
	/** 以下GoogleAnalytics用定数 */
	/////////////////////////////////////////////////////////////////
	// action
	public static String GA_BUTTON_ACTION = "ボタンを押す";

	// mainactivityBuuton-button-main_activity
	// ローカルリンク
	static String GA_MAIN_ACTIVITY_BUTTON_CATEGORY = "メニューバー";
	/**
	 * onCreate copies these labels into each GlobalMenuModel through the enum switch, so the label
	 * for 01 goes to the second button.
	 */
	static String GA_GLOBALMENU_00_LINK_LABEL = "TOPリンク";
	static String GA_GLOBALMENU_01_LINK_LABEL = "アイテムリンク";
	static String GA_GLOBALMENU_02_LINK_LABEL = "アバターリンク";
	static String GA_GLOBALMENU_03_LINK_LABEL = "マイページリンク";
	static String GA_GLOBALMENU_04_LINK_LABEL = "ヘルプリンク";
	static String GA_GLOBALMENU_05_LINK_LABEL = "サイト更新";

	// SplashActivityButton-splash
	// 外部リンク
	static String GA_SPLASH_ACTIVITY_BUTTON_CATEGORY = "起動画面";
	static String GA_START_BUTTON_LABEL = "スタートボタン";
	static String GA_START_LAUNCHER_LABEL = "ランチャーを起動";

	// WebViewButton-webview
	// 外部リンク
	static String GA_WEBVIEW_BUTTON_CATEGORY = "ウェブビューのリンク";
	static String GA_POINT_LABEL = "ポイントリンク";
	static String GA_MAIL_LABEL = "メールリンク";
	static String GA_BROWSER_LABEL = "ブラウザリンク";
	static String GA_COPY_LABEL = "コピーリンク";
	static String GA_PUSH_LABEL = "プッシュリンク";

	static String GA_NORMAL_URL_CATEGORY = "ゲーム画面";
	static String GA_NORMAL_URL_ACTION = "ゲームを続ける";

	static String GA_NORMAL_URL_LABEL = "";

	// TRANSACTION
	static String GA_TRANSACTION_AFFILIATION = "In-App Store";
	static String GA_TRANSACTION_PRODUCT_NAME = "";
	static String GA_TRANSACTION_CATEGORY = "課金";
	static String GA_TRANSACTION_ACTION = "課金完了";
	static String GA_TRANSACTION_ACTION_ONPURCHASEFINISHED = "onIabPurchaseFinished()";
	static String GA_TRANSACTION_ACTION_ONCONSUMEFINISHED = "onConsumeFinished()";
	static String GA_TRANSACTION_ACTION_SENDBILLINGAPI = "sendBillingLog()";

	// debug用のログ
	static String GA_DEBUG_CATEGORY = "debug130612";
	static String GA_DEBUG_ACTION = "unexpected situation";

	/////////////////////////////////////////////////////////////////
	/** 以下インアップ課金パラメーター */
	/////////////////////////////////////////////////////////////////
	public static String SP_FILE_NAME = "for_in_app";
	static String INAPP_STEP_INDEX = "inapp_step_index";
	static String INAPP_START_TIMESTAMP = "inapp_current_timestamp";
	static String INAPP_PURCHASE_LAUNCHED_TIMESTAMP = "inapp_puchase_launched_timestamp";
	static String INAPP_STEP1 = "1";
	static String INAPP_STEP2 = "2";
	static String INAPP_STEP3 = "3";
	static String INAPP_STEP4 = "4";
	static String INAPP_STEP5 = "5";
	static String INAPP_STEP6 = "6";
	static String INAPP_STEP7 = "7";
	static String INAPP_STEP8 = "8";
	static String INAPP_SET_STEP_BY_SHPRE = "-1";
	static Long INAPP_MIN_CLICK_INTERVAL = 3000L;
	static String INAPP_MULTI_PURCHASE_FLOW = "Can't start async operation (launchPurchaseFlow) because another async operation(launchPurchaseFlow) is in progress.";

	/////////////////////////////////////////////////////////////////
	/** 以下、LINE課金用変数 */
	/////////////////////////////////////////////////////////////////
	static String LINE_PACKAGE_NAME = "jp.naver.line.android";

	/**
	 * Starts empty and is public and mutable, so apps add their patterns directly.
	 */
	public static List<Pattern> urlPatternToSendList = new ArrayList<>();

	/**
	 * The getters return only the path suffix, never the full URL; the full URL is in the matching
	 * *_LINK field after onCreate.
	 */
	public static String getInitLink() {
		return SUFFIX_INIT_LINK;
	}

	/**
	 * Changes only the suffix. INIT_LINK keeps its old value until onCreate rebuilds it, so call
	 * this before the Application starts.
	 */
	public static void setInitLink(String mInitLink) {
		SUFFIX_INIT_LINK = mInitLink;
	}

	public static String getGlobalMenu00Link() {
		return SUFFIX_GLOBALMENU_00_LINK;
	}

	public static void setGlobalMenu00Link(String mGlobalMenu00Link) {
		SUFFIX_GLOBALMENU_00_LINK = mGlobalMenu00Link;
	}

	public static String getGlobalMenu01Link() {
		return SUFFIX_GLOBALMENU_01_LINK;
	}

	public static void setGlobalMenu01Link(String mGlobalMenu01Link) {
		SUFFIX_GLOBALMENU_01_LINK = mGlobalMenu01Link;
	}

	public static String getGlobalMenu02Link() {
		return SUFFIX_GLOBALMENU_02_LINK;
	}

	public static void setGlobalMenu02Link(String mGlobalMenu02Link) {
		SUFFIX_GLOBALMENU_02_LINK = mGlobalMenu02Link;
	}

	public static String getGlobalMenu03Link() {
		return SUFFIX_GLOBALMENU_03_LINK;
	}

	public static void setGlobalMenu03Link(String mGlobalMenu03Link) {
		SUFFIX_GLOBALMENU_03_LINK = mGlobalMenu03Link;
	}

	public static String getGlobalMenu04Link() {
		return SUFFIX_GLOBALMENU_04_LINK;
	}

	public static void setGlobalMenu04Link(String mGlobalMenu04Link) {
		SUFFIX_GLOBALMENU_04_LINK = mGlobalMenu04Link;
	}

	public static String getGlobalMenu05Link() {
		return SUFFIX_GLOBALMENU_05_LINK;
	}

	public static void setGlobalMenu05Link(String mGlobalMenu05Link) {
		SUFFIX_GLOBALMENU_05_LINK = mGlobalMenu05Link;
	}

	/** GLOBALMENU数の設定 */
	public static void setGlobalmenuButtonNum(int buttonNum) {
		// Must be set before onCreate, and must not exceed 6, for the reasons given at the field.
		GLOBALMENU_BUTTON_NUM = buttonNum;
	}

	public static int getGlobalmenuButtonNum() {
		return GLOBALMENU_BUTTON_NUM;
	}

	public static String getBillingApi() {
		return SUFFIX_BILLING_API;
	}

	public static String getCancelApi() {
		return SUFFIX_CANCEL_API;
	}

	/**
	 * Like the link setters, BILLING_API is rebuilt only in onCreate.
	 */
	public static void setBillingApi(String mBillingApi) {
		SUFFIX_BILLING_API = mBillingApi;
	}

	public static void setCancelApi(String mCancelApi) {
		SUFFIX_CANCEL_API = mCancelApi;
	}

	public static String getLogApi() {
		return SUFFIX_LOG_API;
	}

	public static void setLogApi(String mLogApi) {
		SUFFIX_LOG_API = mLogApi;
	}

	public static void setRecoveryLink(String mRecoveryLink) {
		SUFFIX_RECOVERY_LINK = mRecoveryLink;
	}

	public static String getRecoveryLink() {
		return SUFFIX_RECOVERY_LINK;
	}

	/** Facebook連携リンクのセッター */
	public static void setFacebookLink(String mFacebookLink) {
		SUFFIX_FACEBOOK_LINK = mFacebookLink;
	}

	/** Facebook連携リンクのゲッター */
	public static String getFacebookLink() {
		return SUFFIX_FACEBOOK_LINK;
	}

	/**
	 * ゲーム画面に入った時、タイトル以外ならfalse，タイトル画面に入った時にtrue
	 */
	public static void setPlayedMenuSoundMode(boolean mPlayedMenuSound) {
		// Also forced to false whenever setPlaySoundCryptMode(true) runs.
		PLAYED_MENU_SOUND = mPlayedMenuSound;
	}

	public static boolean isPlayedMenuSound() {
		return PLAYED_MENU_SOUND;
	}

	public static void setGameStartSoundFileName(String gameStartSoundFileName) {
		GAME_START_SOUND_FILENAME = gameStartSoundFileName;
	}

	public static String getGameStartSoundFileName() {
		return GAME_START_SOUND_FILENAME;
	}

	public static void setMenuSoundFileName(String menuSoundFileName) {
		MENU_SOUND_FILENAME = menuSoundFileName;
	}

	public static String getMenuSoundFileName() {
		return MENU_SOUND_FILENAME;
	}

	public static void setTitleSoundFileName(String titleSoundFileName) {
		TITLE_SOUND_FILENAME = titleSoundFileName;
	}

	public static String getTitleSoundFileName() {
		return TITLE_SOUND_FILENAME;
	}

	public static void setWebViewPermeation(boolean mWebViewPermeation) {
		WEBVIEW_PERMEATION = mWebViewPermeation;
	}

	public static boolean getWebViewPermeation() {
		return WEBVIEW_PERMEATION;
	}

	/**
	 * WebView内でプレイするBGMとするか
	 */
	public static void setPlaySoundMode(boolean mPlaySound) {
		// Makes PLAY_SOUND and PLAY_SOUND_CRYPT mutually exclusive. With true, this calls
		// setPlaySoundCryptMode(false), which just stores false and does not call back, so there
		// is no recursion.
		PLAY_SOUND = mPlaySound;

		if (PLAY_SOUND) {
			// もしもPLAY_SOUND_CRYPTが有効になっていたら無効にする。
			setPlaySoundCryptMode(false);
		}
	}

	public static boolean isPlaySound() {
		return PLAY_SOUND;
	}

	/**
	 * Trace for true: PLAY_SOUND_CRYPT becomes true, then setPlaySoundMode(false) stores false
	 * without calling back here, then PLAYED_MENU_SOUND is cleared. Passing false changes only
	 * this flag.
	 */
	public static void setPlaySoundCryptMode(boolean mPlaySoundCrypt) {
		PLAY_SOUND_CRYPT = mPlaySoundCrypt;

		if (PLAY_SOUND_CRYPT) {
			// もしもPLAY_SOUND,PLAYED_MENU_SOUNDが有効になっていたら無効にする。
			setPlaySoundMode(false);
			setPlayedMenuSoundMode(false);
		}
	}

	public static boolean isPlaySoundCrypt() {
		return PLAY_SOUND_CRYPT;
	}

	public static void setWebViewOverlapGlobalMenu(boolean webViewOverlapGlobalMenu) {
		WEBVIEW_OVERLAP_GLOBALMENU = webViewOverlapGlobalMenu;
	}

	public static boolean isWebViewOverlapGlobalMenu() {
		return WEBVIEW_OVERLAP_GLOBALMENU;
	}

	/**
	 * One-way switch: no setter in this class turns the cache flag back off.
	 */
	public static void setWebViewCacheOn() {
		DOSE_USE_WEBVIEW_CACHE = true;
	}

	public static void useGlobalMenuAnimation(boolean globalMenuAnimation) {
		GLOBALMENU_ANIMATION = globalMenuAnimation;
	}

	public static boolean isUsedGlobalMenuAnimation() {
		return GLOBALMENU_ANIMATION;
	}

	public static void setGlobalmenuButtonAnimation(boolean mButtonAnimation) {
		GLOBALMENU_BUTTON_ANIMATION = mButtonAnimation;
	}

	public static boolean isGlobalmenuButtonAnimation() {
		return GLOBALMENU_BUTTON_ANIMATION;
	}

	public static void setGlobalmenuButtonAnimScale(float mButtonAnimScale) {
		GLOBALMENU_BUTTON_ANIM_SCALE = mButtonAnimScale;
	}

	public static float getGlobalmenuButtonAnimScale() {
		return GLOBALMENU_BUTTON_ANIM_SCALE;
	}

	public static void setGlobalMenuIconHeight(float iconHeight) {
		GLOBALMENU_ICON_HEIGHT = iconHeight;
	}

	public static float getGlobalMenuIconHeight() {
		return GLOBALMENU_ICON_HEIGHT;
	}

	public static void setGlobalMenuIconWidth(float iconWidth) {
		GLOBALMENU_ICON_WIDTH = iconWidth;
	}

	public static float getGlobalMenuIconWidth() {
		return GLOBALMENU_ICON_WIDTH;
	}

	/** GLOBALMENUに紐づくリンクとサウンド再生モードをセットするメソッド，各アプリごとに設定する */
	public void setGlobalMenuLinkAndPlaySound(GLOBALMENU_NUMBER managementId, String globalMenuLink, boolean playSound) {
		// mGLOBALMenuModelArray is created only in onCreate, so this instance method has to run
		// after onCreate. Before that the field is null and the length access throws. An empty
		// array skips the loop.
		if (mGLOBALMenuModelArray.length >= 1) {
			for (GlobalMenuModel gmModel : mGLOBALMenuModelArray) {
				// The enum is compared by identity. onCreate gives each model a distinct id, so at
				// most one model is updated.
				if (gmModel.getManagementId() == managementId) {
					// A "javascript:" link or the reload marker is stored unchanged. Any other
					// value is treated as a path, e.g. "/sp/x.php" becomes URL_PREFIX + URL_FQDN +
					// "/sp/x.php" with the prefix onCreate chose.
					gmModel.setGlobalMenuLink(globalMenuLink.startsWith("javascript:") || globalMenuLink.equals(GLOBALMENU_RELOAD_WEBVIEW)
							? globalMenuLink : URL_PREFIX + URL_FQDN + globalMenuLink);
					gmModel.setPlaySoundMode(playSound);
				}
			}
		}
	}

	public void setGlobalMenuLImageSize() {
		// With inJustDecodeBounds set, decodeResource fills outWidth and outHeight without
		// allocating the bitmap pixels.
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		float totalButtonWidth = 0;

		for (int i = 0; i < mGLOBALMenuModelArray.length; i++) {
			// getResources() needs the Application's context to be attached, and the model array
			// must already exist, so this runs after onCreate.
			BitmapFactory.decodeResource(getResources(), mGLOBALMenuModelArray[i].getImageId(), options);
			// Widths are summed across all buttons: five images 120 wide give a total of 600.
			totalButtonWidth += options.outWidth;
		}

		// options is reused on each pass, so the height stored here is that of the last button's
		// image.
		setGlobalMenuIconHeight(options.outHeight);
		setGlobalMenuIconWidth(totalButtonWidth);
	}

	public static void setExtraHeaders(Map<String, String> extraHeaders) {
		EXTRA_HEADERS = extraHeaders;
	}

	public static Map<String, String> getExtraHeaders() {
		return EXTRA_HEADERS;
	}

	public static void setAppVersionInfo(String version) {
		APP_VERSION_INFO = version;
	}

	public static String getAppVersionInfo() {
		return APP_VERSION_INFO;
	}

	public static void setAppVersionName(String version) {
		APP_VERSION_NAME = version;
	}

	public static String getAppVersionName() {
		return APP_VERSION_NAME;
	}

	public static void setAppVersionCode(String version) {
		APP_VERSION_CODE = version;
	}

	public static String getAppVersionCode() {
		return APP_VERSION_CODE;
	}

	public static void setLicenseVersionCode(int version) {
		LICENSE_VERSION_CODE = version;
	}

	/**
	 * Zero is the "not set" value, so a caller gets IllegalArgumentException until
	 * setLicenseVersionCode is given a non-zero number.
	 */
	public static int getLicenseVersionCode() throws IllegalArgumentException {
		if (LICENSE_VERSION_CODE == 0) {
			WelteniaDLog.e(TAG, "Consts#getLicenseVersionCode() License version code has not been set.");
			throw new IllegalArgumentException();
		}

		return LICENSE_VERSION_CODE;
	}

	public static void setPushNotificationVersionCode(int version) {
		PUSH_NOTIFICATION_VERSION_CODE = version;
	}

	/**
	 * Same rule as the license code: zero means unset and makes this throw after logging.
	 */
	public static int getPushNotificationVersionCode() throws IllegalArgumentException {
		if (PUSH_NOTIFICATION_VERSION_CODE == 0) {
			WelteniaDLog.e(TAG, "Consts#getPushNotificationVersionCode() Push notification version code has not been set.");
			throw new IllegalArgumentException();
		}

		return PUSH_NOTIFICATION_VERSION_CODE;
	}


    /**
     * <P> アプリ起動時GlobalMenuを表示しないかどうかを設定
     * @param hideGlobalMenuFlag アプリ起動時GlobalMenuを表示しない時、trueに設定
     */
    public static void setHidingGlobalMenuAtAppLaunch(boolean hideGlobalMenuFlag) {
        // Read by hideGlobalMenuAtAppLaunch; it has no effect on URLs or the menu models built in
        // onCreate.
        HIDE_GLOBALMENU_AT_APP_LAUNCH = hideGlobalMenuFlag;
    }


    /**
     * <p> アプリ起動時GlobalMenuを表示しない場合はtrue,データロード後表示する場合falseを返す
     * @return アプリ起動時GlobalMenuを表示しない場合true, データロード後表示する場合false
     */
    public static boolean hideGlobalMenuAtAppLaunch() {
        return HIDE_GLOBALMENU_AT_APP_LAUNCH;
    }


	public static void setSmartBeatApiKey(String apiKey) {
		SMARTBEAT_API_KEY = apiKey;
	}

	public static String getSmartBeatApiKey() {
		return SMARTBEAT_API_KEY;
	}

	public static void saveException(Exception exception) {
		// The key check mirrors onCreate, which assigns context only when a key is present. If
		// this runs before onCreate, context is still null when it is passed to SmartBeat.
		if (null != getSmartBeatApiKey()) {
			SmartBeat.logHandledException(context, exception);
		}
	}

	/** WebView内でリソースにキャッシュが設定されていても，常にHTMLをサーバーから取得する場合true **/
	public static void setUseReloadHtml(boolean useReloadHtml) {
		USE_RELOAD_HTML = useReloadHtml;
	}

	public static boolean isUseReloadHtml() {
		return USE_RELOAD_HTML;
	}

	public static void setPlayingVideo(boolean playingVideo) {
		IS_PLAYING_VIDEO = playingVideo;
	}

	public static boolean isPlayingVideo() {
		return IS_PLAYING_VIDEO;
	}

	public static void setGetApiUrl(String mUrl) {
		SUFFIX_GET_API = mUrl;
	}

	public static String getGetApiUrl() {
		return SUFFIX_GET_API;
	}

	public static void setSetApiUrl(String mUrl) {
		SUFFIX_SET_API = mUrl;
	}

	public static String getSetApiUrl() {
		return SUFFIX_SET_API;
	}

	public static void setCheckApiUrl(String mUrl) {
		SUFFIX_CHECK_API = mUrl;
	}

	public static String getCheckApiUrl() {
		return SUFFIX_CHECK_API;
	}

	public static void setShowApiUrl(String mUrl) {
		SUFFIX_SHOW_API = mUrl;
	}

	public static String getShowApiUrl() {
		return SUFFIX_SHOW_API;
	}

	public static void setParamEncryptKey(String key) {
		PARAM_ENCRYPT_KEY = key;
	}

	public static String getParamEncryptKey() {
		return PARAM_ENCRYPT_KEY;
	}

	public static void setTitleCallVoiceArray(String[] array) {
		TITLE_CALL_VOICE_ARRAY = array;
	}

	public static String[] getTitleCallVoiceArray() {
		return TITLE_CALL_VOICE_ARRAY;
	}

	public static void setMovieSkip(boolean isMovieSkip) {
		IS_MOVIE_SKIP = isMovieSkip;
	}

	public static boolean isMovieSkip() {
		return IS_MOVIE_SKIP;
	}
	
	public static void setResourceDownload(boolean isResourceDownload) {
		IS_RESOURCE_DOWNLOAD = isResourceDownload;
	}

	public static boolean isResourceDownload() {
		return IS_RESOURCE_DOWNLOAD;
	}

	@Override
	public void onCreate() {
		// The null case is only logged. The URLs below are still built, and contain "null" as the
		// host.
		if (URL_FQDN == null) {
			WelteniaDLog.e(TAG, "Consts#onCreate() URL_FQDN is null");
		}

		/* パッケージによってプレフィックスを切り替える */
		if (getClass().getPackage().getName().equals("jp.co.obraria.appli.android.ooku")
				|| getClass().getPackage().getName().equals("jp.co.obraria.appli.android.trs")) {
			URL_PREFIX = "https://" + (isDebugable() ? "t.n." : "");

		} else {
			URL_PREFIX = "https://" + (isDebugable() ? (isUseOriginalDamain() ? "t-" : "t.") : "");

		}
		// Everything below depends on URL_PREFIX, so it must come after the prefix is chosen
		// above.
		INIT_LINK = URL_PREFIX + URL_FQDN + getInitLink();
		GLOBALMENU_00_LINK = URL_PREFIX + URL_FQDN + getGlobalMenu00Link();

		// JavaScript呼び出しだけの場合、URLを付けない
		if (getGlobalMenu01Link().startsWith("javascript:")) {
			GLOBALMENU_01_LINK = getGlobalMenu01Link();
		} else {
			GLOBALMENU_01_LINK = URL_PREFIX + URL_FQDN + getGlobalMenu01Link();
		}
		if (getGlobalMenu02Link().startsWith("javascript:")) {
			GLOBALMENU_02_LINK = getGlobalMenu02Link();
		} else {
			GLOBALMENU_02_LINK = URL_PREFIX + URL_FQDN + getGlobalMenu02Link();
		}
		if (getGlobalMenu03Link().startsWith("javascript:")) {
			GLOBALMENU_03_LINK = getGlobalMenu03Link();
		} else {
			GLOBALMENU_03_LINK = URL_PREFIX + URL_FQDN + getGlobalMenu03Link();
		}
		if (getGlobalMenu04Link().startsWith("javascript:")) {
			GLOBALMENU_04_LINK = getGlobalMenu04Link();
		} else {
			GLOBALMENU_04_LINK = URL_PREFIX + URL_FQDN + getGlobalMenu04Link();
		}
		if (getGlobalMenu05Link().startsWith("javascript:")) {
			GLOBALMENU_05_LINK = getGlobalMenu05Link();
		} else {
			GLOBALMENU_05_LINK = URL_PREFIX + URL_FQDN + getGlobalMenu05Link();
		}
		// The billing, log and cancel endpoints share the web host and prefix rather than the API
		// host.
		BILLING_API = URL_PREFIX + URL_FQDN + getBillingApi();
		LOG_API = URL_PREFIX + URL_FQDN + getLogApi();
		CANCEL_API = URL_PREFIX + URL_FQDN + getCancelApi();

		PUSH_LINK = URL_PREFIX + URL_FQDN + "/"; // プッシュ用リンク
		RECOVERY_LINK = URL_PREFIX + URL_FQDN + getRecoveryLink(); // 引き継ぎリンク
		FACEBOOK_LINK = URL_PREFIX + URL_FQDN + getFacebookLink(); // Facebook連携リンク

		API_URL_PREFIX = "https://" + (isDebugable() ? "t-" : "");
		API_GET_URL = API_URL_PREFIX + API_URL_FQDN + getGetApiUrl();
		API_SET_URL = API_URL_PREFIX + API_URL_FQDN + getSetApiUrl();
		API_CHECK_URL = API_URL_PREFIX + API_URL_FQDN + getCheckApiUrl();
		API_SHOW_URL = API_URL_PREFIX + API_URL_FQDN + getShowApiUrl();

		// MessageSenderを生成
		mMessageSender = new MessageSender();

		// 以下メニューの初期化
		GLOBALMENU_NUMBER[] gmNumberArray = GLOBALMENU_NUMBER.values();
		// Sized from the button count at this moment, so later calls to setGlobalmenuButtonNum do
		// not resize it.
		mGLOBALMenuModelArray = new GlobalMenuModel[getGlobalmenuButtonNum()];

		// Declared outside the loop, but every enum constant has a case, so each pass overwrites
		// it before use.
		String gmLinkLabel = null;
		// With the default count of 5, models are built for GLOBALMENU_00 through GLOBALMENU_04,
		// and the 05 entries of both resource arrays go unused.
		for (int i = 0; i < getGlobalmenuButtonNum(); i++) {
			mGLOBALMenuModelArray[i] = new GlobalMenuModel();
			switch (gmNumberArray[i]) {
			case GLOBALMENU_00:
				gmLinkLabel = Consts.GA_GLOBALMENU_00_LINK_LABEL;
				break;
			case GLOBALMENU_01:
				gmLinkLabel = Consts.GA_GLOBALMENU_01_LINK_LABEL;
				break;
			case GLOBALMENU_02:
				gmLinkLabel = Consts.GA_GLOBALMENU_02_LINK_LABEL;
				break;
			case GLOBALMENU_03:
				gmLinkLabel = Consts.GA_GLOBALMENU_03_LINK_LABEL;
				break;
			case GLOBALMENU_04:
				gmLinkLabel = Consts.GA_GLOBALMENU_04_LINK_LABEL;
				break;
			case GLOBALMENU_05:
				gmLinkLabel = Consts.GA_GLOBALMENU_05_LINK_LABEL;
				break;
			}
			// Index i ties together the enum value, the view id and the image id, which is why
			// those arrays must follow the enum order.
			mGLOBALMenuModelArray[i].setManagementId(gmNumberArray[i]);
			mGLOBALMenuModelArray[i].setResourceId(Consts.RESOURCE_ID_ARRAY[i]);
			mGLOBALMenuModelArray[i].setImageId(Consts.RESOURCE_IMAGE_ARRAY[i]);
			mGLOBALMenuModelArray[i].setGlobalMenuLinkLabel(gmLinkLabel);
		}

		// SmartBeatの設定値があるなら、セットアップする。
		if (null != getSmartBeatApiKey()) {
			// Crash reporting starts only when an app set a key before onCreate. This block also
			// enables screen capture and LogCat attachment and stores the application context that
			// saveException later passes to SmartBeat.
			SmartBeat.initAndStartSession(this, getSmartBeatApiKey());
			// CrashException時にスクリーンショットを取得付加に設定
			SmartBeat.enableAutoScreenCapture();
			// LogCat を付加するように設定
			SmartBeat.enableLogCat();
			// 例外発生時に渡すContextを取得
			context = getApplicationContext();
		}

		// The parent onCreate is called only after all URLs, the menu models and SmartBeat are set
		// up.
		super.onCreate();
	}
}
