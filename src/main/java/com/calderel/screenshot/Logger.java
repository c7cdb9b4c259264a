/*
 * Writes a debug-level message to the Android log under the tag "Screenshot".
 */
package com.calderel.screenshot;

import android.util.Log;

public class Logger {

	public static void log(String msg) {
		Log.d("Screenshot", msg);
	}
}
