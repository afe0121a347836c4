/*
 * Fills in the Consts settings at application start. Before super.onCreate it sets the server
 * hosts and the encryption key from string resources, the version code, name and info, push
 * notification version 1, and turns sound and resource download on. After super.onCreate it sets
 * each global menu button's link and sound, then the image size.
 */
package jp.co.obraria.appli.android.ozs;

import android.content.pm.PackageManager;

import jp.co.obraria.android.lib.social.Consts;
import jp.co.obraria.android.lib.social.R;
import jp.co.obraria.android.lib.social.Utilities;

/**
 * アプリの起動時にConstsの設定値をセットするApplicationクラス．
 */
public class OzsApplication extends Consts {

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate() {
		// ゲームサーバー（設定はstrings.xml）
		URL_FQDN = getString(R.string.url_fqdn);
		API_URL_FQDN = getString(R.string.api_url_fqdn);

		try {
			// A missing package only records the exception and leaves the version code unset.
			setAppVersionCode(String.valueOf(getPackageManager().getPackageInfo(getPackageName(), 0).versionCode));
		} catch (PackageManager.NameNotFoundException e) {
			saveException(e);
		}
		setAppVersionName(Utilities.getVersionName(this));
		// A version name of 1.2.0 gives "Ver.1.2.0".
		setAppVersionInfo(Utilities.appendStrings("Ver.", getAppVersionName()));
		setPushNotificationVersionCode(1);
		setParamEncryptKey(getString(R.string.param_encrypt_key));

		setPlaySoundMode(true);
		setResourceDownload(true);

		// The values above are in place before this call runs, and the menu setup below comes
		// after it.
		super.onCreate();

		// GLOBALMENUのリンクとサウンド
		setGlobalMenuLinkAndPlaySound(GLOBALMENU_NUMBER.GLOBALMENU_00, getGlobalMenu00Link(), true);
		setGlobalMenuLinkAndPlaySound(GLOBALMENU_NUMBER.GLOBALMENU_01, getGlobalMenu01Link(), true);
		setGlobalMenuLinkAndPlaySound(GLOBALMENU_NUMBER.GLOBALMENU_02, getGlobalMenu02Link(), true);
		setGlobalMenuLinkAndPlaySound(GLOBALMENU_NUMBER.GLOBALMENU_03, getGlobalMenu03Link(), true);
		setGlobalMenuLinkAndPlaySound(GLOBALMENU_NUMBER.GLOBALMENU_04, getGlobalMenu04Link(), true);
		// Button 05 gets the reload constant instead of a link getter.
		setGlobalMenuLinkAndPlaySound(GLOBALMENU_NUMBER.GLOBALMENU_05, GLOBALMENU_RELOAD_WEBVIEW, true);
		setGlobalMenuLImageSize();
	}
}
