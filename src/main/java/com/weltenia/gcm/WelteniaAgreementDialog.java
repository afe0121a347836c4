/*
 * Shows a non-cancelable dialog with the EULA page in a WebView, a push opt-in checkbox and an
 * Agree button, and records agreement per version. shouldShow compares the stored agreed version
 * with the one given to the constructor. Agree stores the version and the opt-in in the shared
 * "lib_gcm" preferences, which the push settings screen also reads, then calls the hooker. onPause
 * closes the dialog without storing anything, so it shows again next time.
 */
package com.weltenia.gcm;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;

/**
 * 利用規約への同意とプッシュ通知の受信可否を尋ねるダイアログ．
 */
public class WelteniaAgreementDialog {
	private static final String KEY_AGREED_VERSION = "lib_gcm_agreedVersion";

	private final Activity mActivity;
	private final int mVersion;
	private final String mEulaUrl;
	private WelteniaDismissHooker mDismissHooker;
	private Dialog mDialog;

	public WelteniaAgreementDialog(Activity activity, int version, String eulaUrl) {
		mActivity = activity;
		mVersion = version;
		mEulaUrl = eulaUrl;
	}

	/** この版の規約にまだ同意していなければtrue */
	public boolean shouldShow() {
		// Nothing stored reads as 0, so version 0 counts as already agreed. For example, stored 1
		// with version 2 shows the dialog again.
		return prefs().getInt(KEY_AGREED_VERSION, 0) != mVersion;
	}

	public void setDismissHooker(WelteniaDismissHooker dismissHooker) {
		mDismissHooker = dismissHooker;
	}

	public void showAgreement() {
		WebView eula = new WebView(mActivity);
		eula.loadUrl(mEulaUrl);
		final CheckBox pushOptIn = new CheckBox(mActivity);
		pushOptIn.setText("Receive push notifications");
		Button agree = new Button(mActivity);
		agree.setText("Agree");

		LinearLayout layout = new LinearLayout(mActivity);
		layout.setOrientation(LinearLayout.VERTICAL);
		// Height 0 with weight 1 lets the WebView take the space left over by the checkbox and the
		// button.
		layout.addView(eula, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		layout.addView(pushOptIn);
		layout.addView(agree);

		mDialog = new Dialog(mActivity);
		// Not cancelable, so Back does not close it; only Agree or onPause do.
		mDialog.setCancelable(false);
		mDialog.setContentView(layout);
		agree.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Stores the version and the opt-in together before the hooker runs, so the hooker
				// sees the new values.
				prefs().edit()
						.putInt(KEY_AGREED_VERSION, mVersion)
						.putBoolean(WelteniaGCMUtilities.KEY_WILL_SEND_NOTIFICATION, pushOptIn.isChecked())
						.commit();
				mDialog.dismiss();
				if (mDismissHooker != null) {
					mDismissHooker.handleDismiss();
				}
			}
		});
		mDialog.show();
	}

	/** 同意せずに閉じる */
	public void onPause() {
		// Does nothing if showAgreement was never called or the dialog is already closed.
		if (mDialog != null && mDialog.isShowing()) {
			mDialog.dismiss();
		}
	}

	private SharedPreferences prefs() {
		return mActivity.getSharedPreferences(WelteniaGCMUtilities.PREFS_NAME, Activity.MODE_PRIVATE);
	}
}
