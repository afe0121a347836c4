/*
 * Gives page JavaScript access to encrypted sound files under the app's external package data
 * directory. The page can check a file's SHA-1 hash, request a download dialog, then decrypt a
 * list of files into MediaPlayer instances in soundMap and play, stop or release them by name. Any
 * path that does not resolve inside the base directory is skipped. Load results reach the page as
 * javascript: URLs that wrapLoadUrl runs on the UI thread, and a played or stopped player is
 * released and reloaded so the name can be played again.
 */
package jp.co.obraria.android.lib.social.sound;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import com.weltenia.commons.log.WelteniaDLog;
import com.weltenia.commons.tracker.WelteniaTrackerWrapper;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import jp.co.obraria.android.lib.social.Consts;
import jp.co.obraria.android.lib.social.Utilities;
import jp.co.obraria.android.lib.social.file.DialogManager;
import jp.co.obraria.android.lib.social.file.FileUtil;
import jp.co.obraria.android.lib.social.file.Utils;
import jp.co.obraria.app.android.lib.crypt.CYDecrypt;

import org.json.JSONException;
import org.json.JSONObject;

public class JSBridgeCrypt {
    /**
     * Static and rebuilt by every constructor, so it holds the latest instance's device summary;
     * it is appended to the tracking event sent when decryption fails.
     */
    public static String mDebugInfo;
	private Context context;
	private WebView webview;
	/**
	 * Keys are file names exactly as JavaScript passed them; each player is released before its
	 * entry leaves the map.
	 */
	private Map<String, MediaPlayer> soundMap = new HashMap<String, MediaPlayer>();
	
    public JSBridgeCrypt(Context c, WebView w) {
        this.context = c;
        this.webview = w;
        
        JSBridgeCrypt.mDebugInfo = "Debug-infos:";
        JSBridgeCrypt.mDebugInfo += Utilities.appendStrings(" OS Version: ", System.getProperty("os.version"), " (", android.os.Build.VERSION.INCREMENTAL, ")");
        JSBridgeCrypt.mDebugInfo += Utilities.appendStrings(" OS API Level: ", String.valueOf(android.os.Build.VERSION.SDK_INT));
        JSBridgeCrypt.mDebugInfo += Utilities.appendStrings(" Device: ", android.os.Build.DEVICE);
        JSBridgeCrypt.mDebugInfo += Utilities.appendStrings(" Model (and Product): ", android.os.Build.MODEL, " (", android.os.Build.PRODUCT, ")");
    }
    
    /**
     * Returns 0 when the file is missing or resolves outside the base directory, 1 when its SHA-1
     * equals hash ignoring case, and -1 when it exists but the hashes differ or either hash is
     * null.
     */
    @JavascriptInterface
    public int existsSoundFile(String fileName, String hash) {
    	int ret = 0;
    	
    	String baseDir = FileUtil.getExternalStoragePackageDataDir(this.context, true);
    	String path = Utilities.appendStrings(baseDir, File.separator, fileName);
		File file = new File(path);
		
		if(isInsideDir(baseDir, path) && file.exists()){
			String dl_hash = Utils.getSha1Hash(path);
			if(dl_hash != null && hash != null && dl_hash.equalsIgnoreCase(hash)){
				ret = 1;
			} else {
				ret = -1;
			}
		}
		
		return ret;
    }

	@JavascriptInterface
    public void downloadSoundFile(String sData) {
        try {
			JSONObject jObject = new JSONObject(sData);
			
			String url = URLDecoder.decode(jObject.getString("url"), "utf-8");
			final String hash = jObject.getString("hash");
			String redirectURL = URLDecoder.decode(jObject.getString("redirect"), "utf-8");
			String errorURL = URLDecoder.decode(jObject.getString("error"), "utf-8");
			final String message = jObject.getString("message");
			
			// The request is dropped only when both url and redirect are "0"; a single "0" still
			// opens the dialog.
			if (!(url.equals("0") && redirectURL.equals("0"))) {
				// an invalid URL only shows a warning; the download dialog still opens
				if (!url.matches("^(https?|ftp)(:\\/\\/[-_.!~*\\'()a-zA-Z0-9;\\/?:\\@&=+\\$,%#]+)$")) {
					Toast.makeText(this.context,"ZIPURLが不正のようです。",Toast.LENGTH_LONG).show();
				}
				Activity act = (Activity)context;
				act.runOnUiThread(new Runnable() {
			          public void run() {
			        	  DialogManager dlManager = new DialogManager(context, webview, message, url, redirectURL, errorURL, hash);
			              dlManager.startDownloadDialog();
			          }
			    });
			}
		} catch (JSONException e) {
			Consts.saveException(e);
			WelteniaDLog.e(Consts.TAG, Utilities.appendStrings("JSBridgeCrypt#downloadSoundFile() JSONException = ", e.toString()));
		} catch (UnsupportedEncodingException e) {
			Consts.saveException(e);
		}
    }

    /**
     * Loads the files in order; the first failure sends initError with code 1 for a missing or
     * outside file, 2 for a decryption error or 99 for anything else, then stops and leaves the
     * earlier players in the map. Only a full pass calls initSuccess.
     */
    @JavascriptInterface
    public void initSoundFiles(String[] fileList) {
    	//初期処理
    	if(soundMap != null) {
    		this.releaseSoundFiles();
    	}
    	
    	//マップ初期化
    	soundMap = new HashMap<String, MediaPlayer>();
    	
    	for (int i = 0; i < fileList.length; i++) {
    		try {
    			StringBuilder target = new StringBuilder();
    			String baseDir = FileUtil.getExternalStoragePackageDataDir(this.context, true);
    			target.append(baseDir);
    			target.append(File.separator);
    			target.append(fileList[i]);
    			
    			File targetFile=new File(target.toString());
    			CYDecrypt decrypt = new CYDecrypt();
    			if(isInsideDir(baseDir, target.toString()) && targetFile.exists()) {
    				try {
    					MediaPlayer sound = decrypt.CYLoadMediaPlayFromEncrypted(target.toString());
    					soundMap.put(fileList[i], sound);
    				} catch (Exception e) {
    					Consts.saveException(e);
        				WelteniaTrackerWrapper.sendEvent("音声処理", "prepare_sound", Utilities.appendStrings(e.getMessage(), mDebugInfo), 1L);
    					String json = Utilities.appendStrings("javascript:initError({'code':'2','message':'DecodeIsFailed','fileName':'",fileList[i],"'})");
    					this.wrapLoadUrl(json);
    					return;
    				}
    			}else {
					String json = Utilities.appendStrings("javascript:initError({'code':'1','message':'FileIsNotFound','fileName':'",fileList[i],"'})");
					this.wrapLoadUrl(json);
					return;
    			}
    		}catch (Exception e) {
    			Consts.saveException(e);
				String json = Utilities.appendStrings("javascript:initError({'code':'99','message':'AnotherException','fileName':'",fileList[i],"'})");
				this.wrapLoadUrl(json);
				return;
    		}
    	}
    	String json = "javascript:initSuccess()";
    	this.wrapLoadUrl(json);
    }
    
    /**
     * Prepares a file again after its player was released; a failure is only logged, and the name
     * then stays out of the map.
     */
    private void loadSoundFile(String fileName) {
    	StringBuilder target = new StringBuilder();
		String baseDir = FileUtil.getExternalStoragePackageDataDir(this.context, true);
		target.append(baseDir);
		target.append(File.separator);
		target.append(fileName);
		
		File targetFile = new File(target.toString());
		CYDecrypt decrypt = new CYDecrypt();
		if (isInsideDir(baseDir, target.toString()) && targetFile.exists()) {
			try {
				MediaPlayer sound = decrypt.CYLoadMediaPlayFromEncrypted(target.toString());
				soundMap.put(fileName, sound);
			} catch (Exception e) {
				Consts.saveException(e);
				WelteniaDLog.e(Consts.TAG, Utilities.appendStrings("JSBridgeCrypt#loadSoundFile() failed to re-initiate sound = ", fileName));
			}
		}
    	
    }
    
    @JavascriptInterface
    public void playSoundFile(final String fileName) {
    	if(soundMap.containsKey(fileName)){
    		soundMap.get(fileName).start();
			// On completion the player is released, removed and loaded again under the same name,
			// so the next call can play it.
			soundMap.get(fileName).setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				public void onCompletion(MediaPlayer player) {
					player.release();
					soundMap.remove(fileName);
					
					// reload
					loadSoundFile(fileName);
				}
			});
    	} else {
    		//一つあるはず
    		for (Iterator<Map.Entry<String, MediaPlayer>> it = soundMap.entrySet().iterator(); it.hasNext();) {
    		    Map.Entry<String, MediaPlayer> entry = it.next();
    		    
    		    soundMap.get(entry.getKey()).release();
    		    soundMap.remove(entry.getKey());
    		    
    		    // reload
    		    loadSoundFile(fileName);
    		    
    		    if (soundMap.containsKey(fileName)) {
    		        soundMap.get(fileName).start();
    		    }
    		    
    		    break;
    		}
    	}
    }

    @JavascriptInterface
    public void stopSoundFile(String fileName) {
    	if(soundMap.containsKey(fileName)){
    		MediaPlayer player = soundMap.get(fileName);
    		player.stop();
    		// a stopped player can't start again: reload it
    		player.release();
    		soundMap.remove(fileName);
    		loadSoundFile(fileName);
    	}
    }
    
    @JavascriptInterface
    public void releaseSoundFiles() {
    	for (MediaPlayer player : soundMap.values()) {
    		player.release();
    	}
    	// Afterwards, playSoundFile does nothing until initSoundFiles loads names again.
    	soundMap.clear();
        System.gc();
    }
    
    /**
     * Compares canonical paths, so "." and ".." segments and symbolic links are resolved first.
     * The base plus a separator must prefix the target: with base /d/snd, /d/snd/a.mp3 passes,
     * while /d/snd2/a.mp3 and /d/snd/../x fail. An IOException counts as outside.
     */
    private static boolean isInsideDir(String baseDir, String path) {
        try {
            String base = new File(baseDir).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            return target.equals(base) || target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * WebView.loadUrl must run on the UI thread, so the script is queued there; it is skipped when
     * context, json or webview is null.
     */
    private void wrapLoadUrl(final String json){
        if(this.context != null) {
			((Activity)this.context).runOnUiThread(new Runnable() {
			  public void run() {
				if(json != null && webview != null){
				  webview.loadUrl(json);
				}
			  }
			});
        }
    }
}
