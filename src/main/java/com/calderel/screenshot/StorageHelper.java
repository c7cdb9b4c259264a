/*
 * Holds the storage root set at startup and an optional last screenshot folder. It builds the
 * folder to browse and the folder to save into from these two values.
 */
package com.calderel.screenshot;

import java.io.File;

/**
 * Where screenshots are found and where edits are saved.
 */
public class StorageHelper {

	/** The external storage root, set by MyApplication.onCreate. */
	public static String storagePath = "";

	/**
	 * Stays null until setLastShotDir is called. getLastShotDir then falls back to
	 * Pictures/Screenshots under storagePath.
	 */
	private static String lastShotDir = null;

	public static void setLastShotDir(String dir) {
		lastShotDir = dir;
	}

	public static String getLastShotDir() {
		return lastShotDir != null ? lastShotDir : storagePath + "/Pictures/Screenshots/";
	}

	/** The folder that edits are saved to, made if it is missing, ending in "/". */
	public static String getSaveFolder() {
		// The folder sits directly under storagePath, so storagePath must be set first.
		File folder = new File(storagePath + "/CaldeRelScreenshot/");
		if (!folder.exists()) {
			folder.mkdirs();
		}
		return folder.getAbsolutePath() + "/";
	}

	public static String getVersionText() {
		return "Version: 2.0.01";
	}

	public static String getSamsungVersionText() {
		return "Version: 2.0.01 Samsung";
	}
}
