package jp.co.obraria.android.lib.social.file;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;

import java.io.File;

import jp.co.obraria.android.lib.social.Consts;
import jp.co.obraria.android.lib.social.Utilities;

/**
 * Downloads a zip archive, checks it against an expected SHA-1 and unzips it into the package's
 * external data directory, then reports to a DialogManager. doInBackground takes the URL and the
 * expected hash as params[0] and params[1]. It starts a DownloadThread, polls it every 100 ms and
 * interrupts it on cancellation, then verifies the hash and unzips. On success, onPostExecute
 * passes true to setResult. On failure it deletes the file and shows the error dialog, while
 * onCancelled also cancels the downloader, deletes the file and passes false.
 */
public class AsyncDownloadTask extends AsyncTask<String, Integer, Boolean> {

    /**
     * Ends with a separator, so a file name can be appended directly.
     */
    final private String mExternalAppPath;
    private Context mContext;
    private File mTargetFile;
    private DownloadThread mDownloader;
    private DialogManager mDialogManager;

    public AsyncDownloadTask(final Context context,
            DialogManager dialogManager) {
        this.mContext = context;
        this.mDialogManager = dialogManager;
        
        mExternalAppPath = Utilities.appendStrings(FileUtil.getExternalStoragePackageDataDir(context, true), File.separator);
    }


    protected Boolean doInBackground(final String... params) {
        boolean isSuccess = false;
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            return false;
        }

        // Callers must pass at least two parameters: the archive URL, then its expected SHA-1 hex
        // string.
        String zipUrl = params[0];
        String hashNum = params[1];

        if (zipUrl == null || hashNum == null) {
            return false;
        }

        if (zipUrl.length() == 0 || hashNum.length() == 0) {
            return false;
        }

        // The file name is the last path segment; for example "a/b/data.zip" gives "data.zip".
        // Because split drops trailing empty strings, "a/b/" gives "b".
        String[] zipUrlSep = zipUrl.split("/");
        String zipFileName = zipUrlSep[zipUrlSep.length - 1];

        StringBuilder filePath = new StringBuilder();
        filePath.append(mExternalAppPath).append(zipFileName);

        mTargetFile = new File(filePath.toString());
        if (mTargetFile.exists()) {
            mTargetFile.delete();
        }

        if (mTargetFile.exists()) {
            String hash = Utils.getSha1Hash(filePath.toString());
            if (hash != null && hash.equalsIgnoreCase(hashNum)) {
                return Utils.unZip(zipFileName, mExternalAppPath);
            } else {
                mTargetFile.delete();
            }
        }

        if (isCancelled()) {
            return false;
        }
        mDownloader = new DownloadThread(mContext, zipUrl, filePath.toString());

        mDownloader.start();
        try {
            // The loop waits for the download thread to end; while cancelled, it interrupts the
            // thread on every pass. If this thread is itself interrupted during sleep, the task
            // returns false.
            while (mDownloader.isAlive()) {
                if (isCancelled()) {
                    mDownloader.interrupt();
                }
                Thread.sleep(100);
            }
        } catch (InterruptedException e) {
            Consts.saveException(e);
            return false;
        }
        // Cancellation is checked between each later step, so a cancelled task never hashes or
        // unzips a finished download.
        if (isCancelled()) {
            return false;
        } else {
            if (mTargetFile.exists()) {
                if (isCancelled()) {
                    return false;
                }
                String hash = Utils.getSha1Hash(filePath.toString());
                // The hash is compared ignoring case, so upper- and lower-case hex digests both
                // match.
                if (hash != null && hash.equalsIgnoreCase(hashNum)) {
                    if (isCancelled()) {
                        return false;
                    }
                    isSuccess = Utils.unZip(zipFileName, mExternalAppPath);
                } else {
                    isSuccess = false;
                }
            } else {
                isSuccess = false;
            }
        }
        return isSuccess;
    }

    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        if (result) {
            mDialogManager.setResult(result);
        } else {
            // mTargetFile is null when doInBackground returned before building the path, for
            // example on unmounted storage or a missing parameter.
            if (mTargetFile != null && mTargetFile.exists()) {
                mTargetFile.delete();
            }
            mDialogManager.showErrorDialog();
        }
    }

    protected void onCancelled() {
        super.onCancelled();
        // The helper's own cancel is used as well, since interrupting the thread alone may not
        // stop the transfer.
        if (mDownloader != null && mDownloader.isAlive()) {
            mDownloader.cancel();
        }
        if (mTargetFile != null && mTargetFile.exists()) {
            mTargetFile.delete();
        }
        mDialogManager.setResult(false);
    }

}
