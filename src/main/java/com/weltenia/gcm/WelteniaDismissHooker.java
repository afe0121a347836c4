/*
 * Callback that runs after the agreement is stored and the dialog dismissed. It is not called when
 * onPause closes the dialog.
 */
package com.weltenia.gcm;

/**
 * 利用規約ダイアログで同意された後に呼ばれる．
 */
public interface WelteniaDismissHooker {
	void handleDismiss();
}
