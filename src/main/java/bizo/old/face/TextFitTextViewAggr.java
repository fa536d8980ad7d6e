package bizo.old.face;

import android.util.TypedValue;

import java.util.ArrayList;
import java.util.List;

/**
 * Gives the added views one text size: the largest up to maxSize, in pixels, at which every
 * view's text fits.
 */
public class TextFitTextViewAggr {
	private float maxSize;
	private List<TextFitTextView> views = new ArrayList<TextFitTextView>();

	public TextFitTextViewAggr(float maxSize) {
		this.maxSize = maxSize;
	}

	public void addView(TextFitTextView view) {
		views.add(view);
		view.setAggr(this);
		fitViews();
	}

	void fitViews() {
		float size = maxSize;
		for (TextFitTextView view : views)
			size = Math.min(size, view.getFittingTextSize(maxSize));
		for (TextFitTextView view : views)
			view.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
	}
}
