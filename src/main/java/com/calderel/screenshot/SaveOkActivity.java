/*
 * Shows the static ShotShowActivity.resultPath and closes when the close button is tapped. The
 * path is read only once, in onCreate, so it must be set before this screen starts.
 */
package com.calderel.screenshot;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

/**
 * Shows where the editor saved its image, or why it could not.
 */
public class SaveOkActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_save_ok);
		((TextView) findViewById(R.id.save_ok_path)).setText(ShotShowActivity.resultPath);
		findViewById(R.id.save_ok_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
