/*
 * Runs the app start headless and saves a picture of each screen it reaches. The launcher intent
 * is set up first. Then the queued service starts are fed to ShotService, and then the queued
 * activity starts are built one by one. For each activity, snap idles the main looper and renders
 * the window into a PNG named after the activity class.
 */
package com.calderel.screenshot;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The app's start, with Robolectric as its host (not a test: the README's start command runs it).
 * MainActivity is launched as the launcher would, on a device with mounted storage; each
 * activity and service that the app asks for is then started as the system would. A PNG of each
 * activity's window is written to target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		// Storage is reported as mounted before any component starts, so code that checks it takes
		// the mounted path.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
		snap(Robolectric.buildActivity(MainActivity.class, launch).setup().get());

		ShadowApplication system = shadowOf(RuntimeEnvironment.getApplication());
		// Every queued service start is built as ShotService whatever its component, then created
		// and given one start command.
		for (Intent intent; (intent = system.getNextStartedService()) != null; ) {
			Robolectric.buildService(ShotService.class, intent).create().startCommand(0, 1);
			System.out.println("started service " + intent.getComponent().getShortClassName());
		}
		// Activities that a set-up activity starts join the same queue, so the loop follows the
		// chain until nothing is left.
		for (Intent intent; (intent = system.getNextStartedActivity()) != null; ) {
			Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			snap(Robolectric.buildActivity(type, intent).setup().get());
		}
	}

	// Lets the main looper run a while (the splash fades in), then draws the window to a PNG.
	private static void snap(Activity activity) throws Exception {
		// Idling 1300 ms stays below the 2600 ms after which the splash finishes, so the splash is
		// drawn before it closes.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300));
		View window = activity.getWindow().getDecorView();
		// The bitmap takes the laid-out size of the decor view.
		Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(bitmap));
		// Files are named by simple class name, so a second screen of the same class overwrites
		// the first; PNG compression ignores the quality value of 100.
		File file = new File("target/screens/" + activity.getClass().getSimpleName() + ".png");
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("wrote " + file.getPath());
	}
}
