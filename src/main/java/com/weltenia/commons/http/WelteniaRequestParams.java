package com.weltenia.commons.http;

import com.loopj.android.http.RequestParams;

/**
 * android-async-httpのリクエストパラメータ．
 */
public class WelteniaRequestParams extends RequestParams {
}
