/*
 * Checks the screenshot service under Robolectric: which start commands post or remove its ongoing
 * notification, which folders it creates, and how a new image reaches the editor. All commands go
 * through one ServiceController, so they reach the same service instance. Detection is driven in
 * two ways: by a MediaStore insert followed by a change notification and a timed idle, and by
 * calling the service's file hook and both folder observers directly. Each path ends in a started
 * editor activity or in a notification read back from the notification manager.
 */
package com.calderel.screenshot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.FileObserver;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ShotServiceTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

	private Notification notification() {
		// Reads the notification posted with id 2, the one the service shows, or null when it is
		// not posted.
		return shadowOf(manager).getNotification(2);
	}

	private void command(ServiceController<ShotService> controller, Intent intent) {
		// Every call passes flags 0 and start id 1 to the service the controller created, so state
		// carries over between commands.
		controller.withIntent(intent).startCommand(0, 1);
	}

	@Test
	public void commandsShowAndRemoveTheResidentNotification() {
		ServiceController<ShotService> controller = Robolectric.buildService(ShotService.class).create();
		// Command 2 on a fresh service posts nothing.
		command(controller, ShotService.createIntent(app, 2));
		assertEquals(0, shadowOf(manager).getAllNotifications().size());

		// Command 1 posts the notification; command 0 and an intent with no command extra leave it
		// as the only one.
		command(controller, ShotService.createIntent(app, 1));
		assertEquals(R.layout.layout_status_bar, notification().contentView.getLayoutId());
		command(controller, ShotService.createIntent(app, 0));
		command(controller, new Intent(app, ShotService.class));
		assertEquals(1, shadowOf(manager).getAllNotifications().size());

		// Command 2 removes the notification. Destroying the service also removes one that command
		// 1 posted again.
		command(controller, ShotService.createIntent(app, 2));
		assertEquals(0, shadowOf(manager).getAllNotifications().size());
		command(controller, ShotService.createIntent(app, 1));
		controller.destroy();
		assertEquals(0, shadowOf(manager).getAllNotifications().size());
	}

	@Test
	public void onCreateMakesBothScreenshotFolders() {
		Robolectric.buildService(ShotService.class).create();
		assertTrue(new File(StorageHelper.storagePath, "Pictures/Screenshots").isDirectory());
		assertTrue(new File(StorageHelper.storagePath, "DCIM/Screenshots").isDirectory());
	}

	// Saves an image as the system does: its MediaStore row first, which names the file, then
	// its bytes. Returns the file.
	private File saveToMediaStore(String folder, String name) throws Exception {
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
		values.put(MediaStore.Images.Media.RELATIVE_PATH, folder);
		Uri row = app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		try (OutputStream out = app.getContentResolver().openOutputStream(row)) {
			// Writing 5000 bytes gives the file a nonzero size for the service's check that the
			// file has stopped growing.
			out.write(new byte[5000]);
		}
		// The DATA column holds the file path that MediaStore chose from the folder and the name.
		try (Cursor cursor = app.getContentResolver().query(row, new String[] {MediaStore.Images.Media.DATA}, null, null, null)) {
			cursor.moveToFirst();
			return new File(cursor.getString(0));
		}
	}

	// Tells observers that MediaStore changed, then lets the service check the file's size.
	private Intent notifyMediaStoreChange() {
		app.getContentResolver().notifyChange(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null);
		// Three seconds of clock time lets the delayed size checks run. The result is the next
		// started activity, or null when there is none.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		return shadowOf(app).getNextStartedActivity();
	}

	@Test
	public void newMediaStoreRowInTheShotFolderOpensTheEditorOnceTheFileStopsGrowing() throws Exception {
		Robolectric.buildService(ShotService.class).create();
		File shot = saveToMediaStore("Pictures/Screenshots", "Screenshot_20261215.png");

		Intent editor = notifyMediaStoreChange();
		assertEquals(ShotShowActivity.class.getName(), editor.getComponent().getClassName());
		assertEquals(shot.getPath(), editor.getStringExtra("file_path_from_service"));
		assertEquals(Uri.fromFile(shot).toString(), editor.getStringExtra("gl_image_uri"));

		// A second change with no new row opens nothing, so one image opens the editor once. An
		// image outside the screenshot folder also opens nothing.
		assertNull(notifyMediaStoreChange());
		saveToMediaStore("Pictures/Holiday", "beach.png");
		assertNull(notifyMediaStoreChange());
	}

	@Test
	public void newScreenshotNotificationFromTheMonitorAndBothFolderObservers() throws Exception {
		ShotService service = Robolectric.buildService(ShotService.class).create().get();
		File shot = new File(service.dcimDir, "a.png");
		shot.createNewFile();
		Runnable[] events = {
			() -> service.onFileCreated(shot.getPath()),
			() -> service.picturesObserver.onEvent(FileObserver.CLOSE_WRITE, "a.png"),
			() -> service.dcimObserver.onEvent(FileObserver.CLOSE_WRITE, "a.png"),
		};
		for (Runnable event : events) {
			// Clearing all notifications before each event makes notification() read only what
			// that event posted.
			manager.cancelAll();
			event.run();
			FrameLayout parent = new FrameLayout(app);
			// The RemoteViews are inflated into a throwaway parent so that the title TextView can
			// be read. The count in the title is 1 on every pass, and the tap intent carries
			// key_from_notification set to true.
			TextView title = notification().contentView.apply(app, parent).findViewById(R.id.id_title);
			assertEquals("Screenshot   (1)", title.getText().toString());
			assertTrue(shadowOf(notification().contentIntent).getSavedIntent().getBooleanExtra("key_from_notification", false));
		}
	}
}
