/*
 * Robolectric tests with native graphics that drive ShotShowActivity end to end. Each test writes
 * a generated screenshot under the storage root and opens the editor with intent extras. It then
 * uses the tools through clicks and synthetic drags, and checks the bitmap, the saved file, the
 * started activities and the media store. Idling the main looper after each step runs the posted
 * work. Some tests lower SDK_INT, and it is restored after each test.
 */
package com.calderel.screenshot;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorTest {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Read once at construction, so restoreSdk can put back the real value after a test lowers it
	 * to Android 9.
	 */
	private final int sdk = Build.VERSION.SDK_INT;
	private ShotShowActivity editor;
	private ShotView shotView;

	@Before
	public void mountStorage() {
		// Reports external storage as mounted before every test, so code that checks the storage
		// state sees it as usable.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@After
	public void restoreSdk() {
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
	}

	// A 240x250 screenshot whose pixel (x, y) is rgb(0, x, y): every spot has its own colour.
	private File screenshot(String name) throws Exception {
		// Pixel (100, 30) is rgb(0, 100, 30), and the centre (120, 125) has green 120 and blue
		// 125. Since x < 240 and y < 250, no channel overflows, and no pixel is pure green.
		Bitmap bitmap = Bitmap.createBitmap(240, 250, Bitmap.Config.ARGB_8888);
		for (int y = 0; y < 250; y++) {
			for (int x = 0; x < 240; x++) {
				bitmap.setPixel(x, y, Color.rgb(0, x, y));
			}
		}
		// This is the same folder that StorageHelper.getLastShotDir falls back to.
		File file = new File(StorageHelper.storagePath, "Pictures/Screenshots/" + name);
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}

	// Opens the editor with the extras that the service (or the browse screen) gives it, and
	// draws it once, as the screen would.
	private void open(String extra, File file) {
		Intent intent = new Intent(app, ShotShowActivity.class).putExtra(extra, file.getPath());
		// The service also passes the image URI; the browse screen passes only the path.
		if (extra.equals("file_path_from_service")) {
			intent.putExtra("gl_image_uri", Uri.fromFile(file).toString());
		}
		// setup takes the activity through creation, start and resume until it is visible.
		editor = Robolectric.buildActivity(ShotShowActivity.class, intent).setup().get();
		shotView = editor.findViewById(R.id.surface_view);
		render();
	}

	private Bitmap render() {
		// Idling first runs pending main-thread work such as layout; the view's current size then
		// sets the size of the capture.
		shadowOf(Looper.getMainLooper()).idle();
		Bitmap screen = Bitmap.createBitmap(shotView.getWidth(), shotView.getHeight(), Bitmap.Config.ARGB_8888);
		shotView.draw(new Canvas(screen));
		return screen;
	}

	private void tap(int id) {
		editor.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	// A drag on the view, in its own coordinates.
	private static void drag(View view, float x0, float y0, float x1, float y1) {
		long time = SystemClock.uptimeMillis();
		// All events share one timestamp. Four moves at quarter steps come before the UP, so a
		// drag from 0 to 40 moves through 10, 20, 30 and 40.
		view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x0, y0, 0));
		for (int i = 1; i <= 4; i++) {
			view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_MOVE,
					x0 + (x1 - x0) * i / 4, y0 + (y1 - y0) * i / 4, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, x1, y1, 0));
	}

	// Image pixel (x, y) to view coordinates.
	private void dragOnImage(float x0, float y0, float x1, float y1) {
		// offsetX and offsetY are where the image's top-left corner sits in the view.
		drag(shotView, shotView.offsetX + x0, shotView.offsetY + y0, shotView.offsetX + x1, shotView.offsetY + y1);
	}

	// Runs the main looper until the save on the worker thread has finished.
	private void awaitSave() throws InterruptedException {
		// Polls for at most 200 * 50 ms = 10 s. The static saving flag must drop within that time,
		// or the assertion fails.
		for (int i = 0; i < 200 && ShotShowActivity.saving; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertFalse(ShotShowActivity.saving);
	}

	@Test
	public void showsTheImageThatTheServiceHandsIn() throws Exception {
		open("file_path_from_service", screenshot("a.png"));
		Bitmap image = shotView.getBitmap();
		// The image may be scaled to fit the view, but its 240:250 shape is expected to hold
		// within 0.02.
		assertEquals(240f / 250, (float) image.getWidth() / image.getHeight(), 0.02f);
		int centre = image.getPixel(image.getWidth() / 2, image.getHeight() / 2);
		// The tolerance of 3 allows for colour shifts from scaling.
		assertEquals(120, Color.green(centre), 3);
		assertEquals(125, Color.blue(centre), 3);
		Bitmap screen = render();
		// The screen pixel at the offsets plus half the image size must match the bitmap's centre,
		// which shows the bitmap is drawn unscaled at the offsets.
		assertEquals(centre, screen.getPixel((int) shotView.offsetX + image.getWidth() / 2, (int) shotView.offsetY + image.getHeight() / 2));
	}

	@Test
	public void cropDragMovesTheNearestEdgeInsideTheImage() throws Exception {
		open("file_path_from_service", screenshot("a.png"));
		tap(R.id.pencil_button);
		int width = shotView.getBitmap().getWidth(), height = shotView.getBitmap().getHeight();
		// This drag starts on the middle of the left edge, so only the left edge moves, to a
		// quarter of the width.
		dragOnImage(0, height / 2, width / 4, height / 2);
		// This drag starts at the bottom-right corner, so both edges move. The right edge is
		// clamped at the image even though the finger goes 50 px past it, and the bottom stops at
		// three quarters.
		dragOnImage(width, height, width + 50, height * 3 / 4);
		RectF clip = shotView.getClipRect();
		assertEquals(0.25f, clip.left, 0.01f);
		assertEquals(0f, clip.top, 0.001f);
		assertEquals(1f, clip.right, 0.001f);
		assertEquals(0.75f, clip.bottom, 0.01f);
	}

	@Test
	public void arrowDragPaintsRedIntoTheImage() throws Exception {
		open("file_path_from_service", screenshot("a.png"));
		tap(R.id.arrow_button);
		// The drag runs from (20, 20) to (100, 100), so pixel (60, 60) lies on the shaft. The
		// tolerance of 30 allows for anti-aliasing.
		dragOnImage(20, 20, 100, 100);
		int middle = shotView.getBitmap().getPixel(60, 60);
		assertEquals(255, Color.red(middle), 30);
		assertEquals(0, Color.green(middle), 30);
	}

	@Test
	public void mosaicDragPixelatesTheMarkedRectangleInSquareBlocks() throws Exception {
		open("file_path_from_service", screenshot("a.png"));
		tap(R.id.mosaic_button);
		// The marked rectangle is 10..90 in both directions. Its first block is 10..26, which must
		// be one colour. Pixel (26, 10) belongs to the next block. Because every source pixel is
		// distinct, the two blocks differ, and untouched pixels outside the mark keep distinct
		// colours.
		dragOnImage(10, 10, 90, 90);
		Bitmap image = shotView.getBitmap();
		int block = image.getPixel(10, 10);
		for (int y = 10; y < 26; y++) {
			for (int x = 10; x < 26; x++) {
				assertEquals(block, image.getPixel(x, y));
			}
		}
		assertNotEquals(block, image.getPixel(26, 10));
		assertNotEquals(image.getPixel(5, 5), image.getPixel(6, 5));
	}

	@Test
	public void addTextPaintsTheTextInThePickedColour() throws Exception {
		open("file_path_from_service", screenshot("a.png"));
		tap(R.id.text_tool_button);
		EditView text = editor.findViewById(R.id.content_text);
		assertEquals(View.VISIBLE, text.getVisibility());
		text.setText("MMMM");
		View picker = editor.findViewById(R.id.color_picker);
		shadowOf(Looper.getMainLooper()).idle();
		// The third swatch is green.
		drag(picker, picker.getWidth() * 2.5f / 6, 5, picker.getWidth() * 2.5f / 6, 5);
		tap(R.id.add_text);
		render();
		Bitmap image = shotView.getBitmap();
		int green = 0;
		for (int y = 0; y < image.getHeight(); y++) {
			for (int x = 0; x < image.getWidth(); x++) {
				green += image.getPixel(x, y) == Color.GREEN ? 1 : 0;
			}
		}
		// No pixel of the source image can be pure green, so any such pixel comes from the painted
		// text.
		assertTrue(green > 20);
	}

	@Test
	public void draggingTheTextBoxCarriesItsHandleAndDraggingTheHandleScalesTheBox() throws Exception {
		open("file_path_from_service", screenshot("a.png"));
		tap(R.id.text_tool_button);
		EditView text = editor.findViewById(R.id.content_text);
		ScaleButton handle = editor.findViewById(R.id.scale_button);
		int textLeft = text.getLeft(), handleLeft = handle.getLeft(), handleTop = handle.getTop();
		// The text box is moved by (40, 20). The handle is expected to follow it, and then its own
		// drag adds another (40, 20), for totals of +80 and +40.
		drag(text, 10, 10, 50, 30);
		drag(handle, 5, 5, 45, 25);
		// A layout pass runs here so the checks show that the margins and the handle's stored
		// position survive it.
		text.requestLayout();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(textLeft + 40, text.getLeft());
		assertEquals(handleLeft + 80, handle.getLeft());
		assertEquals(handleTop + 40, handle.getTop());
		assertTrue(text.getScaleX() > 1);
		assertNotEquals(0f, text.getRotation());
	}

	@Test
	public void doneAsksForARatingFirstThenSavesTheCropAndShowsTheResult() throws Exception {
		open("file_path_from_service", screenshot("a.png"));
		tap(R.id.pencil_button);
		int width = shotView.getBitmap().getWidth(), height = shotView.getBitmap().getHeight();
		dragOnImage(0, height / 2, width / 2, height / 2);
		// Rating is on by default, so the first tap only shows the rating dialog and nothing is
		// saved yet; the second tap saves.
		tap(R.id.done_button);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertFalse(new File(editor.savePath).exists());

		tap(R.id.done_button);
		awaitSave();
		Bitmap saved = BitmapFactory.decodeFile(editor.savePath);
		// The crop removed the left half, so the saved width is what remains, within 1 px of
		// rounding.
		assertEquals(width - width / 2, saved.getWidth(), 1);
		assertEquals(height, saved.getHeight());
		assertEquals(editor.savePath, ShotShowActivity.resultPath);
		assertTrue(editor.isFinishing());
		assertEquals(SaveOkActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		try (Cursor published = app.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] {MediaStore.Images.Media.DISPLAY_NAME}, null, null, null)) {
			assertTrue(published.moveToFirst());
			// The saved image is expected in the media store under a display name starting with
			// "PCIMG_".
			assertTrue(published.getString(0).startsWith("PCIMG_"));
		}
	}

	@Test
	public void shareSavesFirstWhenNothingIsSavedThenSharesTheFileAsIsAndALaterDoneStillCloses() throws Exception {
		// Rating is turned off so share and done save straight away.
		ShotPrefs.setRateEnabled(app, false);
		open("file_path_from_service", screenshot("a.png"));
		// With nothing saved yet, share must save first and then open a chooser whose stream is a
		// content URI.
		tap(R.id.share_button);
		awaitSave();
		assertTrue(new File(editor.savePath).exists());
		Intent chooser = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Uri stream = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("content", stream.getScheme());
		// Now that a file exists, a second share opens the chooser without waiting for a save.
		tap(R.id.share_button);
		assertEquals(Intent.ACTION_CHOOSER, shadowOf(app).getNextStartedActivity().getAction());

		// A later edit must still be saved by done. The red shaft pixel must appear in the new
		// file, and the editor must close.
		tap(R.id.arrow_button);
		dragOnImage(20, 20, 100, 100);
		tap(R.id.done_button);
		awaitSave();
		assertEquals(Color.RED, BitmapFactory.decodeFile(editor.savePath).getPixel(60, 60));
		assertTrue(editor.isFinishing());
		assertEquals(SaveOkActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aBitmapSetAfterTheFirstLayoutIsFittedToTheViewAgain() throws Exception {
		open("file_path_from_service", screenshot("a.png"));
		int width = shotView.getBitmap().getWidth();
		// A much smaller bitmap set after the first layout is expected to be scaled to the same
		// fitted width as the first.
		shotView.recycleBitmaps();
		shotView.setBitmap(Bitmap.createBitmap(24, 25, Bitmap.Config.ARGB_8888), app);
		render();
		assertEquals(width, shotView.getBitmap().getWidth());
	}

	@Test
	public void beforeAndroid10TheEditSavesToTheSaveFolderAndCopiesBackOverTheScreenshot() throws Exception {
		// Lowers SDK_INT to Android 9 to take the pre-Android 10 save path.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
		ShotPrefs.setRateEnabled(app, false);
		File source = screenshot("b.png");
		open("file_path_from_service", source);
		assertNotNull(shotView.getBitmap());
		tap(R.id.arrow_button);
		dragOnImage(20, 20, 100, 100);
		tap(R.id.done_button);
		awaitSave();
		// The edit keeps the screenshot's file name inside the save folder.
		assertEquals(StorageHelper.getSaveFolder() + "b.png", editor.savePath);
		// The saved bytes must also have been copied over the source, which is why the source then
		// shows the red arrow.
		assertArrayEquals(Files.readAllBytes(new File(editor.savePath).toPath()), Files.readAllBytes(source.toPath()));
		assertEquals(Color.RED, BitmapFactory.decodeFile(source.getPath()).getPixel(60, 60));
	}

	@Test
	public void beforeAndroid10BrowsedFilesCanBeDeletedAndBackReturnsToBrowse() throws Exception {
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
		File file = screenshot("c.png");
		open("file_path_from_browse", file);
		assertNotNull(shotView.getBitmap());
		// For a browsed file, the back key is expected to start BrowseActivity again.
		editor.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(BrowseActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		open("file_path_from_browse", file);
		tap(R.id.delete_button);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Opening the confirm dialog deletes nothing; only its positive button removes the file
		// and returns to browsing.
		assertTrue(file.exists());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(file.exists());
		assertEquals(BrowseActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertTrue(editor.isFinishing());
	}
}
