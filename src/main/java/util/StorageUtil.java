/*
 * getRootPath gives the app's own external files folder with a trailing slash. scanFile passes no
 * MIME type and no callback, so the scanner works out the type and no result is reported back.
 */
package util;

import android.content.Context;
import android.media.MediaScannerConnection;

public class StorageUtil {

	/** The app's external files folder, ending in "/". */
	public static String getRootPath(Context context) {
		return context.getExternalFilesDir(null).getAbsolutePath() + "/";
	}

	/** Hands the file to the media scanner. */
	public static void scanFile(Context context, String path) {
		MediaScannerConnection.scanFile(context, new String[] {path}, null, null);
	}
}
