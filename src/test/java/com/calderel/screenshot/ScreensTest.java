/*
 * Drives the app's activities under Robolectric and checks what each screen shows and what it
 * starts. Each test builds an activity through its lifecycle and clicks views or dialog buttons.
 * It then reads the intents that the shadow application queued; nextActivity takes that queue one
 * intent at a time, so each call sees the next start. Preferences, the last shot folder set
 * through StorageHelper and the static result path on ShotShowActivity are shared state, so a test
 * sets them before building the activity that reads them.
 */
package com.calderel.screenshot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Removes and returns the oldest recorded activity start, or null when none is left, so a
	 * check that expects nothing relies on earlier starts having been taken already.
	 */
	private Intent nextActivity() {
		return shadowOf(app).getNextStartedActivity();
	}

	/**
	 * Runs every task queued on the main looper without moving the clock, so work posted by a
	 * click is finished before the next check.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void launcherStartsTheSplashAndTheServiceUnlessSwitchedOff() {
		// With the service switch at its default, setup queues the splash start and a service
		// start whose command extra is 1; getIntExtra falls back to 0, so a missing extra would
		// fail this check.
		Robolectric.buildActivity(MainActivity.class).setup();
		assertEquals(StartActivity.class.getName(), nextActivity().getComponent().getClassName());
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(ShotService.class.getName(), service.getComponent().getClassName());
		assertEquals(1, service.getIntExtra(ShotService.EXTRA_COMMAND, 0));

		// Turning the preference off before a second launch still queues the splash start but no
		// service start.
		ShotPrefs.setServiceEnabled(app, false);
		Robolectric.buildActivity(MainActivity.class).setup();
		assertEquals(StartActivity.class.getName(), nextActivity().getComponent().getClassName());
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void splashFinishesAfter2600Milliseconds() {
		StartActivity splash = Robolectric.buildActivity(StartActivity.class).create().get();
		// The clock moves to 10 ms short of 2600 ms and then past it, which pins the finish to
		// 2600 ms after create.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2590));
		assertFalse(splash.isFinishing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		assertTrue(splash.isFinishing());
	}

	@Test
	public void serviceSwitchFlipsThePreferenceAndIconAndStartsTheServiceOnlyWhenSwitchedOn() {
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		ImageView toggle = settings.findViewById(R.id.toggle_shot);
		// The switch starts on, so the first click turns it off. The preference, the off icon and
		// the empty service queue show that switching off starts nothing, and that setup started
		// nothing either.
		toggle.performClick();
		assertFalse(ShotPrefs.isServiceEnabled(app));
		assertEquals(R.drawable.shot_btn_off, shadowOf(toggle.getDrawable()).getCreatedFromResId());
		assertNull(shadowOf(app).getNextStartedService());

		// The second click turns it back on and queues a service start with command 1.
		toggle.performClick();
		assertTrue(ShotPrefs.isServiceEnabled(app));
		assertEquals(R.drawable.shot_btn_on, shadowOf(toggle.getDrawable()).getCreatedFromResId());
		assertEquals(1, shadowOf(app).getNextStartedService().getIntExtra(ShotService.EXTRA_COMMAND, 0));
	}

	@Test
	public void settingsShowTheVersionShareTheStoreLinkAndHideBrowseOnThisSdk() {
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		assertEquals("Version: 2.0.01", ((TextView) settings.findViewById(R.id.id_version)).getText().toString());
		// The browse row is hidden on the SDK this runs under.
		assertEquals(android.view.View.GONE, settings.findViewById(R.id.id_browse).getVisibility());

		settings.findViewById(R.id.id_share).performClick();
		// Share goes through a chooser whose EXTRA_INTENT holds the plain-text send intent
		// carrying the store text.
		Intent chooser = nextActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("text/plain", send.getType());
		assertEquals("Screenshot, a screenshot editor: market://details?id=com.calderel.screenshot",
				send.getStringExtra(Intent.EXTRA_TEXT));
	}

	// Opens the settings dialog of the row, checks its message and taps one of its buttons.
	private void tapDialog(SettingsActivity settings, int row, String message, int button) {
		settings.findViewById(row).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(message, shadowOf(dialog).getMessage().toString());
		// Idling after the button click lets the dismissal run before isShowing is read.
		dialog.getButton(button).performClick();
		idle();
		assertFalse(dialog.isShowing());
	}

	@Test
	public void rateFeedbackAndAboutDialogsShowTheirTextsAndTheirButtonsDoWhatTheySay() {
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		// The positive button on rate opens the store entry, and the positive button on feedback
		// opens a SENDTO mail intent.
		tapDialog(settings, R.id.id_rate, app.getString(R.string.rate_tip), DialogInterface.BUTTON_POSITIVE);
		assertEquals("market://details?id=com.calderel.screenshot", nextActivity().getDataString());

		tapDialog(settings, R.id.id_feedback, app.getString(R.string.feedback_tip), DialogInterface.BUTTON_POSITIVE);
		Intent mail = nextActivity();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:feedback@mail.example", mail.getDataString());

		// The negative button closes the dialog without starting anything, as the null next start
		// shows.
		tapDialog(settings, R.id.id_rate, app.getString(R.string.rate_tip), DialogInterface.BUTTON_NEGATIVE);
		assertNull(nextActivity());

		tapDialog(settings, R.id.id_about, "Screenshot\nVersion: 2.0.01\nAuthor: Sample.Studio\nE-Mail: feedback@mail.example",
				DialogInterface.BUTTON_NEGATIVE);
		// The about dialog is opened again because its negative button closed the first one; its
		// positive button is GONE.
		settings.findViewById(R.id.id_about).performClick();
		Dialog about = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(android.view.View.GONE, ((AlertDialog) about).getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
	}

	@Test
	public void browseListsTheLastScreenshotFolderNewestFirstAndOpensTheTappedOne() throws Exception {
		// The folder holds three files: a.png is older (last modified at 1000000 ms), b.jpg is
		// newer (2000000 ms), and there is also notes.txt. The adapter counts 2, so the text file
		// is left out, and b.jpg comes first, so the list runs newest first.
		File folder = new File(StorageHelper.storagePath, "Pictures/Screenshots");
		folder.mkdirs();
		File older = new File(folder, "a.png"), newer = new File(folder, "b.jpg");
		older.createNewFile();
		newer.createNewFile();
		new File(folder, "notes.txt").createNewFile();
		older.setLastModified(1000000);
		newer.setLastModified(2000000);
		// The browse screen lists the folder recorded here, not a fixed path.
		StorageHelper.setLastShotDir(folder.getPath());

		BrowseActivity browse = Robolectric.buildActivity(BrowseActivity.class).setup().get();
		ListView list = browse.findViewById(R.id.browse_list);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("b.jpg", list.getAdapter().getItem(0));
		// Tapping the first row opens the editor with the full path of b.jpg in
		// file_path_from_browse and finishes the browse screen.
		shadowOf(list).performItemClick(0);
		Intent editor = nextActivity();
		assertEquals(ShotShowActivity.class.getName(), editor.getComponent().getClassName());
		assertEquals(newer.getPath(), editor.getStringExtra("file_path_from_browse"));
		assertTrue(browse.isFinishing());

		// A folder that does not exist yields an empty list rather than an error.
		StorageHelper.setLastShotDir(new File(folder, "missing").getPath());
		list = Robolectric.buildActivity(BrowseActivity.class).setup().get().findViewById(R.id.browse_list);
		assertEquals(0, list.getAdapter().getCount());
	}

	@Test
	public void saveResultShowsThePathAndCloses() {
		// The static path must be set before setup, because the screen reads it when it is created
		// and shows it unchanged.
		ShotShowActivity.resultPath = "/sdcard/CaldeRelScreenshot/a.png";
		SaveOkActivity result = Robolectric.buildActivity(SaveOkActivity.class).setup().get();
		assertEquals(ShotShowActivity.resultPath, ((TextView) result.findViewById(R.id.save_ok_path)).getText().toString());
		result.findViewById(R.id.save_ok_close).performClick();
		assertTrue(result.isFinishing());
	}
}
