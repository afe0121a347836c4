/*
 * A worker thread for AsyncDownloadTask: it keeps the context, URL and target path and, in run(),
 * sets up a WelteniaDownloadHelper to save into external storage with the app's user agent, then
 * downloads. Each exception is logged and saved through Consts.saveException rather than rethrown,
 * so the caller learns the outcome only from whether the file exists and its hash matches.
 * cancel() forwards to the helper.
 */
package jp.co.obraria.android.lib.social.file;

import android.content.Context;

import com.weltenia.commons.file.WelteniaDownloadHelper;
import com.weltenia.commons.log.WelteniaDLog;
import com.weltenia.gcm.WelteniaGCMUtilities;

import java.io.IOException;
import java.net.MalformedURLException;

import jp.co.obraria.android.lib.social.Consts;
import jp.co.obraria.android.lib.social.Utilities;

import org.apache.http.HttpException;

/**
 * Runs one WelteniaDownloadHelper download on its own thread.
 */
public class DownloadThread extends Thread {
    private Context context;
    private String zipUrl;
    private String filePath;
    
    private WelteniaDownloadHelper mHelper;

    public DownloadThread(Context context, String zipUrl, String filePath) {
        this.context = context;
        this.zipUrl = zipUrl;
        this.filePath = filePath;
    }
    /**
     * The helper is created only when run() starts, so a cancel before that has nothing to stop
     * and does nothing.
     */
    public void cancel(){
        if(mHelper!=null){
            mHelper.cancel();
        }
    }
    public void run() {
        // A new helper is created on each run(), replacing the one cancel() would reach.
        mHelper= new WelteniaDownloadHelper(context);
        mHelper.setSaveDir(WelteniaDownloadHelper.SaveDir.SAVE_DIR_EXTERNAL);
        
        try {
            mHelper.setUrl(zipUrl);
            mHelper.setFilePath(filePath);
            mHelper.setUserAgent(WelteniaGCMUtilities.getUserAgent(context));
            mHelper.download();
        } catch (MalformedURLException e) {
            WelteniaDLog.e(Consts.TAG, Utilities.appendStrings("DownloadThread#run() MalformedURLException: ", e.toString()));
            Consts.saveException(e);
        } catch (HttpException e) {
            WelteniaDLog.e(Consts.TAG, Utilities.appendStrings("DownloadThread#run() HttpException: ", e.toString()));
            Consts.saveException(e);
        } catch (IOException e) {
            WelteniaDLog.e(Consts.TAG, Utilities.appendStrings("DownloadThread#run() IOException: ", e.toString()));
            Consts.saveException(e);
        }catch (Exception e) {
            WelteniaDLog.e(Consts.TAG, Utilities.appendStrings("DownloadThread#run() Exception: ", e.toString()));
            Consts.saveException(e);
        }
    }
}
