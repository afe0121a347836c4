/*
 * Runs a page-requested download behind a non-cancelable progress dialog, then steers the WebView.
 * startDownloadDialog shows the dialog and starts AsyncDownloadTask with the URL and hash, handing
 * the task this manager. Success through setResult loads the redirect URL. Failure through
 * showErrorDialog shows an alert whose OK loads the error URL.
 */
package jp.co.obraria.android.lib.social.file;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.webkit.WebView;

import jp.co.obraria.android.lib.social.R;

/**
 * Webページから頼まれたZIPのダウンロード中にダイアログを表示し，結果に応じてWebViewの遷移先を決める．
 */
@SuppressWarnings("deprecation")
public class DialogManager {
	private final Context mContext;
	private final WebView mWebView;
	private final String mMessage;
	private final String mUrl;
	private final String mRedirectUrl;
	private final String mErrorUrl;
	private final String mHash;
	private ProgressDialog mProgressDialog;

	public DialogManager(Context context, WebView webView, String message, String url, String redirectUrl, String errorUrl, String hash) {
		mContext = context;
		mWebView = webView;
		mMessage = message;
		mUrl = url;
		mRedirectUrl = redirectUrl;
		mErrorUrl = errorUrl;
		mHash = hash;
	}

	/**
	 * ダウンロード中ダイアログを表示し，ダウンロードを開始する．
	 */
	public void startDownloadDialog() {
		mProgressDialog = new ProgressDialog(mContext);
		mProgressDialog.setMessage(mMessage);
		mProgressDialog.setCancelable(false);
		mProgressDialog.show();
		// The dialog is shown before the task starts, so the later dismiss finds it showing.
		new AsyncDownloadTask(mContext, this).execute(mUrl, mHash);
	}

	/**
	 * ダイアログを閉じ，成功ならリダイレクト先を読み込む．
	 */
	public void setResult(boolean result) {
		dismiss();
		// A false result only closes the dialog, and the WebView stays where it was.
		if (result) {
			mWebView.loadUrl(mRedirectUrl);
		}
	}

	/**
	 * ダイアログを閉じて失敗を知らせ，閉じたらエラー画面を読み込む．
	 */
	public void showErrorDialog() {
		dismiss();
		// Not cancelable, so the user must press OK, which is the only path to the error URL.
		new AlertDialog.Builder(mContext)
				.setCancelable(false)
				.setMessage(R.string.lib_social_download_failed_message)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mWebView.loadUrl(mErrorUrl);
					}
				})
				.show();
	}

	private void dismiss() {
		// Guards against a call made before startDownloadDialog, or a second call.
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
	}
}
