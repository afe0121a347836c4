/*
 * Streams an HTTP GET response body into a file. The setters configure the URL, target path, save
 * directory and user agent, then download() runs on the calling thread. It resolves a relative
 * path under the app's external data folder, checks for a 2xx status and copies the body in 8 KB
 * chunks. cancel() may be called from another thread, and the flag is checked between chunks. Each
 * chunk is flushed, so the file's length shows progress, and an incomplete file is deleted.
 */
package com.weltenia.commons.file;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import jp.co.obraria.android.lib.social.file.FileUtil;

import org.apache.http.HttpException;

/**
 * URLの内容をファイルに保存する．受信しながら書き込むので，ファイルの長さで進捗がわかる．
 */
public class WelteniaDownloadHelper {

	/** 相対パスを解決する保存先 */
	public enum SaveDir {
		SAVE_DIR_EXTERNAL
	}

	private final Context mContext;
	private SaveDir mSaveDir = SaveDir.SAVE_DIR_EXTERNAL;
	private URL mUrl;
	private String mFilePath;
	private String mUserAgent;
	/**
	 * Volatile so that a cancel from another thread is seen by the loop in download(). It is never
	 * reset here, so after a cancel any later download on this helper also stops at its first
	 * chunk.
	 */
	private volatile boolean mCancelled = false;

	public WelteniaDownloadHelper(Context context) {
		mContext = context;
	}

	public void setSaveDir(SaveDir saveDir) {
		mSaveDir = saveDir;
	}

	/**
	 * An invalid URL fails here, before download() is called.
	 */
	public void setUrl(String url) throws MalformedURLException {
		mUrl = new URL(url);
	}

	public void setFilePath(String filePath) {
		mFilePath = filePath;
	}

	public void setUserAgent(String userAgent) {
		mUserAgent = userAgent;
	}

	/** 実行中のダウンロードを止める */
	public void cancel() {
		mCancelled = true;
	}

	/**
	 * GETで取得し，本文をファイルに書き込む．失敗や中止の場合は書きかけのファイルを消す．
	 * @throws HttpException 2xx以外の応答
	 * @throws IOException 通信や書き込みの失敗，中止
	 */
	public void download() throws HttpException, IOException {
		File target = new File(mFilePath);
		// An absolute path is used as is; for example "a/b.zip" becomes
		// <external>/Android/data/<package>/a/b.zip. Only the package folder is created if
		// missing, not subfolders of the path.
		if (!target.isAbsolute() && mSaveDir == SaveDir.SAVE_DIR_EXTERNAL) {
			target = new File(FileUtil.getExternalStoragePackageDataDir(mContext, true), mFilePath);
		}
		HttpURLConnection connection = (HttpURLConnection) mUrl.openConnection();
		try {
			if (mUserAgent != null) {
				connection.setRequestProperty("User-Agent", mUserAgent);
			}
			// getResponseCode sends the request, so the User-Agent must be set before this call.
			int status = connection.getResponseCode();
			// A status such as 304 or 404 throws before the file is opened, so an existing file is
			// left untouched.
			if (status < 200 || status >= 300) {
				throw new HttpException("HTTP " + status + " for " + mUrl);
			}
			boolean complete = false;
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(target);
			try {
				byte[] buffer = new byte[8192];
				int length;
				while ((length = in.read(buffer)) != -1) {
					// Checked only after a read returns; a read that is blocked on the network is
					// not ended by this flag.
					if (mCancelled || Thread.currentThread().isInterrupted()) {
						throw new InterruptedIOException("download cancelled: " + mUrl);
					}
					out.write(buffer, 0, length);
					// Flushing each chunk makes the file length track the bytes received so far.
					out.flush();
				}
				complete = true;
			} finally {
				out.close();
				in.close();
				// On any exception, cancellation included, the partial file is removed and the
				// exception still propagates.
				if (!complete) {
					target.delete();
				}
			}
		} finally {
			// Runs on HTTP errors too, so the connection is always released.
			connection.disconnect();
		}
	}
}
