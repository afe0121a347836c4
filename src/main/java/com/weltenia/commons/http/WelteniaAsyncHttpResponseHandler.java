package com.weltenia.commons.http;

import com.loopj.android.http.AsyncHttpResponseHandler;

/**
 * android-async-httpの応答ハンドラ（生成したスレッドのLooperで応答を受け取る）．
 */
public abstract class WelteniaAsyncHttpResponseHandler extends AsyncHttpResponseHandler {
}
