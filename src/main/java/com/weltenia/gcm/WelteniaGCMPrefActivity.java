/*
 * Shows a single switch whose state mirrors the push opt-in flag in the "lib_gcm" preferences, the
 * same flag the agreement dialog writes. Each toggle commits at once, so there is no separate save
 * step.
 */
package com.weltenia.gcm;

import android.app.Activity;
import android.os.Bundle;
import android.widget.CompoundButton;
import android.widget.Switch;

/**
 * プッシュ通知を受け取るかを切り替える設定画面．
 */
public class WelteniaGCMPrefActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Switch pushSwitch = new Switch(this);
		pushSwitch.setText("Push notifications");
		// An unset flag reads as false, so the switch is off until the user opts in.
		pushSwitch.setChecked(getSharedPreferences(WelteniaGCMUtilities.PREFS_NAME, MODE_PRIVATE)
				.getBoolean(WelteniaGCMUtilities.KEY_WILL_SEND_NOTIFICATION, false));
		pushSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton button, boolean isChecked) {
				getSharedPreferences(WelteniaGCMUtilities.PREFS_NAME, MODE_PRIVATE).edit()
						.putBoolean(WelteniaGCMUtilities.KEY_WILL_SEND_NOTIFICATION, isChecked).commit();
			}
		});
		// The switch is the only content view, so it is child 0 of android.R.id.content.
		setContentView(pushSwitch);
	}
}
