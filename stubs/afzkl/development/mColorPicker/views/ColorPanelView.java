// Stand-in for the mColorPicker library's colour panel (not served on a registry): shows a colour inside a border, active state, colour listener.
package afzkl.development.mColorPicker.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class ColorPanelView extends View {

	private static final float BORDER = 1f, ACTIVE_BORDER = 4f;
	private static final int ACTIVE_COLOR = 0xff33b5e5;

	private final Paint paint = new Paint();
	private ColorPickerView.OnColorChangedListener listener;
	private int color = Color.BLACK, borderColor = 0xff6e6e6e;
	private boolean active;

	public ColorPanelView(Context context) {
		this(context, null);
	}

	public ColorPanelView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnColorChangedListener(ColorPickerView.OnColorChangedListener listener) {
		this.listener = listener;
	}

	public void setColor(int color) {
		boolean changed = this.color != color;
		this.color = color;
		invalidate();
		if (changed && listener != null) listener.onColorChanged(color);
	}

	public int getColor() {
		return color;
	}

	public void setBorderColor(int color) {
		borderColor = color;
		invalidate();
	}

	public void activate() {
		active = true;
		invalidate();
	}

	public void unactive() {
		active = false;
		invalidate();
	}

	public boolean isClicked() {
		return active;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float border = active ? ACTIVE_BORDER : BORDER;
		float left = getPaddingLeft(), top = getPaddingTop();
		float right = getWidth() - getPaddingRight(), bottom = getHeight() - getPaddingBottom();
		// Fills the inner rectangle with the plain colour only; the library's panel paints a
		// checkerboard under the colour so that translucent colours show, which this stub leaves
		// out.
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(color);
		canvas.drawRect(left + border, top + border, right - border, bottom - border, paint);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(border);
		paint.setColor(active ? ACTIVE_COLOR : borderColor);
		canvas.drawRect(left + border / 2, top + border / 2, right - border / 2, bottom - border / 2, paint);
	}
}
