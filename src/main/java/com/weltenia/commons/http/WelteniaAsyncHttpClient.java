package com.weltenia.commons.http;

import com.loopj.android.http.AsyncHttpClient;

/**
 * android-async-httpのクライアント．
 */
public class WelteniaAsyncHttpClient extends AsyncHttpClient {
}
