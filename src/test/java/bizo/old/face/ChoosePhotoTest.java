/*
 * Robolectric tests of how the app gets its source photo: from the gallery picker, from the
 * camera, from an http Uri downloaded into Downloads, and on the failure paths. Each test opens
 * GalleryActivity or PhotoActivity, either through the menu or by building it directly. It reads
 * the picker or camera intent the screen started for a result, feeds a result back with
 * receiveResult, and then waits in load until the progress dialog closes. Only then does it check
 * the bitmap and Uri held by EyeColorApp, the next button and the content view. Some tests use a
 * local HttpServer or files written to the cache or external storage.
 */
package bizo.old.face;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

@RunWith(RobolectricTestRunner.class)
public class ChoosePhotoTest {
	/**
	 * This is the toast text that each load failure below is expected to show.
	 */
	private static final String ERROR = "Error while loading image";

	private static EyeColorApp app() {
		return (EyeColorApp) RuntimeEnvironment.getApplication();
	}

	/** Menu button, storage permission granted, opens the source screen, which asks for a photo at once. */
	private static <T extends Activity> T open(int button, Class<T> cls) {
		// Storage is granted first; without it, the menu button asks for the permission instead of
		// starting the screen, as MenuActivityTest shows.
		shadowOf(app()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
		menu.findViewById(button).performClick();
		// Runs the work posted by the click, so the start of the next activity is recorded before
		// it is read.
		ShadowLooper.idleMainLooper();
		Intent intent = shadowOf(menu).getNextStartedActivity();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/**
	 * The screen starts the picker or camera as soon as it is set up. Each call takes the next
	 * recorded request, so a fresh one is needed after every choose click.
	 */
	private static Intent request(Activity a) {
		return shadowOf(a).getNextStartedActivityForResult().intent;
	}

	/** The progress dialog shows the task's text while loading and is gone once the result is in. */
	private static void load(Uri uri) throws InterruptedException {
		// The latest dialog is the loading one that the result opened, so this must run right
		// after receiveResult while the dialog still shows.
		ProgressDialog d = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		assertEquals("Loading image " + uri, shadowOf(d).getMessage().toString());
		// Polls up to 500 times with 10 ms sleeps, about 5 s, idling the main looper so the
		// background load can post its result. The assert below fails if the dialog is still up.
		for (int i = 0; i < 500 && d.isShowing(); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(10);
		}
		assertFalse(d.isShowing());
	}

	/**
	 * A blank ARGB bitmap of the given size, encoded as lossless PNG bytes.
	 */
	private static byte[] png(int w, int h) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	/**
	 * Writes the bytes into the app cache directory and returns a file Uri that the screen reads
	 * as if it had been picked.
	 */
	private static Uri file(String name, byte[] bytes) throws Exception {
		File f = new File(app().getCacheDir(), name);
		FileOutputStream out = new FileOutputStream(f);
		out.write(bytes);
		out.close();
		return Uri.fromFile(f);
	}

	@Test
	public void galleryPhotoLoadsUprightThenHelpThenEyeSelect() throws Exception {
		GalleryActivity g = open(R.id.main_gallery, GalleryActivity.class);
		Intent pick = request(g);
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		assertEquals("image/*", pick.getType());
		View content = g.findViewById(android.R.id.content);
		// The screen keeps its content invisible until a photo has loaded.
		assertEquals(View.INVISIBLE, content.getVisibility());

		// Landscape: red left half, blue right half.
		Bitmap land = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(land);
		c.drawColor(Color.BLUE);
		// Clipping to the left 30 of the 60 columns makes the second fill paint red only there.
		c.clipRect(0, 0, 30, 40);
		c.drawColor(Color.RED);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		land.compress(Bitmap.CompressFormat.PNG, 100, bytes);
		Uri uri = file("land.png", bytes.toByteArray());
		shadowOf(g).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
		load(uri);

		Bitmap b = app().getImageBitmap();
		assertEquals(uri, app().getImageUri());
		// The 60x40 landscape comes back as 40x60. Red at (20,5) and blue at (20,55) mean the left
		// half became the top, which is a quarter turn clockwise.
		assertEquals(40, b.getWidth());
		assertEquals(60, b.getHeight());
		assertEquals(Color.RED, b.getPixel(20, 5));
		assertEquals(Color.BLUE, b.getPixel(20, 55));
		// The ImageView shows the same bitmap object that the app stores, not a copy.
		assertSame(b, ((BitmapDrawable) g.image.getDrawable()).getBitmap());
		assertTrue(g.next.isEnabled());
		assertEquals(View.VISIBLE, content.getVisibility());

		// Choose again, then cancel: the earlier photo stays.
		g.choose.performClick();
		pick = request(g);
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		shadowOf(g).receiveResult(pick, Activity.RESULT_CANCELED, null);
		// A cancel while a photo is already loaded keeps the screen open; a cancel with none
		// closes it, as the last test shows.
		assertFalse(g.isFinishing());
		assertSame(b, app().getImageBitmap());

		// Next leads to HelpActivity, whose own next button then leads to EyeSelectActivity.
		g.next.performClick();
		Intent help = shadowOf(g).getNextStartedActivity();
		assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());
		HelpActivity h = Robolectric.buildActivity(HelpActivity.class, help).setup().get();
		h.findViewById(R.id.help_next).performClick();
		assertEquals(EyeSelectActivity.class.getName(),
				shadowOf(h).getNextStartedActivity().getComponent().getClassName());

		// Back clears the app's image Uri and bitmap as well as finishing the screen.
		g.onBackPressed();
		assertNull(app().getImageUri());
		assertNull(app().getImageBitmap());
		assertTrue(g.isFinishing());
	}

	@Test
	public void cameraPhotoIsTakenFromItsOutputUri() throws Exception {
		// Without the camera feature, the menu shows a toast instead of opening PhotoActivity.
		shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
		PhotoActivity p = open(R.id.main_photo, PhotoActivity.class);
		Intent cam = request(p);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, cam.getAction());
		Uri out = cam.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The output Uri uses the app's file provider authority, so the test writes the photo
		// through the content resolver, as a camera app would.
		assertEquals("bizo.old.face.fileprovider", out.getAuthority());

		// The camera app writes the photo through the Uri it was given.
		OutputStream os = p.getContentResolver().openOutputStream(out);
		Bitmap.createBitmap(30, 50, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, os);
		os.close();
		// The camera result carries no data, so the screen must load from the Uri it handed out.
		// That is the Uri the loading message names.
		shadowOf(p).receiveResult(cam, Activity.RESULT_OK, null);
		load(out);

		// A 30x50 portrait JPEG keeps its size, with no turn.
		assertEquals(30, app().getImageBitmap().getWidth());
		assertEquals(50, app().getImageBitmap().getHeight());
		assertTrue(p.next.isEnabled());
	}

	@Test
	public void httpImageIsDownloadedIntoDownloadsThenLoaded() throws Exception {
		final byte[] png = png(20, 30);
		// Port 0 lets the system pick a free port, which is read back when the base URL is built.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Only /face.png is served. A request for any other path gets the server's default 404,
		// which the second half of the test relies on.
		server.createContext("/face.png", ex -> {
			ex.sendResponseHeaders(200, png.length);
			ex.getResponseBody().write(png);
			ex.close();
		});
		server.start();
		try {
			String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
			// The screen is built directly, not through the menu; its setup still starts the
			// picker, which request reads.
			GalleryActivity g = Robolectric.buildActivity(GalleryActivity.class).setup().get();
			Uri uri = Uri.parse(base + "face.png");
			shadowOf(g).receiveResult(request(g), Activity.RESULT_OK, new Intent().setData(uri));
			load(uri);
			// The 20x30 portrait keeps its height of 30 once decoded from the downloaded copy.
			assertEquals(30, app().getImageBitmap().getHeight());
			File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
			// The download is saved under the Uri's last path segment in the public Downloads
			// directory, with every served byte.
			assertEquals(png.length, new File(dir, "face.png").length());

			// A failed download (404) leaves no file and counts as an error.
			g.choose.performClick();
			uri = Uri.parse(base + "gone.png");
			shadowOf(g).receiveResult(request(g), Activity.RESULT_OK, new Intent().setData(uri));
			load(uri);
			assertEquals(ERROR, ShadowToast.getTextOfLatestToast());
			assertFalse(new File(dir, "gone.png").exists());
			// After a failed load, next stays disabled.
			assertFalse(g.next.isEnabled());
		} finally {
			// stop(0) stops the server at once, even if an assert above failed.
			server.stop(0);
		}
	}

	@Test
	public void cancelNoUriAndUnreadableUri() throws Exception {
		// Cancel with no earlier photo closes the screen quietly.
		GalleryActivity g = Robolectric.buildActivity(GalleryActivity.class).setup().get();
		// A canceled result with no earlier photo finishes the screen and shows no toast.
		shadowOf(g).receiveResult(request(g), Activity.RESULT_CANCELED, null);
		assertTrue(g.isFinishing());
		assertEquals(0, ShadowToast.shownToastCount());

		// A result without a Uri: error, screen closes.
		g = Robolectric.buildActivity(GalleryActivity.class).setup().get();
		// An OK result whose Intent carries no data.
		shadowOf(g).receiveResult(request(g), Activity.RESULT_OK, new Intent());
		assertEquals(ERROR, ShadowToast.getTextOfLatestToast());
		assertTrue(g.isFinishing());

		// A Uri that is no image: error, back to the menu above which all is cleared.
		ShadowToast.reset();
		g = Robolectric.buildActivity(GalleryActivity.class).setup().get();
		// These bytes cannot be decoded as an image, so reading the file succeeds but decoding
		// fails after the dialog shows.
		Uri uri = file("junk.png", "not an image".getBytes());
		shadowOf(g).receiveResult(request(g), Activity.RESULT_OK, new Intent().setData(uri));
		load(uri);
		assertEquals(ERROR, ShadowToast.getTextOfLatestToast());
		Intent menu = shadowOf(g).getNextStartedActivity();
		assertEquals(MenuActivity.class.getName(), menu.getComponent().getClassName());
		// CLEAR_TOP brings the existing menu forward and removes the screens above it.
		assertTrue((menu.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		assertNull(app().getImageUri());
		assertNull(app().getImageBitmap());
		assertFalse(g.next.isEnabled());
	}
}
