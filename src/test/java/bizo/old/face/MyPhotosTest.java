/*
 * Checks, under Robolectric, the path from the menu's photo button through the thumbnail grid to
 * the full-screen viewer, using solid-colour JPEGs written to external storage before the menu is
 * opened. openGallery records each file's absolute path with its colour in colors, and the grid's
 * items are those path strings, so later checks look up the expected colour by item. assertColor
 * compares only the centre pixel, with a tolerance per channel because JPEG shifts colours. The
 * gallery test opens the second photo, steps forward and back past both ends of the list, and then
 * sends a tap to the zoom view.
 */
package bizo.old.face;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;
import it.sephiroth.android.library.imagezoom.graphics.FastBitmapDrawable;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MyPhotosTest {
	/**
	 * Absolute path of each written photo mapped to the colour it was filled with; openGallery
	 * fills it, and the grid's item strings are its keys.
	 */
	private final Map<String, Integer> colors = new HashMap<>();

	/** The menu's "My photos", as a person opens it. */
	private Gallery1Activity openGallery(int... photoColors) throws Exception {
		// The photos go into OldFace on external storage, the folder whose contents the gallery is
		// expected to list.
		File dir = new File(Environment.getExternalStorageDirectory(), "OldFace");
		dir.mkdirs();
		for (int i = 0; i < photoColors.length; i++) {
			File f = new File(dir, "photo" + i + ".jpg");
			// 1200 by 900 is larger than the 470 px bound checked below, so a downscaled thumbnail
			// is visible: its width must land between 470 and 1199.
			Bitmap b = Bitmap.createBitmap(1200, 900, Bitmap.Config.ARGB_8888);
			b.eraseColor(photoColors[i]);
			try (FileOutputStream out = new FileOutputStream(f)) {
				// Quality 95 keeps a solid colour close to its input, well inside the tolerance of
				// 40 used by assertColor.
				b.compress(Bitmap.CompressFormat.JPEG, 95, out);
			}
			colors.put(f.getAbsolutePath(), photoColors[i]);
		}
		// The gallery is reached through a click on the menu rather than built directly, so the
		// intent the menu sends is part of what is checked.
		MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
		menu.findViewById(R.id.gallery1).performClick();
		// Robolectric only records the intent; the next activity is built from it by hand.
		Intent intent = shadowOf(menu).getNextStartedActivity();
		assertEquals(Gallery1Activity.class.getName(), intent.getComponent().getClassName());
		Gallery1Activity gallery = Robolectric.buildActivity(Gallery1Activity.class, intent).setup().get();
		// Running the main looper lets work the gallery posted during setup, such as loading
		// thumbnails or a toast, finish before the caller looks.
		ShadowLooper.idleMainLooper();
		return gallery;
	}

	private static void assertColor(int expected, Bitmap b) {
		int c = b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
		// Each channel must differ by less than 40: for expected red (255, 0, 0), a decoded (250,
		// 3, 2) passes; the failure message is the actual colour in hex.
		assertTrue(Integer.toHexString(c), Math.abs(Color.red(c) - Color.red(expected)) < 40
				&& Math.abs(Color.green(c) - Color.green(expected)) < 40 && Math.abs(Color.blue(c) - Color.blue(expected)) < 40);
	}

	@Test
	public void gridShowsEachPhotoAndViewerWrapsAround() throws Exception {
		Gallery1Activity gallery = openGallery(Color.RED, Color.GREEN, Color.BLUE);
		GridView grid = gallery.findViewById(R.id.galleryView);
		// Three child views show that all three photos were laid out, not only counted by the
		// adapter.
		assertEquals(3, grid.getChildCount());
		for (int i = 0; i < 3; i++) {
			// each row shows its own photo, scaled down towards the screen's longer side (470 px) but not below it
			Bitmap thumb = ((BitmapDrawable) ((ImageView) grid.getChildAt(i).findViewById(R.id.imageView1)).getDrawable()).getBitmap();
			assertColor(colors.get((String) grid.getItemAtPosition(i)), thumb);
			assertTrue(thumb.getWidth() < 1200 && thumb.getWidth() >= 470);
		}

		// Position 1 is the second photo, so the viewer's counter starts at "2 / 3", one-based.
		grid.performItemClick(grid.getChildAt(1), 1, 1);
		Intent intent = shadowOf(gallery).getNextStartedActivity();
		GalleryPhotosActivity viewer = Robolectric.buildActivity(GalleryPhotosActivity.class, intent).setup().get();
		ShadowLooper.idleMainLooper();
		TextView number = viewer.findViewById(R.id.photoNumber);
		ImageViewTouch image = viewer.findViewById(R.id.image);
		assertEquals("2 / 3", number.getText().toString());
		assertColor(colors.get((String) grid.getItemAtPosition(1)), ((FastBitmapDrawable) image.getDrawable()).getBitmap());

		// Next goes from 2 to 3, then past the last photo back to 1; previous from 1 goes back to
		// 3, each time with the matching photo shown.
		viewer.findViewById(R.id.nextImage).performClick();
		assertEquals("3 / 3", number.getText().toString());
		viewer.findViewById(R.id.nextImage).performClick();
		assertEquals("1 / 3", number.getText().toString());
		assertColor(colors.get((String) grid.getItemAtPosition(0)), ((FastBitmapDrawable) image.getDrawable()).getBitmap());
		viewer.findViewById(R.id.previousImage).performClick();
		assertEquals("3 / 3", number.getText().toString());
		assertColor(colors.get((String) grid.getItemAtPosition(2)), ((FastBitmapDrawable) image.getDrawable()).getBitmap());

		// a tap on the photo goes through the zoom view's own gesture handling
		ShadowLooper.idleMainLooper();
		// A one-element array lets the lambda set the flag, since a captured local must be
		// effectively final.
		boolean[] tapped = {false};
		image.setSingleTapListener(() -> tapped[0] = true);
		long t = SystemClock.uptimeMillis();
		// A down and an up at the same point 50 ms apart make a single tap for the gesture
		// handling.
		image.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
		image.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 100, 100, 0));
		// Advancing the clock a second lets any delayed tap handling run before the flag is
		// checked.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertTrue(tapped[0]);
	}

	@Test
	public void emptyFolderGivesToast() throws Exception {
		// With no colours no file is written, so the gallery opens on an empty folder.
		GridView grid = openGallery().findViewById(R.id.galleryView);
		assertEquals("You do not have any photos in gallery.", ShadowToast.getTextOfLatestToast());
		assertEquals(0, grid.getAdapter().getCount());
	}
}
