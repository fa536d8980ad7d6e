/*
 * Robolectric tests of ItemView, a movable, resizable and flippable image item, driven through its
 * onTouch and flip methods and read back by drawing it into a 300x300 bitmap. getX and getY give
 * the item's centre, so pixel positions are computed from the centre and the item's width and
 * height. Touching the item moves it, touching the top-right handle resizes it until
 * inactiveSizing is called, and the flips rotate or mirror what is drawn. Each test gets a fresh
 * item from setUp.
 */
package bizo.old.face;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ItemViewTest {
	private ItemView item;

	@Before
	public void setUp() {
		// 80x40, green top-left quarter; centre at (80,40), handle at (120,20)
		Bitmap image = Bitmap.createBitmap(80, 40, Bitmap.Config.ARGB_8888);
		image.eraseColor(Color.BLUE);
		for (int x = 0; x < 40; x++)
			for (int y = 0; y < 20; y++)
				image.setPixel(x, y, Color.GREEN);
		item = new ItemView(RuntimeEnvironment.getApplication(), image);
	}

	/**
	 * Uses the current uptime for both the down time and the event time.
	 */
	private static MotionEvent event(int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		return MotionEvent.obtain(now, now, action, x, y, 0);
	}

	/**
	 * Draws the item into a new transparent bitmap on every call, so pixels never carry over
	 * between calls.
	 */
	private int pixel(int x, int y) {
		Bitmap screen = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
		item.draw(new Canvas(screen));
		return screen.getPixel(x, y);
	}

	/** Pixel of the drawn item at quarter offsets (-1 or 1) from its centre. */
	private int quarter(int sx, int sy) {
		// For example, quarter(-1,-1) on the unturned 80x40 item centred at (80,40) reads (60,30).
		// That is image pixel (20,10), inside the green quarter.
		return pixel((int) item.getX() + sx * item.getItemWidth() / 4, (int) item.getY() + sy * item.getItemHeight() / 4);
	}

	@Test
	public void dragOnItemMovesIt() {
		// A down at the centre and a move by (15,10) shift the centre by the same amount, to
		// (95,50).
		item.onTouch(event(MotionEvent.ACTION_DOWN, 80, 40));
		item.onTouch(event(MotionEvent.ACTION_MOVE, 95, 50));
		assertEquals(95, item.getX(), 0.01);
		assertEquals(50, item.getY(), 0.01);
		item.onTouch(event(MotionEvent.ACTION_MOVE, 250, 250)); // off the item: not a drag
		assertEquals(95, item.getX(), 0.01);
	}

	@Test
	public void handleResizesUntilInactiveSizing() {
		// A down on the handle starts a resize instead of a drag.
		item.onTouch(event(MotionEvent.ACTION_DOWN, 120, 20));
		item.onTouch(event(MotionEvent.ACTION_MOVE, 130, 10)); // right of and above the corner
		// The move to the right of and above the corner grows the width from 80 to 82.
		assertEquals(82, item.getItemWidth());
		// Two moves far below and to the right shrink the item instead.
		item.onTouch(event(MotionEvent.ACTION_MOVE, 250, 250));
		item.onTouch(event(MotionEvent.ACTION_MOVE, 250, 250));
		assertEquals(78, item.getItemWidth());
		// Forty more shrinking moves bring the scale below 0.1 while keeping it above 0.05.
		for (int i = 0; i < 40; i++)
			item.onTouch(event(MotionEvent.ACTION_MOVE, 250, 250));
		assertTrue(item.getScale() > 0.05 && item.getScale() < 0.1);
		// After inactiveSizing, further moves no longer change the size.
		item.inactiveSizing();
		int width = item.getItemWidth();
		item.onTouch(event(MotionEvent.ACTION_MOVE, 250, 250));
		assertEquals(width, item.getItemWidth());
	}

	@Test
	public void flipsTurnAndMirrorTheItem() {
		item.inactive();
		assertEquals(Color.GREEN, quarter(-1, -1));
		item.flipItemHor();
		assertEquals(Color.GREEN, quarter(1, -1));
		assertEquals(Color.BLUE, quarter(-1, -1));
		item.flipItemVer();
		assertEquals(Color.GREEN, quarter(1, 1));
		item.flipItem(); // a quarter turn clockwise: bottom-right goes to bottom-left
		// The turn swaps the sides, from 80x40 to 40x80.
		assertEquals(40, item.getItemWidth());
		assertEquals(80, item.getItemHeight());
		assertEquals(Color.GREEN, quarter(-1, 1));
		assertEquals(Color.BLUE, quarter(1, 1));
		item.flipItemHor();
		item.scale(1f); // a resize keeps the turns and mirrorings
		assertEquals(40, item.getItemWidth());
		// The horizontal mirror after the turn puts green on the right; the resize kept it there.
		assertEquals(Color.GREEN, quarter(1, 1));
		assertEquals(Color.BLUE, quarter(-1, 1));
	}

	@Test
	public void touchOnItemMakesItActiveElseInactive() {
		// A touch far outside the item does not count as touching it.
		assertFalse(item.isItemTouched(event(MotionEvent.ACTION_DOWN, 250, 250)));
		// The point (122,18) lies just beyond the top-right corner at (120,20), where the handle
		// is drawn once the item is active.
		assertEquals(0, Color.alpha(pixel(122, 18))); // no handle
		// (70,45) lies within the item, so the touch activates it.
		assertTrue(item.isItemTouched(event(MotionEvent.ACTION_DOWN, 70, 45)));
		assertNotEquals(0, Color.alpha(pixel(122, 18)));
	}
}
