/*
 * Robolectric tests of the steps after a photo is chosen: marking both eyes on EyeSelectActivity,
 * pinch zoom there, painting the eyes on ResultActivity, saving the result, and picking colours on
 * EffectActivity. Every test first stores a plain photo filled with PHOTO in EyeColorApp. Screens
 * are started from the intent the previous screen launched, or from one built by eyes, so the
 * LEFT_EYE_POS, RIGHT_EYE_POS, PUPIL_COLOR and IRIS_COLOR extras are the contract between the
 * screens. The eye rectangles are fractions of the photo size.
 */
package bizo.old.face;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import afzkl.development.mColorPicker.views.ColorPanelView;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/**
 * The fixed 360x640 dp screen gives the select views known sizes, which the drag distances and the
 * photo width checked below depend on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class EyesAndResultTest {
	/**
	 * Every test photo is filled with this colour, so any pixel that still equals it was left
	 * unpainted.
	 */
	private static final int PHOTO = Color.rgb(200, 120, 80);
	/**
	 * Fractions of the photo width and height. On the 200x100 photo, LEFT spans x 20..60 and y
	 * 20..60, and RIGHT spans x 120..160 on the same rows.
	 */
	private static final RectF LEFT = new RectF(0.1f, 0.2f, 0.3f, 0.6f), RIGHT = new RectF(0.6f, 0.2f, 0.8f, 0.6f);

	/**
	 * Stores the bitmap as the app's photo and returns it, so a test can later check that the
	 * source was left unchanged.
	 */
	private static Bitmap photo(int w, int h) {
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		b.eraseColor(PHOTO);
		((EyeColorApp) RuntimeEnvironment.getApplication()).setImageBitmap(b);
		return b;
	}

	/**
	 * Checks that the intent targets the expected class before building the activity from it.
	 */
	private static <T extends Activity> T start(Class<T> c, Intent i) {
		assertEquals(c.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(c, i).setup().get();
	}

	/**
	 * Returns the intent of the activity that the click started, or null if it started none.
	 */
	private static Intent next(Activity a, int button) {
		a.findViewById(button).performClick();
		return shadowOf(a).getNextStartedActivity();
	}

	/**
	 * Without colours the intent carries only the eye rectangles. With colours, the first is the
	 * pupil and the second the iris, unboxed into int extras.
	 */
	private static Intent eyes(Object... colours) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), ResultActivity.class)
				.putExtra(EyeSelectActivity.LEFT_EYE_POS, LEFT).putExtra(EyeSelectActivity.RIGHT_EYE_POS, RIGHT);
		if (colours.length > 0)
			i.putExtra(EffectActivity.PUPIL_COLOR, (Integer) colours[0]).putExtra(EffectActivity.IRIS_COLOR, (Integer) colours[1]);
		return i;
	}

	private static void touch(View v, int action, float x, float y) {
		// Event and down times of 0 are enough here, since the events go straight through the
		// view's normal dispatch.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	/**
	 * A full down, one move and up sequence, ending where the move left the finger.
	 */
	private static void drag(View v, float x, float y, float dx, float dy) {
		touch(v, MotionEvent.ACTION_DOWN, x, y);
		touch(v, MotionEvent.ACTION_MOVE, x + dx, y + dy);
		touch(v, MotionEvent.ACTION_UP, x + dx, y + dy);
	}

	/**
	 * Renders the laid-out view into a bitmap of its own size, so it needs a view with nonzero
	 * width and height.
	 */
	private static Bitmap drawn(View v) {
		Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		return b;
	}

	@Test
	public void marksBothEyesOnThePhotoAndOpensResult() {
		photo(300, 60);
		Activity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
		EyeSelectActivity select = start(EyeSelectActivity.class, next(help, R.id.help_next));
		View pointer = select.findViewById(R.id.select_pointer);
		TextView text = select.findViewById(R.id.select_text);
		String first = select.getString(R.string.select_f_eye), second = select.getString(R.string.select_s_eye);
		// the marker starts at a quarter of the view; grab it there
		float gx = pointer.getWidth() / 4f + 10, gy = pointer.getHeight() / 4f + 10;
		// A zero height would make the grab point and the quarter-height drags meaningless.
		assertTrue(pointer.getHeight() > 0);
		assertEquals(first, text.getText().toString());

		// dragged to the top of the view, wholly above the wide photo: refused
		drag(pointer, gx, gy, 0, -pointer.getHeight() / 4f);
		// The refusal starts no activity and leaves the prompt on the first eye.
		assertNull(next(select, R.id.select_next));
		assertEquals("Please select an area inside the picture", ShadowToast.getTextOfLatestToast());
		assertEquals(first, text.getText().toString());
		// Drags back down by the same quarter height to the start, where the marker lies on the
		// photo.
		drag(pointer, gx, gy - pointer.getHeight() / 4f, 0, pointer.getHeight() / 4f);

		// left eye stored, then Back undoes it and a Next stores a left eye again
		assertNull(next(select, R.id.select_next));
		assertEquals(second, text.getText().toString());
		// Back while picking the second eye steps back to the first eye rather than closing the
		// screen.
		select.onBackPressed();
		assertFalse(select.isFinishing());
		assertEquals(first, text.getText().toString());
		assertNull(next(select, R.id.select_next));
		assertEquals(second, text.getText().toString());

		// the marker is back at its start; move it right for the right eye
		drag(pointer, gx, gy, 100, 0);
		// With both eyes stored, Next starts ResultActivity, carrying both rectangles.
		Intent result = next(select, R.id.select_next);
		assertEquals(ResultActivity.class.getName(), result.getComponent().getClassName());
		RectF l = result.getParcelableExtra(EyeSelectActivity.LEFT_EYE_POS);
		RectF r = result.getParcelableExtra(EyeSelectActivity.RIGHT_EYE_POS);
		for (RectF e : new RectF[] { l, r }) {
			// Each rectangle must be non-empty and lie within the 0..1 fractions of the photo.
			assertTrue(e.toString(), 0 <= e.left && e.left < e.right && e.right <= 1);
			assertTrue(e.toString(), 0 <= e.top && e.top < e.bottom && e.bottom <= 1);
		}
		// 100 px of the 360 px wide photo
		assertEquals(100 / 360f, r.left - l.left, 0.01f);
		// A purely horizontal drag leaves the top of the right eye at the same height as the left.
		assertEquals(l.top, r.top, 1e-6f);
	}

	/** Fingers on a line at the given x positions. */
	private static MotionEvent fingers(int action, float... xs) {
		// Each pointer id equals its index, and every finger is at y 100.
		MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[xs.length];
		MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[xs.length];
		for (int i = 0; i < xs.length; i++) {
			ids[i] = new MotionEvent.PointerProperties();
			ids[i].id = i;
			at[i] = new MotionEvent.PointerCoords();
			at[i].x = xs[i];
			at[i].y = 100;
		}
		// A pressure and size of 1, no meta state or buttons, and x and y precision of 1.
		return MotionEvent.obtain(0, 0, action, xs.length, ids, at, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void pinchZoomsThePhotoAfterTheScreenIsRecreated() {
		photo(300, 60);
		// The activity is recreated first, so the zoom handling must be set up again after
		// recreation.
		EyeSelectActivity select = Robolectric.buildActivity(EyeSelectActivity.class).setup().recreate().get();
		ImageView image = select.findViewById(R.id.select_image);
		float[] before = new float[9], after = new float[9];
		image.getImageMatrix().getValues(before);
		// Index 0 of the matrix values is the x scale.
		assertTrue(before[0] > 0);
		image.onTouchEvent(fingers(MotionEvent.ACTION_DOWN, 100));
		// The pointer index 1 is shifted into the action, adding a second finger 100 px to the
		// right of the first.
		image.onTouchEvent(fingers(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 100, 200));
		image.onTouchEvent(fingers(MotionEvent.ACTION_MOVE, 50, 250)); // twice as far apart
		image.getImageMatrix().getValues(after);
		// Moving the fingers from 100 px apart to 200 px apart doubles the x scale.
		assertEquals(2 * before[0], after[0], 1e-3f);
	}

	@Test
	public void resultPaintsOnlyTheEyesInTheGivenColoursAndSaves() throws Exception {
		// Half-transparent colours, so the painted pixels blend with the photo.
		int p1 = Color.argb(128, 255, 0, 0), p2 = Color.argb(128, 0, 255, 0);
		int i1 = Color.argb(128, 0, 0, 255), i2 = Color.argb(128, 255, 255, 0);
		// Compared with the first run, the second changes only the pupil and the third changes
		// only the iris.
		int[][] runs = { { p1, i1 }, { p2, i1 }, { p1, i2 } };
		int[][] centres = new int[3][];
		Bitmap photo = photo(200, 100);
		ResultActivity a = null;
		for (int n = 0; n < 3; n++) {
			// A fresh ResultActivity for each run. The last one is kept to test saving.
			a = start(ResultActivity.class, eyes(runs[n][0], runs[n][1]));
			Bitmap b = ((BitmapDrawable) ((ImageView) a.findViewById(R.id.result_image)).getDrawable()).getBitmap();
			assertEquals(200, b.getWidth());
			assertEquals(100, b.getHeight());
			for (int x = 0; x < 200; x++)
				for (int y = 0; y < 100; y++) {
					// The rows and columns at 19, 20, 59 and 60 may be touched by the edge of the
					// painted shape, so they are skipped. Using x % 100 maps both eyes, at 20..60
					// and 120..160, onto one range.
					boolean edge = y == 19 || y == 20 || y == 60 || y == 59 || x % 100 == 19 || x % 100 == 20
							|| x % 100 == 59 || x % 100 == 60;
					boolean inside = y > 20 && y < 59 && x % 100 > 20 && x % 100 < 59;
					// Any pixel that is neither on an edge nor inside an eye must keep the photo
					// colour.
					if (!edge && !inside)
						assertEquals("outside " + x + "," + y, PHOTO, b.getPixel(x, y));
				}
			// The pixels (40,40) and (140,40) are the middles of the left and right eye, and both
			// eyes must be painted alike.
			centres[n] = new int[] { b.getPixel(40, 40), b.getPixel(140, 40) };
			assertNotEquals(PHOTO, centres[n][0]);
			assertNotEquals(PHOTO, centres[n][1]);
			assertEquals(centres[n][0], centres[n][1]);
		}
		// The app's photo keeps its colour, so the painting went into another bitmap.
		assertEquals(PHOTO, photo.getPixel(40, 40));
		assertNotEquals("pupil colour followed", centres[0][0], centres[1][0]);
		assertNotEquals("iris colour followed", centres[0][0], centres[2][0]);

		// a folder that cannot be made: the toast says so; then the save succeeds
		File dir = new File(Environment.getExternalStorageDirectory(), "OldFace");
		// A plain file with the folder's name prevents the folder from being created.
		assertTrue(dir.createNewFile());
		next(a, R.id.result_save);
		assertEquals(a.getString(R.string.result_save_failed), ShadowToast.getTextOfLatestToast());
		// Removing the file lets the second save create the folder.
		assertTrue(dir.delete());
		next(a, R.id.result_save);
		File[] files = dir.listFiles();
		// Exactly one file is written, a JPEG the size of the photo, and its path appears in the
		// toast.
		assertEquals(1, files.length);
		assertEquals(a.getString(R.string.result_saved, files[0].getAbsolutePath()), ShadowToast.getTextOfLatestToast());
		assertTrue(files[0].getName().endsWith(".jpg"));
		Bitmap saved = BitmapFactory.decodeStream(new java.io.FileInputStream(files[0]));
		assertEquals(200, saved.getWidth());
		assertEquals(100, saved.getHeight());
	}

	@Test
	public void pickerRecoloursTheActivePanelAndOkHandsBothColoursOn() {
		photo(200, 100);
		// Built without colours, so EffectActivity starts from ResultActivity's own defaults.
		ResultActivity result = start(ResultActivity.class, eyes());
		EffectActivity effect = start(EffectActivity.class, next(result, R.id.result_colors));
		// The left panel holds the iris colour and the right panel holds the pupil colour.
		ColorPanelView iris = effect.findViewById(R.id.color_leftColor), pupil = effect.findViewById(R.id.color_rightColor);
		View picker = effect.findViewById(R.id.color_picker_view);
		View[] previews = { effect.findViewById(R.id.color_leftEye), effect.findViewById(R.id.color_rightEye) };
		// The previews are rendered before any change, to compare against later.
		Bitmap[] before = { drawn(previews[0]), drawn(previews[1]) };
		// The pupil panel is the active one when the screen opens.
		assertTrue(pupil.isClicked());
		assertFalse(iris.isClicked());
		int pupil0 = pupil.getColor(), iris0 = iris.getColor();

		// a touch on the saturation/value square recolours the pupil only, and both previews
		touch(picker, MotionEvent.ACTION_DOWN, picker.getWidth() - 60, 20);
		int pupil1 = pupil.getColor();
		assertNotEquals(pupil0, pupil1);
		assertEquals(iris0, iris.getColor());
		for (int n = 0; n < 2; n++)
			assertFalse(drawn(previews[n]).sameAs(before[n]));

		// the iris panel, once clicked, is the one the hue bar changes
		iris.performClick();
		assertTrue(iris.isClicked());
		assertFalse(pupil.isClicked());
		// A point near the right edge at half height. It changes only the iris now, while the
		// pupil keeps the colour from the first touch.
		touch(picker, MotionEvent.ACTION_DOWN, picker.getWidth() - 24, picker.getHeight() / 2f);
		int iris1 = iris.getColor();
		assertNotEquals(iris0, iris1);
		assertEquals(pupil1, pupil.getColor());

		Intent ok = next(effect, R.id.color_ok);
		assertEquals(ResultActivity.class.getName(), ok.getComponent().getClassName());
		// OK sends back the two picked colours and passes the eye rectangles through unchanged.
		assertEquals(pupil1, ok.getIntExtra(EffectActivity.PUPIL_COLOR, 0));
		assertEquals(iris1, ok.getIntExtra(EffectActivity.IRIS_COLOR, 0));
		assertEquals(LEFT, ok.getParcelableExtra(EyeSelectActivity.LEFT_EYE_POS));
		assertEquals(RIGHT, ok.getParcelableExtra(EyeSelectActivity.RIGHT_EYE_POS));
	}
}
