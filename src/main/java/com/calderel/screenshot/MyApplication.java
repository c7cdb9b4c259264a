/*
 * Sets StorageHelper.storagePath to the external storage root in Application.onCreate, which runs
 * before any activity, so StorageHelper's paths are built on it.
 */
package com.calderel.screenshot;

import android.app.Application;
import android.os.Environment;

public class MyApplication extends Application {

	private boolean active = false;

	@Override
	public void onCreate() {
		super.onCreate();
		StorageHelper.storagePath = Environment.getExternalStorageDirectory().getAbsolutePath();
	}

	public void setActive(boolean active) {
		this.active = active;
	}
}
