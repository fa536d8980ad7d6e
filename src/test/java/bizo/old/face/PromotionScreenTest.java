/*
 * Checks the zmasowany promotion screen and MenuActivity's ShowAd dialog against a local HTTP
 * server that serves a magenta PNG at /ad.png and the current promotion text at
 * /playMarket/zmasowany.txt. Tests set text before a visit, and may swap hold for a latch with a
 * count of 1 to keep the server's replies pending until they count it down. start optionally
 * clears the screen's preferences so a visit counts as the first one, and loaded then polls the
 * main looper until an image is shown or the screen finishes. promo builds the '|'-separated
 * key#value text the server returns.
 */
package bizo.old.face;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PromotionScreenTest {
	private static final String IMAGE = "http://promo-server.example/ad.png";
	private HttpServer server;
	/**
	 * Volatile because the server's handler thread reads it while the test thread sets it.
	 */
	private volatile String text;
	/**
	 * With a count of 0 the handler's await returns at once, so replies are delayed only where a
	 * test installs a latch with a count of 1.
	 */
	private volatile CountDownLatch hold = new CountDownLatch(0);

	@Before
	public void serve() throws Exception {
		Bitmap b = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.MAGENTA);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		b.compress(Bitmap.CompressFormat.PNG, 100, png);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		server.createContext("/", ex -> {
			String path = ex.getRequestURI().getPath();
			try {
				// The wait is capped at 5 seconds, and an interruption is ignored, so a reply is
				// sent either way.
				hold.await(5, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
			}
			// Any other path gets a null body, answered as 404 with no content (length -1).
			byte[] body = path.equals("/ad.png") ? png.toByteArray()
					: path.equals("/playMarket/zmasowany.txt") ? text.getBytes("UTF-8") : null;
			// a type the JVM's URL.getContent hands back as a stream, as Android's does for any type
			ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
			ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			if (body != null) ex.getResponseBody().write(body);
			ex.close();
		});
		server.start();
	}

	@After
	public void stop() {
		server.stop(0);
	}

	private static String promo(String czy, String image, String pakiet) {
		return "czy#" + czy + "|obrazek#" + image + "|link#http://shop.example/app|pakiet#" + pakiet;
	}

	/** A visit to the screen; fresh forgets an earlier visit. */
	private zmasowany start(String served, boolean fresh) {
		text = served;
		if (fresh)
			RuntimeEnvironment.getApplication().getSharedPreferences("zmasowanySett", 0).edit().clear().commit();
		return Robolectric.buildActivity(zmasowany.class).setup().get();
	}

	private zmasowany visit(String served, boolean fresh) throws InterruptedException {
		return loaded(start(served, fresh));
	}

	/** The screen, once it shows the promotion's image or closes. */
	private static zmasowany loaded(zmasowany screen) throws InterruptedException {
		ImageView pic = screen.findViewById(R.id.picview);
		// Up to 500 rounds of 10 ms, about 5 seconds, each running what background loading posted
		// back to the main thread.
		for (int i = 0; i < 500 && pic.getDrawable() == null && !screen.isFinishing(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		return screen;
	}

	private static void assertServedImage(ImageView view) {
		Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
		// A width of 40 and a magenta pixel at (20, 15), the centre of the 40 by 30 image, show
		// the served PNG, not scaled.
		assertEquals(40, shown.getWidth());
		assertEquals(Color.MAGENTA, shown.getPixel(20, 15));
	}

	private static void assertOpensLink(android.app.Activity from) {
		Intent link = shadowOf(from).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		assertEquals("http://shop.example/app", link.getDataString());
	}

	@Test
	public void screenShowsServedImageAndOpensLink() throws Exception {
		// Holding the reply keeps the screen up with no promotion yet, so the check below sees an
		// empty image view.
		hold = new CountDownLatch(1);
		zmasowany screen = start(promo("1", IMAGE, "other.app"), true);
		ImageView pic = screen.findViewById(R.id.picview);
		assertNull(pic.getDrawable()); // the promotion is read while the screen is up
		hold.countDown();
		assertFalse(loaded(screen).isFinishing());
		assertServedImage(pic);
		pic.performClick();
		assertOpensLink(screen);
		// button1 closes the screen.
		screen.findViewById(R.id.button1).performClick();
		assertTrue(screen.isFinishing());
	}

	@Test
	public void screenClosesWhenNotToBeShown() throws Exception {
		// Each case finishes the screen: czy set to "0", pakiet equal to bizo.eye.colorBooth, and
		// an image path the server answers with 404.
		assertTrue(visit(promo("0", IMAGE, "other.app"), true).isFinishing());
		assertTrue(visit(promo("1", IMAGE, "bizo.eye.colorBooth"), true).isFinishing());
		assertTrue(visit(promo("1", "http://promo-server.example/missing.png", "other.app"), true).isFinishing());
		// a second visit, however good the promotion
		assertFalse(visit(promo("1", IMAGE, "other.app"), true).isFinishing());
		// fresh is false here, so the preferences written by the previous visit remain and this
		// visit closes even with a valid promotion.
		assertTrue(visit(promo("1", IMAGE, "other.app"), false).isFinishing());
	}

	@Test
	public void menuShowsAdDialogOnce() {
		MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
		// Points the menu's source at the local server, which listens on port 80.
		menu.textSource = "http://localhost/playMarket/zmasowany.txt";
		text = promo("1", IMAGE, "other.app");
		assertTrue(menu.ShowAd());
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		ImageView pic = dialog.findViewById(R.id.picview);
		assertServedImage(pic);
		// A click on the image closes the dialog and starts a view intent for the promotion's
		// link.
		pic.performClick();
		assertFalse(dialog.isShowing());
		assertOpensLink(menu);
		// A second call shows nothing: it returns false and the latest dialog is still the first
		// one.
		assertFalse(menu.ShowAd());
		assertSame(dialog, ShadowDialog.getLatestDialog());
	}

	@Test
	public void menuShowsNoAdOfflineOrForItself() {
		MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
		menu.textSource = "http://localhost/playMarket/zmasowany.txt";
		Dialog before = ShadowDialog.getLatestDialog();
		text = promo("1", IMAGE, "other.app");
		ConnectivityManager cm = (ConnectivityManager) menu.getSystemService(Context.CONNECTIVITY_SERVICE);
		android.net.NetworkInfo online = cm.getActiveNetworkInfo();
		// A null active network stands for being offline, and ShowAd returns false.
		shadowOf(cm).setActiveNetworkInfo(null);
		assertFalse(menu.ShowAd());
		shadowOf(cm).setActiveNetworkInfo(online);
		// pakiet names this app's own package, and again no ad is shown.
		text = promo("1", IMAGE, "bizo.old.face");
		assertFalse(menu.ShowAd());
		assertSame(before, ShadowDialog.getLatestDialog());
	}
}
