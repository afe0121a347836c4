/*
 * Lets page JavaScript drive the native global menu of the hosting MainActivity. Each bridge
 * method posts its work to the UI thread and returns before that work runs. Button enabling walks
 * the shared model array in Consts and looks up each button by its resource id, so the array order
 * defines the indices JavaScript uses.
 */
package jp.co.obraria.android.lib.social.globalmenu;

import android.content.Context;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.weltenia.commons.log.WelteniaDLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Pattern;

import jp.co.obraria.android.lib.social.Consts;
import jp.co.obraria.android.lib.social.MainActivity;

public class JSBridgeGlobalMenu {
	private MainActivity mActivity;
		
	/**
	 * The context must be the MainActivity instance, or this cast throws ClassCastException when
	 * the bridge is built.
	 */
	public JSBridgeGlobalMenu(Context c, WebView w) {
		this.mActivity = (MainActivity)c;
	}

	@JavascriptInterface 
	public void changeAllButtonsStatus(final String isEnabledString) {
		mActivity.runOnUiThread(new Runnable() {
	        @Override
	        public void run() {
	        	// Only the exact string "false" disables; null, "FALSE" or any other text leaves
	        	// every button enabled.
	        	boolean isEnabled = true;
	        	if (isEnabledString != null && isEnabledString.equals("false")) {
	        		isEnabled = false;
	        	}
	    		
	    		for (GlobalMenuModel gmModel : Consts.mGLOBALMenuModelArray){
		    		mActivity.findViewById(gmModel.getResourceId()).setEnabled(isEnabled);
	    		}
	    	}
		});
	}
	
	@JavascriptInterface 
	public void changeEachButtonsStatus(final String isEnabledArrayString) {
		mActivity.runOnUiThread(new Runnable() {
	        @Override
	        public void run() {
	        	boolean isEnabled = true;
	        	if (isEnabledArrayString != null) {
	        		// Accepts only non-negative decimal indices joined by single commas, such as
	        		// "0,2"; "0, 2", "" or "-1" fail and leave every button untouched.
	        		Pattern numberAndCommaPattern = Pattern.compile("^[0-9]+(,[0-9]+)*$");
	        		
	        		if (numberAndCommaPattern.matcher(isEnabledArrayString).find()) {
	        			ArrayList<String> isEnabledArray = new ArrayList<String>(Arrays.asList(isEnabledArrayString.split(",", 0)));
	        			for (int i = 0; i < Consts.mGLOBALMenuModelArray.length; i++) {
	        				if (isEnabledArray != null)  {
	        					// Indices are matched as strings, so "00" does not select button
	        					// 0, and numbers past the array end are ignored; with four models
	        					// and "0,2", buttons 0 and 2 are enabled and 1 and 3 disabled.
	        					if (isEnabledArray.indexOf(String.valueOf(i)) != -1) {
	        						isEnabled = true;
	        					}
	        					else {
	        						isEnabled = false;
	        					}
	        				}
	        				mActivity.findViewById(Consts.mGLOBALMenuModelArray[i].getResourceId()).setEnabled(isEnabled);
	        			}
	        			WelteniaDLog.d(Consts.TAG, "JSBridgeGlobalMenu#changeEachButtonsStatus() Success");
	        		}
	        		else {
	        			WelteniaDLog.d(Consts.TAG, "JSBridgeGlobalMenu#changeEachButtonsStatus() InvalidParameter");
	        		}
	        	}
	        	else {
	        		WelteniaDLog.d(Consts.TAG, "JSBridgeGlobalMenu#changeEachButtonsStatus() NullParameter");
	        	}
	        }
		});
	}

	@JavascriptInterface 
	public void hideGlobalMenu() {
		mActivity.runOnUiThread(new Runnable() {
	        @Override
	        public void run() {
	        	mActivity.hideGlobalMenu();
	    	}
		});
	}
	
	@JavascriptInterface
	public void appearGlobalMenu() {
		mActivity.runOnUiThread(new Runnable() {
	        @Override
	        public void run() {
	        	mActivity.appearGlobalMenu();
	    	}
		});
	}
	
	@JavascriptInterface
	public void changeGlobalMenuImage(final String characterInfoArgs) {
		mActivity.runOnUiThread(new Runnable() {
	        @Override
	        public void run() {
	        	mActivity.changeGlobalMenuImage(characterInfoArgs);
	    	}
		});
	}
}
