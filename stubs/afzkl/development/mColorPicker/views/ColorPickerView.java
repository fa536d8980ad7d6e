// Stand-in for the mColorPicker library's picker view (not served on a registry): hue bar, saturation/value square, optional alpha bar.
package afzkl.development.mColorPicker.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class ColorPickerView extends View {

	public interface OnColorChangedListener {
		void onColorChanged(int color);
	}

	private static final float BAR_WIDTH = 30f, SPACING = 10f, BORDER = 1f;
	private static final int AREA_NONE = 0, AREA_SV = 1, AREA_HUE = 2, AREA_ALPHA = 3;

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF svRect = new RectF(), hueRect = new RectF(), alphaRect = new RectF();
	private final float[] hsv = new float[3];
	private OnColorChangedListener listener;
	private boolean alphaVisible;
	private int color = Color.BLACK, trackerColor = 0xff1c1c1c, borderColor = 0xff6e6e6e, touchArea = AREA_NONE;

	public ColorPickerView(Context context) {
		this(context, null);
	}

	public ColorPickerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		Color.colorToHSV(color, hsv);
	}

	public void setOnColorChangedListener(OnColorChangedListener listener) {
		this.listener = listener;
	}

	public void setColor(int color) {
		setColor(color, false);
	}

	public void setColor(int color, boolean callback) {
		this.color = color;
		Color.colorToHSV(color, hsv);
		invalidate();
		if (callback && listener != null) listener.onColorChanged(color);
	}

	public int getColor() {
		return color;
	}

	public void setAlphaSliderVisible(boolean visible) {
		alphaVisible = visible;
		invalidate();
	}

	public void setSliderTrackerColor(int color) {
		trackerColor = color;
		invalidate();
	}

	public void setBorderColor(int color) {
		borderColor = color;
		invalidate();
	}

	public int getBorderColor() {
		return borderColor;
	}

	/** Lays out the square, the hue bar on the right and the alpha bar at the bottom from the view size. */
	private void computeRects() {
		float left = getPaddingLeft() + BORDER, top = getPaddingTop() + BORDER;
		float right = Math.max(left, getWidth() - getPaddingRight() - BORDER);
		float bottom = Math.max(top, getHeight() - getPaddingBottom() - BORDER);
		float svBottom = alphaVisible ? Math.max(top, bottom - BAR_WIDTH - SPACING) : bottom;
		svRect.set(left, top, Math.max(left, right - BAR_WIDTH - SPACING), svBottom);
		hueRect.set(Math.max(left, right - BAR_WIDTH), top, right, svBottom);
		alphaRect.set(left, alphaVisible ? Math.max(top, bottom - BAR_WIDTH) : bottom, right, bottom);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		computeRects();
		int opaque = Color.HSVToColor(hsv);
		int pureHue = Color.HSVToColor(new float[] { hsv[0], 1f, 1f });
		Shader val = new LinearGradient(0, svRect.top, 0, svRect.bottom, Color.WHITE, Color.BLACK, Shader.TileMode.CLAMP);
		Shader sat = new LinearGradient(svRect.left, 0, svRect.right, 0, Color.WHITE, pureHue, Shader.TileMode.CLAMP);
		drawArea(canvas, svRect, new ComposeShader(val, sat, PorterDuff.Mode.MULTIPLY));
		int[] hues = new int[7];
		for (int i = 0; i < hues.length; i++) hues[i] = Color.HSVToColor(new float[] { i * 60f % 360f, 1f, 1f });
		drawArea(canvas, hueRect, new LinearGradient(0, hueRect.top, 0, hueRect.bottom, hues, null, Shader.TileMode.CLAMP));
		// The alpha bar here is a bare gradient, from transparent at the left to opaque at the
		// right. The library draws its alpha bar over a checkerboard, and this stub does not.
		if (alphaVisible)
			drawArea(canvas, alphaRect, new LinearGradient(alphaRect.left, 0, alphaRect.right, 0, opaque & 0x00ffffff, opaque, Shader.TileMode.CLAMP));
		paint.setStrokeWidth(2f);
		paint.setColor(trackerColor);
		canvas.drawCircle(svRect.left + hsv[1] * svRect.width(), svRect.top + (1f - hsv[2]) * svRect.height(), 6f, paint);
		float hy = hueRect.top + hsv[0] / 360f * hueRect.height();
		canvas.drawRect(hueRect.left - 2f, hy - 2f, hueRect.right + 2f, hy + 2f, paint);
		if (alphaVisible) {
			float ax = alphaRect.left + Color.alpha(color) / 255f * alphaRect.width();
			canvas.drawRect(ax - 2f, alphaRect.top - 2f, ax + 2f, alphaRect.bottom + 2f, paint);
		}
	}

	private void drawArea(Canvas canvas, RectF r, Shader shader) {
		paint.setStyle(Paint.Style.FILL);
		paint.setShader(shader);
		canvas.drawRect(r, paint);
		paint.setShader(null);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(BORDER);
		paint.setColor(borderColor);
		canvas.drawRect(r.left - BORDER / 2, r.top - BORDER / 2, r.right + BORDER / 2, r.bottom + BORDER / 2, paint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getActionMasked();
		if (action != MotionEvent.ACTION_DOWN && action != MotionEvent.ACTION_MOVE) {
			touchArea = AREA_NONE;
			return super.onTouchEvent(event);
		}
		computeRects();
		float x = event.getX(), y = event.getY();
		if (action == MotionEvent.ACTION_DOWN) {
			if (hueRect.contains(x, y)) touchArea = AREA_HUE;
			else if (svRect.contains(x, y)) touchArea = AREA_SV;
			else if (alphaVisible && alphaRect.contains(x, y)) touchArea = AREA_ALPHA;
			else touchArea = AREA_NONE;
		}
		int alpha = Color.alpha(color);
		switch (touchArea) {
		case AREA_HUE:
			hsv[0] = Math.min(359.99f, 360f * fraction(y, hueRect.top, hueRect.height()));
			break;
		case AREA_SV:
			hsv[1] = fraction(x, svRect.left, svRect.width());
			hsv[2] = 1f - fraction(y, svRect.top, svRect.height());
			break;
		case AREA_ALPHA:
			alpha = Math.round(255f * fraction(x, alphaRect.left, alphaRect.width()));
			break;
		default:
			return super.onTouchEvent(event);
		}
		if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
		color = Color.HSVToColor(alpha, hsv);
		invalidate();
		if (listener != null) listener.onColorChanged(color);
		return true;
	}

	private static float fraction(float pos, float start, float length) {
		return length <= 0f ? 0f : Math.max(0f, Math.min(1f, (pos - start) / length));
	}
}
