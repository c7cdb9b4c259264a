/*
 * Lists the png and jpeg files of StorageHelper's last screenshot folder and shows their names
 * newest first. The files array and the list rows are built in the same order, so a tap at a
 * position maps to the same file. That file's absolute path is handed to ShotShowActivity under
 * "file_path_from_browse", and this screen then finishes.
 */
package com.calderel.screenshot;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;

/**
 * Lists the images of the last screenshot folder, newest first. A tap opens the editor on one.
 */
public class BrowseActivity extends Activity {

	/**
	 * Starts empty so the sort, the name loop and the click handler still work when the folder
	 * cannot be listed.
	 */
	private File[] files = new File[0];

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_browse);

		File[] found = new File(StorageHelper.getLastShotDir()).listFiles(new FileFilter() {
			@Override
			public boolean accept(File f) {
				String name = f.getName().toLowerCase(Locale.ROOT);
				return f.isFile() && (name.endsWith(".png") || name.endsWith(".jpg") || name.endsWith(".jpeg"));
			}
		});
		// listFiles returns null when the path is not a readable directory; the list then stays
		// empty.
		if (found != null) {
			files = found;
		}
		Arrays.sort(files, new Comparator<File>() {
			@Override
			public int compare(File a, File b) {
				// Comparing b to a puts the larger time first, so a file modified at 2000 ms sorts
				// above one modified at 1000 ms.
				return Long.compare(b.lastModified(), a.lastModified());
			}
		});
		String[] names = new String[files.length];
		for (int i = 0; i < files.length; i++) {
			names[i] = files[i].getName();
		}

		ListView list = (ListView) findViewById(R.id.browse_list);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(BrowseActivity.this, ShotShowActivity.class);
				intent.putExtra("file_path_from_browse", files[position].getAbsolutePath());
				startActivity(intent);
				finish();
			}
		});
	}
}
