/*
 * Routes the WebView's navigation and page events for the owning activity. Custom schemes go to
 * app handlers or other apps, while ordinary links are either reloaded with extra headers or left
 * to the WebView. Each finished page is reported to the tracker and gets user identifiers pushed
 * from its localStorage. onReceivedError and onPageStarted share the error flag and the static
 * failed URL, which onPageFinished reads to show or hide the activity's reload layout. Tracking
 * strips the host, reduces the path with the configured patterns and sorts query parameters, so
 * the same page always yields the same tracked string.
 */
package jp.co.obraria.android.lib.social;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.weltenia.commons.log.WelteniaApplicationLogManager;
import com.weltenia.commons.log.WelteniaDLog;
import com.weltenia.commons.misc.WelteniaPackageUtil;
import com.weltenia.commons.tracker.WelteniaTrackerWrapper;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.client.utils.URLEncodedUtils;

/**
 * Class for override WebViewClient
 *
 */
public class CyWebViewClient extends WebViewClient {
	
	private MainActivity mActivity;
	/**
	 * Set by onReceivedError and read by onPageFinished to toggle the reload layout; onPageStarted
	 * clears it for any URL other than the last failed one.
	 */
	private boolean mHasError;
	/**
	 * Static, so every instance of this client shares it; holds the URL of the last failed load
	 * until that URL starts loading again.
	 */
	private static String mFailedUrl;
	
	/**
	 * public Constructer
	 * 
	 * @param activity
	 * 		Parent Activity
	 */
	public CyWebViewClient(Activity activity) {
		super();
		// The activity must be a MainActivity; the cast throws ClassCastException for any other
		// Activity.
		mActivity = (MainActivity)activity;
		WelteniaTrackerWrapper.init(mActivity);
	}
	
	/* (non-Javadoc)
	 * @see android.webkit.WebViewClient#shouldOverrideUrlLoading(android.webkit.WebView, java.lang.String)
	 */
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		WelteniaDLog.d(Consts.TAG, Utilities.appendStrings("CyWebViewClient#shouldOverrideUrlLoading() URL = ", url));
		// True tells the WebView this method handled the URL; only the plain-URL branch without
		// extra headers returns false, so the WebView loads it itself.
		boolean result = true;
		if (url.equals("track://")) {	// 튜토리얼 종료 후
			WelteniaDLog.d(Consts.TAG, "++++++++TUTORIAL FINISHED++++++++");
			Consts.mMessageSender.notifyHandlers(mActivity, 0, null);
		} else if (url.startsWith("application://")) {
			WelteniaApplicationLogManager.addLog(mActivity, Consts.TAG_IAB, url);
			HookUtils.hookApplication(mActivity, url);
		} else if (url.startsWith("mailto:")) {	// 메일 주소를 기재한 View getting
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(url));
			try {
				mActivity.startActivity(intent);
			} catch (ActivityNotFoundException e) {
				// When no app can open the mail link, the exception is recorded and the URL is
				// still reported as handled.
				Consts.saveException(e);
			}
		} else if( url.startsWith("market://") ) {
			WelteniaPackageUtil.launchActivity(mActivity, url);
		} else {
			if (url.indexOf("logout=1") > -1) {
				// clearCache(true) also removes the disk cache, so pages after logout are fetched
				// fresh.
				view.clearCache(true);
			}
			try {
				// Used only as a parse check: URI.create wraps a syntax error in
				// IllegalArgumentException, which sends the URL through encodeUrl and loads the
				// result instead.
				URLEncodedUtils.parse(URI.create(url), "UTF-8");
			} catch (IllegalArgumentException e) {
				Consts.saveException(e);
				url = encodeUrl(url);
				view.loadUrl(url);
				return result;
			}
			Map<String, String> extraHeaders = Consts.getExtraHeaders();
			if (extraHeaders != null && extraHeaders.size() > 0) {
				WelteniaDLog.d(Consts.TAG, Utilities.appendStrings("CyWebViewClient#shouldOverrideUrlLoading() add custom headers = ", extraHeaders.toString()));
				// Loading through the view with the headers and then returning true keeps the
				// WebView from loading the same URL a second time without them.
				view.loadUrl(url, extraHeaders);
			} else {
				result = false;
			}
		}
		return result;
	}
	
	/**
	 * Encode URL
	 * 
	 * @param url
	 * 		target URL
	 * @return encoded URL
	 */
	public String encodeUrl(String url) {
		if (url == null || url.length() == 0) {
			return url;
		}
		String findMe = "url=";
		int ind = url.indexOf(findMe);
		if (ind != -1) {
			String targetUrl = url.substring(ind + findMe.length());
			if (targetUrl.indexOf("=") != -1) {
				try {
					url = Utilities.appendStrings(url.substring(0, ind + findMe.length()), URLEncoder.encode(targetUrl, "utf-8"));
				} catch (UnsupportedEncodingException e) {
					Consts.saveException(e);
				}
			}
		}
		return url;
	}
	
	/* (non-Javadoc)
	 * @see android.webkit.WebViewClient#onPageStarted(android.webkit.WebView, java.lang.String, android.graphics.Bitmap)
	 */
	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		// A start for the URL that last failed only clears the stored URL and keeps the error flag
		// set; any other URL clears the flag.
		if (url.equals(mFailedUrl)) {
			mFailedUrl = null;
		} else {
			mHasError = false;
		}
	}
	
	/* (non-Javadoc)
	 * @see android.webkit.WebViewClient#onPageFinished(android.webkit.WebView, java.lang.String)
	 */
	@Override
	public void onPageFinished(final WebView view, String url) {
		trackURLIfNeeded(url);
		// Uses the flag as left by onPageStarted and onReceivedError for this load.
		mActivity.setReloadLayoutVisibility(mHasError);
		mActivity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				// Runs script in the page that passes its localStorage values deviceToken and uuid
				// to android.setUserId.
				view.loadUrl("javascript:android.setUserId(window.localStorage.getItem('deviceToken'), window.localStorage.getItem('uuid'));");
			}
		});
	}
	
	/* (non-Javadoc)
	 * @see android.webkit.WebViewClient#onReceivedError(android.webkit.WebView, int, java.lang.String, java.lang.String)
	 */
	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		mFailedUrl = failingUrl;
		mHasError = true;
	}
	
	private String removeHost(String url) {
		String result = url;
		String searchWord = ".jp/";
		int ind = url.indexOf(searchWord);
		if (ind > -1) {
			result = url.substring(ind + searchWord.length());
		}
		return result;
	}
	
	/**
	 * Returns the sorted set of parameter names in a query string.
	 */
	public TreeSet<String> getQuerySet(String query) {
		// A TreeSet keeps names sorted and drops duplicates. A lone "=" splits into an empty array
		// and is skipped, while "=x" adds an empty name.
		String[] params = query.split("&");
		TreeSet<String> parametersSet = new TreeSet<String>();
		for (String param : params) {
			String[] temp = param.split("=");
			if (temp.length > 0) {
				parametersSet.add(temp[0]);
			}
		}
		return parametersSet;
	}
	
	private String sortParameters(String url) {
		// Rebuilds the URL as path, "?" and the query keys in sorted order, each with the value
		// from getQueryParameter, so a repeated key appears once. Example: "top?b=2&a=1" becomes
		// "top?a=1&b=2"; a URL without a query is returned as is.
		Uri uri = Uri.parse(url);
		String queryString = uri.getQuery();
		if (queryString == null || queryString.length() == 0) {
			return url;
		}
		Set<String> orderParameters = getQuerySet(queryString);
		if (orderParameters.size() == 0) {
			return url;
		}
		String result = Utilities.appendStrings(uri.getEncodedPath(), "?");
		int index = 0;
		for (String key : orderParameters) {
			if (index != 0) {
				result = Utilities.appendStrings(result, "&");
			}
			result = Utilities.appendStrings(result, key, "=", uri.getQueryParameter(key));
			index ++;
		}
		return result;
	}
	
	private void trackURLIfNeeded(String url) {
		url = removeHost(url);
		// With no patterns configured, every page is sent as an event carrying the host-less URL.
		if (Consts.urlPatternToSendList.size() == 0) {
			WelteniaTrackerWrapper.sendEvent(Consts.GA_NORMAL_URL_CATEGORY, Consts.GA_NORMAL_URL_ACTION, url, 1L);
			return;
		}
		// Patterns are tried in list order, and only the first one that yields any match is
		// tracked.
		for (Pattern pattern : Consts.urlPatternToSendList) {
			Matcher matcher = pattern.matcher(url);
			String trackedString = "";
			int index = 0;
			// The first match becomes the path, the second is joined with "?" and later ones with
			// "&". A first match containing "=" ends the search for this pattern and moves on to
			// the next. Example: matches "top", "b=2", "a=1" give "top?b=2&a=1".
			while (matcher.find()) {
				String sub = matcher.group();
				if (index == 0) {
					if (sub.contains("=")) {
						break;
					}
					trackedString = sub;
				} else if (index == 1) {
					trackedString = Utilities.appendStrings(trackedString, "?", sub);
				} else {
					trackedString = Utilities.appendStrings(trackedString, "&", sub);
				}
				index ++;
			}
			if (index > 0) {
				url = sortParameters(trackedString);
				if (url != null) {
					// Drops a single trailing separator left by the rebuilt query.
					if (url.endsWith("?") || url.endsWith("&")) {
						url = url.substring(0, url.length() - 1);
					}
					WelteniaDLog.d(Consts.TAG, Utilities.appendStrings("CyWebViewClient#trackURLIfNeeded() GA will track url: ", url));
					WelteniaTrackerWrapper.sendView(url);
				}
				return;
			}
		}
	}
	
}
