package jp.co.obraria.android.lib.social.file;

import android.content.Context;
import android.content.res.AssetManager;

import com.weltenia.commons.log.WelteniaDLog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import jp.co.obraria.android.lib.social.Consts;
import jp.co.obraria.android.lib.social.Utilities;

public class Utils {

	/**
	 * Extract the Zip file in extractPath, skipping the Mac OS X metadata entries.
	 * @param zipFileName	zipFileName
	 * @param extractPath 	Extract directory
	 * @return result		result
	 */
	public static boolean unZip(String zipFileName, String extractPath) {
		// Paths of the files written so far, passed to deleteFiles when extraction fails.
		final List<String> deleteList = new ArrayList<String>();
		boolean result;
		try {
			// The archive path joins extractPath and zipFileName with no separator, so extractPath
			// must already end with one, while output files below add a separator of their own.
			final ZipInputStream zIn = new ZipInputStream(new BufferedInputStream(new FileInputStream(Utilities.appendStrings(extractPath, zipFileName))));
			while (true) {
				final ZipEntry ze = zIn.getNextEntry();
				// No more entries in the ZIP file
				if (ze == null) {
					break;
				}
				// Skip Mac OS X metadata entries
				if (ze.getName().matches(".*__MACOSX.*") || ze.getName().matches(".*.DS_Store.*")) {
					continue;
				}
				if (ze.isDirectory() == false) {

					// Store the file directly in the output directory, using the second path element as its name
					String fileName;
					// Only the second path element is kept, so "root/data.json" is written as
					// extractPath/data.json.
					if (ze.getName().matches(".*/.*")) {
						final String[] names = ze.getName().split("/");
						fileName = names[1];
					} else {
						fileName = ze.getName();
					}
					
					// file output
					final File outFile = new File(Utilities.appendStrings(extractPath, File.separator, fileName));
					// Canonical paths resolve "..", so an entry whose name points outside
					// extractPath is refused. The throw reaches the IOException handler, which
					// deletes the files listed so far and returns false.
					if (!isInsideDirectory(new File(Utilities.appendStrings(extractPath, File.separator)), outFile)) {
						throw new IOException(Utilities.appendStrings("Zip entry outside of extract directory: ", ze.getName()));
					}
					final BufferedOutputStream os = new BufferedOutputStream(new FileOutputStream(outFile));

					// read / outputfile
					final byte[] buffer = new byte[8192];
					while (true) {
						final int bytesIn = zIn.read(buffer);
						if (bytesIn == -1) {
							break;
						}
						os.write(buffer, 0, bytesIn);
					}
					deleteList.add(outFile.getPath());
					
					// close streams
					os.flush();
					os.close();
				}
				zIn.closeEntry();
			}
			zIn.close();
			result = true;
		} catch (FileNotFoundException e) {
			Consts.saveException(e);
			deleteFiles(deleteList);
			result = false;
		} catch (IOException e) {
			Consts.saveException(e);
			deleteFiles(deleteList);
			result = false;
		}
		return result;
	}

	/**
	 * Check whether the file lies inside the directory.
	 * @param dir	directory
	 * @param file	file
	 * @return	true if the file is inside the directory
	 */
	private static boolean isInsideDirectory(final File dir, final File file) throws IOException {
		String dirPath = dir.getCanonicalPath();
		// The trailing separator keeps a sibling such as "/data/outside" from passing as inside
		// "/data/out".
		if (!dirPath.endsWith(File.separator)) {
			dirPath = Utilities.appendStrings(dirPath, File.separator);
		}
		final String filePath = file.getCanonicalPath();
		// The length check refuses the directory itself, e.g. an entry name that resolves to
		// extractPath alone.
		return filePath.startsWith(dirPath) && filePath.length() > dirPath.length();
	}

	/**
	 * delete file
	 * @param listToDelete
	 */
	private static void deleteFiles(final List<String> listToDelete) {
		Iterator<String> itr = listToDelete.iterator();
		while (itr.hasNext()) {		
			String fileName = itr.next();
			File file = new File(fileName);
			file.delete();
		}
	}
	
	/**
	 * Obtain the SHA-1 hash from the file path.
	 * @param filePath	file path
	 * @return	SHA-1 hash
	 */
	public static String getSha1Hash(String filePath) {
		return getHash(filePath, "SHA-1");
	}
	
	/**
	 * Obtain the SHA-1 hash from the assets path.
	 * @param assetManager	asset manager
	 * @param path	filepath
	 * @return	SHA-1 hash
	 */
	public static String getSha1HashFromAssets(AssetManager assetManager, String path) {
		return getHashFromAssets(assetManager, path, "SHA-1");
	}

	/**
	 * Returns null when the asset cannot be opened, otherwise the result of getHash.
	 */
	public static String getHashFromAssets(AssetManager assetManager, String path, String algorithm) {
		InputStream in = null;
		try {
			in = assetManager.open(path);
		} catch (IOException e) {
			Consts.saveException(e);
			WelteniaDLog.e(Consts.TAG, Utilities.appendStrings("Utils#getHashFromAssets() IOException : ", e.toString()));
			return null;
		}
		return getHash(in, algorithm);
	}

	/**
	 * Returns null when the file cannot be opened, otherwise the result of getHash.
	 */
	public static String getHash(String path, String algorithm) {
		InputStream in = null;
		try {
			in = new FileInputStream(path);
		} catch (IOException e) {
			Consts.saveException(e);
			WelteniaDLog.e(Consts.TAG, Utilities.appendStrings("Utils#getHash() IOException : ", e.toString()));
			return null;
		}
		return getHash(in, algorithm);
	}
	
	/**
	 * Reads the stream to its end and returns the digest as lowercase hex. Returns null on any
	 * failure. Closing dIn also closes in, so callers must not use the stream afterwards.
	 */
	public static String getHash(InputStream in, String algorithm) {
		String hashStr = null;
		DigestInputStream dIn = null;
		try {
			final MessageDigest md = MessageDigest.getInstance(algorithm);
			dIn = new DigestInputStream(new BufferedInputStream(in), md);
			final byte[] byteArray = new byte[8192];
			while (dIn.read(byteArray) != -1);
			final byte[] digest = md.digest();
			// Hex string, two lowercase digits per byte
			final StringBuilder sb = new StringBuilder();
			for (int i = 0; i < digest.length; i++) {
				int b = digest[i];
				// Java bytes are signed, so 0xff arrives as -1 and is shifted to 255.
				if (b < 0) {
					b += 256;
				}
				String hex = Integer.toHexString(b);
				// Single hex digits are padded, e.g. 10 gives "0a". SHA-1's 20 bytes always give
				// 40 characters.
				if (b < 16) {
					hex = Utilities.appendStrings("0", hex);
				}
				sb.append(hex);
			}
			hashStr = sb.toString();
		} catch (NoSuchAlgorithmException e) {
			Consts.saveException(e);
			WelteniaDLog.e(Consts.TAG, Utilities.appendStrings("Utils#getHash() NoSuchAlgorithmException : ", e.toString()));
		} catch (FileNotFoundException e) {
			Consts.saveException(e);
			WelteniaDLog.e(Consts.TAG, Utilities.appendStrings("Utils#getHash() FileNotFoundException : ", e.toString()));
		} catch (IOException e) {
			Consts.saveException(e);
			WelteniaDLog.e(Consts.TAG, Utilities.appendStrings("Utils#getHash() IOException : ", e.toString()));
		}catch (Exception e) {
			Consts.saveException(e);
			WelteniaDLog.e(Consts.TAG, Utilities.appendStrings("Utils#getHash() Exception : ", e.toString()));
		} finally {
			try {
				if (dIn != null) {
					dIn.close();
				}
			} catch (IOException e) {
				Consts.saveException(e);
				WelteniaDLog.e(Consts.TAG, Utilities.appendStrings("Utils#getHash() IOException : ", e.toString()));
			}
		}
		return hashStr;
	}

	/**
	 * Get the contents of the Assets folder.
	 * @param context	context
	 * @param children	children
	 * @return	file names
	 */
	static String[] getAssetsFiles(Context context, String children) {
		// Stays null if listing the assets fails.
		String[] files = null;
		final AssetManager assetManager = context.getResources().getAssets();
		try {
			files = assetManager.list(children);
		} catch (IOException e) {
			Consts.saveException(e);
			WelteniaDLog.e(Consts.TAG, Utilities.appendStrings("Utils#getAssetsFiles() IOException : ", e.toString()));
		}
		return files;
	}

	/**
	 * Copy a file from the assets to the destination directory.
	 * @param context	context
	 * @param assetManager	asset manager
	 * @param srcDir	src directiory
	 * @param srcFileName	src file name
	 * @param destDir	dest directory
	 * @return	success or failure
	 */
	static boolean copyAssetsFile(final Context context, final AssetManager assetManager, final String srcDir, final String srcFileName, final String destDir) {
		InputStream in = null;
		OutputStream os = null;
		// Becomes false on any open, read or write failure. Errors while closing are only logged.
		boolean result = true;
		try {
			in = assetManager.open(Utilities.appendStrings(srcDir, File.separator, srcFileName));
			// destDir is joined to the file name without a separator, unlike srcDir, so it must
			// end with one.
			os = new FileOutputStream(Utilities.appendStrings(destDir, srcFileName));
			byte[] buf = new byte[2048];
			int len;
			while (true) {
				len = in.read(buf);
				if (len == -1) break;
				os.write(buf, 0, len);
			}
		} catch (FileNotFoundException e) {
			Consts.saveException(e);
			WelteniaDLog.e(Consts.TAG, Utilities.appendStrings("Utils#copyAssetsFile() FileNotFoundException: ", e.toString()));
			result = false;
		} catch (IOException e) {
			Consts.saveException(e);
			WelteniaDLog.e(Consts.TAG, Utilities.appendStrings("Utils#copyAssetsFile() IOException: ", e.toString()));
			result = false;
		} finally {
			try {
				if (in != null) {
					in.close();
				}
				if (os !=null ){
					os.close();
				}
			} catch (IOException e) {
				Consts.saveException(e);
				WelteniaDLog.e(Consts.TAG, Utilities.appendStrings("Utils#copyAssetsFile() IOException: ", e.toString()));
			}
		}
		return result;
	}
	
	/**
	 * Information file to string
	 * @param path	path
	 * @return	string
	 */
	public static String getFileContents(String path) {
		// Stays empty when the file does not exist or reading fails.
		String contents = "";
		File file = new File(path);
		if (file.exists()){
			try {
				FileInputStream hFile = new FileInputStream(path);
				InputStreamReader inputStreamReader;
				// The file is decoded as UTF-8.
				inputStreamReader = new InputStreamReader(hFile, "UTF-8");
				BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
				while (true) {
					String str = bufferedReader.readLine();
					if (str == null) {
						break;
					}
					// Every line ends with "\r\n" whatever the file used, so "a\nb" comes back as
					// "a\r\nb\r\n".
					contents = Utilities.appendStrings(contents, str, "\r\n");
				}
				bufferedReader.close();
				inputStreamReader.close();
				hFile.close();
			} catch (FileNotFoundException e) {
				Consts.saveException(e);
			} catch (UnsupportedEncodingException e) {
				Consts.saveException(e);
			} catch (IOException e) {
				Consts.saveException(e);
			}
		}
		return contents;
	}
}
