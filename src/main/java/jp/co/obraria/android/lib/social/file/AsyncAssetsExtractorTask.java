package jp.co.obraria.android.lib.social.file;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.preference.PreferenceManager;

import java.io.File;

import jp.co.obraria.android.lib.social.Utilities;

/**
 * Copies zip archives from an asset directory into the package's external data directory and
 * unzips them, once per version. The preference key "lib_social_" + dir holds the last version
 * that finished successfully. doInBackground returns true at once when that version matches, and
 * otherwise copies, checks and unzips only the files whose SHA-1 differs from their asset or that
 * are missing. onPostExecute records the version only when every file succeeded, so any failure
 * repeats the work on the next run. sharedPreferences is set in doInBackground and read in
 * onPostExecute, so they must run in that order.
 */
public class AsyncAssetsExtractorTask extends AsyncTask<String, Integer, Boolean> {

    private Context mContext;
    private String mDefaultFileDirectory;
    /**
     * Preference key, not a flag: "lib_social_" followed by the asset directory name.
     */
    private String mIsInitialized;
    private int mVersion = 0;

    SharedPreferences sharedPreferences;

    public AsyncAssetsExtractorTask(final Context context, String dir, int version) {
        this.mContext = context;
        this.mDefaultFileDirectory = dir;
        this.mIsInitialized = Utilities.appendStrings("lib_social_", dir);
        this.mVersion = version;
    }

    protected void onPreExecute() {
        super.onPreExecute();
    }

    @SuppressWarnings("deprecation")
    protected Boolean doInBackground(final String... params) {
        if (mDefaultFileDirectory == null || mDefaultFileDirectory.length() == 0) {
            return false;
        }

        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        // The default of -1 means a directory never recorded only matches when the caller passes
        // version -1.
        if (sharedPreferences.getInt(mIsInitialized, -1) == mVersion) {
            return true;
        }
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            return false;
        }
        String[] initialSoundFileList = Utils.getAssetsFiles(mContext, mDefaultFileDirectory);
        // An empty or missing asset listing returns false, so no version is recorded.
        if (initialSoundFileList != null && initialSoundFileList.length >= 1) {
            final String fileDirPath = Utilities.appendStrings(FileUtil.getExternalStoragePackageDataDir(mContext, true), File.separator);
            boolean isSuccess = true;
            AssetManager assetManager = mContext.getResources().getAssets();
            for (int i = 0; i < initialSoundFileList.length; i++) {
                boolean needFileExtract = false;
                StringBuilder filePath = new StringBuilder();
                filePath.append(fileDirPath).append(initialSoundFileList[i]);

                StringBuilder filePathFromAssets = new StringBuilder();
                filePathFromAssets.append(mDefaultFileDirectory).append(File.separator).append(initialSoundFileList[i]);

                File fileInSD = new File(filePath.toString());
                // An existing copy is kept only if both hashes are readable and equal, ignoring
                // case; a missing hash on either side forces a fresh copy.
                if (fileInSD.exists()) {
                    String sdHash = Utils.getSha1Hash(filePath.toString());
                    String assetHash = Utils.getSha1HashFromAssets(assetManager, filePathFromAssets.toString());
                    if (sdHash == null || assetHash == null || !sdHash.equalsIgnoreCase(assetHash)) {
                        needFileExtract = true;
                    }
                } else {
                    needFileExtract = true;
                }
                if (needFileExtract) {
                    boolean errorFlag = false;

                    if (Utils.copyAssetsFile(mContext, assetManager, mDefaultFileDirectory, initialSoundFileList[i], fileDirPath)) {
                        // The copy is hashed again, and the archive is unzipped only when the copy
                        // matches its asset.
                        String sdHash = Utils.getSha1Hash(filePath.toString());
                        String assetHash = Utils.getSha1HashFromAssets(assetManager, filePathFromAssets.toString());
                        if (sdHash != null && assetHash != null && sdHash.equalsIgnoreCase(assetHash)) {
                            if (!Utils.unZip(initialSoundFileList[i], fileDirPath)) {
                                errorFlag = true;
                            }
                        } else {
                            errorFlag = true;
                        }
                    } else {
                        errorFlag = true;
                    }
                    // A failure marks the whole run as failed but does not stop the loop, so the
                    // remaining files are still processed.
                    if (errorFlag) {
                        isSuccess = false;
                    }
                }
            }
            return isSuccess;
        } else {
            return false;
        }
    }

    protected void onPostExecute(final Boolean result) {
        super.onPostExecute(result);

        if (result) {
            // commit() writes the version synchronously on the UI thread; a false result leaves
            // the key unchanged.
            sharedPreferences.edit().putInt(mIsInitialized, mVersion).commit();
        }
    }
}
