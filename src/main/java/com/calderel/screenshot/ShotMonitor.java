/*
 * Registers a ContentObserver on the external MediaStore images, including descendant URIs. On any
 * change it reads the newest row and reports that row to the listener if it was added within
 * MAX_AGE seconds and its path contains "screenshot" in any case. Calls to start and stop must
 * pair up. The callbacks run on the main thread, because the observer's Handler uses the main
 * looper.
 */
package com.calderel.screenshot;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import java.util.Locale;

/**
 * Watches MediaStore for new images and reports the ones whose path is a screenshot's.
 */
public class ShotMonitor {

	public interface ShotListener {
		void onNewScreenshot(String path, long timeStamp);
		void onFileCreated(String path);
	}

	// A row older than this, in seconds, is no new screenshot.
	private static final long MAX_AGE = 10;

	private final Context context;
	private final ShotListener listener;

	private final ContentObserver observer = new ContentObserver(new Handler(Looper.getMainLooper())) {
		@Override
		public void onChange(boolean selfChange) {
			checkNewestImage();
		}
	};

	public ShotMonitor(Context context, ShotListener listener) {
		this.context = context;
		this.listener = listener;
	}

	public void start() {
		context.getContentResolver().registerContentObserver(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, observer);
	}

	public void stop() {
		context.getContentResolver().unregisterContentObserver(observer);
	}

	private void checkNewestImage() {
		// Sorting by DATE_ADDED, then _ID, both descending, puts the highest-_ID row first among
		// rows added in the same second.
		Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] {MediaStore.Images.Media.DATA, MediaStore.Images.Media.DATE_ADDED},
				null, null, MediaStore.Images.Media.DATE_ADDED + " DESC, " + MediaStore.Images.Media._ID + " DESC");
		if (cursor == null) {
			return;
		}
		try {
			if (!cursor.moveToFirst()) {
				return;
			}
			String path = cursor.getString(0);
			long dateAdded = cursor.getLong(1);
			// DATE_ADDED is in seconds. A row added at 1000 is accepted at now = 1008 (8 <= 10)
			// but not at 1011.
			long now = System.currentTimeMillis() / 1000;
			if (path != null && now - dateAdded <= MAX_AGE
					&& path.toLowerCase(Locale.ROOT).contains("screenshot")) {
				listener.onFileCreated(path);
				// The time is multiplied by 1000 to give milliseconds; onFileCreated is always
				// called first.
				listener.onNewScreenshot(path, dateAdded * 1000);
			}
		} finally {
			cursor.close();
		}
	}
}
