/*
 * Shows the settings screen it inherits from SettingsActivity, then starts the StartActivity
 * splash over it. ShotService is started with createIntent(this, 1) only when the saved service
 * flag is on, which it is by default.
 */
package com.calderel.screenshot;

import android.content.Intent;
import android.os.Bundle;

/**
 * The launcher, and the screen that both notifications open. Its home is the settings screen;
 * the splash shows over it and closes itself.
 */
public class MainActivity extends SettingsActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		startActivity(new Intent(this, StartActivity.class));
		if (ShotPrefs.isServiceEnabled(this)) {
			startService(ShotService.createIntent(this, 1));
		}
	}
}
