package bizo.old.face;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * A TextView whose text shrinks until it fits on one line. Inside a TextFitTextViewAggr the views
 * share the size the aggregate picks.
 */
public class TextFitTextView extends TextView {
	private float maxTextSize;
	private TextFitTextViewAggr aggr;

	public TextFitTextView(Context context) {
		super(context);
		maxTextSize = getTextSize();
	}

	public TextFitTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		maxTextSize = getTextSize();
	}

	void setAggr(TextFitTextViewAggr aggr) {
		this.aggr = aggr;
	}

	/**
	 * The largest size up to maxSize, in pixels, at which the text fits the view's inner width and
	 * height. Before the first layout the view has no size and maxSize is returned.
	 */
	public float getFittingTextSize(float maxSize) {
		int width = getWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight();
		int height = getHeight() - getCompoundPaddingTop() - getCompoundPaddingBottom();
		if (width <= 0 || height <= 0)
			return maxSize;
		Paint paint = new Paint(getPaint());
		String text = getText().toString();
		float size = maxSize;
		paint.setTextSize(size);
		while (size > 1 && (paint.measureText(text) > width || paint.getFontSpacing() > height)) {
			size--;
			paint.setTextSize(size);
		}
		return size;
	}

	void fitText() {
		if (aggr != null)
			aggr.fitViews();
		else
			setTextSize(TypedValue.COMPLEX_UNIT_PX, getFittingTextSize(maxTextSize));
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fitText();
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
		// The first call comes from the super constructor, before maxTextSize is set.
		if (maxTextSize > 0)
			fitText();
	}
}
