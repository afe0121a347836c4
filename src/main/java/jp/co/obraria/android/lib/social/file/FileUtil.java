/*
 * Builds the path <external storage root>/Android/data/<package name> and optionally creates the
 * folder.
 */
package jp.co.obraria.android.lib.social.file;

import android.content.Context;
import android.os.Environment;

import java.io.File;

import jp.co.obraria.android.lib.social.Utilities;

public class FileUtil {

	/**
	 * 外部ストレージ上のアプリ用データフォルダ（Android/data/パッケージ名）のパスを返す．
	 * @param context コンテキスト
	 * @param create trueならフォルダがなければ作成する
	 * @return フォルダのパス（末尾に区切り文字なし）
	 */
	public static String getExternalStoragePackageDataDir(Context context, boolean create) {
		// Built from the external storage root, so package a.b gives <root>/Android/data/a.b.
		File dir = new File(Environment.getExternalStorageDirectory(),
				Utilities.appendStrings("Android", File.separator, "data", File.separator, context.getPackageName()));
		// The path is returned whether or not mkdirs succeeds; a failure shows up only when a
		// caller writes there.
		if (create && !dir.exists()) {
			dir.mkdirs();
		}
		return dir.getAbsolutePath();
	}
}
