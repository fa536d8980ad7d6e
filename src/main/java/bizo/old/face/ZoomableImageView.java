/*
 * Shows a bitmap through an image matrix that the user can pan with one finger and pinch-zoom with
 * two. The matrix is built once, when both the bitmap and the view have non-zero size, and fits
 * and centres the picture. After that, onTouchEvent rebuilds it from a snapshot taken at each
 * gesture start, zoom clamps the scale, and correctDrag keeps part of the picture on screen. The
 * matrix and scale limits survive configuration changes through a Bundle.
 */
package bizo.old.face;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

public class ZoomableImageView extends ImageView {

	// state saving
	private static final String INSTANCE_STATE_SAVE = "ZoomableImageView_save";
	private static final String MATRIX_SAVE = "matrix_save";
	private static final String SCALES_SAVE = "scales_save";

	// moving point around matrices
	private Matrix savedMatrix = new Matrix();
	/**
	 * Maps view coordinates back into bitmap pixels; refreshed from matrix before each use.
	 */
	private Matrix inverseMatrix = new Matrix();

	// modes
	private enum Mode {NONE, DRAG, ZOOM};
	private Mode moveMode = Mode.NONE;

	protected Bitmap bitmap;
	/**
	 * Null until scaleAndCenter or onRestoreInstanceState creates it; once set, scaleAndCenter no
	 * longer refits the image.
	 */
	private Matrix matrix;

	private PointF zoomStart = new PointF();
	private PointF zoomMid = new PointF();
	/**
	 * Finger spacing when the pinch began; the current spacing divided by it gives the zoom
	 * factor.
	 */
	private float zoomOldDist = 1f;

	/**
	 * Reused matrix entries; index 0 is the x scale, which is the whole scale since only uniform
	 * scales and translations are applied.
	 */
	private float[] values = new float[9];
	private float[] borders = new float[4];

	protected float scale;
	private float minScale;
	private float maxScale;

	private int bitmapWidth;
	private int bitmapHeight;

	public ZoomableImageView(Context context) {
		super(context);
	}

	public ZoomableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ZoomableImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Maps the view's top-left and bottom-right pixels into bitmap pixels and divides by bitmap
	 * size, so the fitted image gives about 0 to 1 on its long axis, while zooming in gives a
	 * sub-range.
	 */
	public RectF getBitmapVisibleRelRect() {
		matrix.invert(inverseMatrix);

		float [] bitmapPoints = new float[4];

		bitmapPoints[0] = 0;
		bitmapPoints[1] = 0;
		bitmapPoints[2] = getWidth()  - 1;
		bitmapPoints[3] = getHeight() - 1;

		inverseMatrix.mapPoints(bitmapPoints);

		RectF relRect = new RectF(
				bitmapPoints[0] / bitmapWidth,
				bitmapPoints[1] / bitmapHeight,
				bitmapPoints[2] / bitmapWidth,
				bitmapPoints[3] / bitmapHeight
		);

		return relRect;
	}

	protected Matrix getInvertMatrix() {
		matrix.invert(inverseMatrix);
		return inverseMatrix;
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		if (state instanceof Bundle) {
			Bundle bundle = (Bundle) state;

			matrix = new Matrix();

			matrix.setValues(bundle.getFloatArray(MATRIX_SAVE));
			float[] scales = bundle.getFloatArray(SCALES_SAVE);
			minScale = scales[0];
			maxScale = scales[1];
			// Takes scale and the inverse from the restored matrix; since matrix is now non-null,
			// later layouts keep this view.
			updateScalingParams();
			setImageMatrix(matrix);

			super.onRestoreInstanceState(bundle.getParcelable(INSTANCE_STATE_SAVE));
		}
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		Bundle bundle = new Bundle();

		bundle.putParcelable(INSTANCE_STATE_SAVE, super.onSaveInstanceState());
		matrix.getValues(values);
		bundle.putFloatArray(MATRIX_SAVE, values);
		bundle.putFloatArray(SCALES_SAVE, new float[] {minScale, maxScale});

		return bundle;
	}

	private void updateScalingParams() {
		matrix.invert(inverseMatrix);
		matrix.getValues(values);
		scale = values[0];
	}

	private void scaleAndCenter() {
		int viewWidth  = getWidth();
		int viewHeight = getHeight();

		// setImageBitmap and onLayout both call this, so whichever supplies the last missing size
		// does the fit, and only once.
		if (bitmapWidth == 0 || bitmapHeight == 0 || viewWidth == 0 || viewHeight == 0 || matrix != null) return;

		// Fit inside the view, for example view 1080x1920 and bitmap 2160x1440 give min(0.5, 1.33)
		// = 0.5, with deltaX 0 and deltaY 960 - 360 = 600 below.
		scale  = Math.min((float) viewWidth / bitmapWidth, (float) viewHeight / bitmapHeight);
		minScale = scale;
		// Zoom-in ceiling is at least 5, or twice the fit when the fit itself is large; the fit is
		// the zoom-out floor.
		maxScale = Math.max(scale*2, 5f);

		matrix = new Matrix();

		matrix.postScale(scale, scale, 0, 0);

		float scaledBitmapWidth = bitmapWidth * scale;
		float scaledBitmapHeight = bitmapHeight * scale;
		float deltaX = (float) viewWidth/2f - scaledBitmapWidth/2f;
		float deltaY = (float) viewHeight/2f - scaledBitmapHeight/2f;
		matrix.postTranslate(deltaX, deltaY);

		updateScalingParams();
		setImageMatrix(matrix);
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);

		this.bitmap = bm;
		bitmapWidth  = bm.getWidth();
		bitmapHeight = bm.getHeight();

		scaleAndCenter();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		scaleAndCenter();
	}

	/**
	 * Clamps the factor so the result stays within minScale..maxScale, for example s 4, factor 2
	 * and maxScale 5 give validFactor 1.25.
	 */
	private void zoom(Matrix matrix, float scaleFactor, float pivotXScaled, float pivotYScaled) {
		matrix.getValues(values);

		float s = values[0];
		float new_scale = s * scaleFactor;

		float validFactor = scaleFactor;

		if (new_scale < minScale) {
			validFactor = minScale / s;
		} else if (new_scale > maxScale) {
			validFactor = maxScale / s;
		}

		matrix.postScale(validFactor, validFactor, pivotXScaled, pivotYScaled);
	}

	private float spacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}

	/** Calculate the mid point of the first two fingers */
	private void midPoint(PointF point, MotionEvent event) {
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		point.set(x / 2, y / 2);
	}

	/**
	 * Maps the bitmap corners into view space and shifts back so the left or top edge stays before
	 * 3/4 of the view and the right or bottom edge after 1/4; integer division makes a width of
	 * 1000 give limits 750 and 250.
	 */
	private void correctDrag(Matrix m) {
		borders[0] = 0;
		borders[1] = 0;
		borders[2] = bitmapWidth - 1;
		borders[3] = bitmapHeight - 1;

		m.mapPoints(borders);

		if (borders[0] > getWidth() * 3/4) {
			m.postTranslate(getWidth() * 3/4 - borders[0], 0);
		} else if (borders[2] < getWidth() / 4) {
			m.postTranslate(getWidth() / 4 - borders[2], 0);
		}
		if (borders[1] > getHeight() * 3/4) {
			m.postTranslate(0, getHeight() * 3/4 - borders[1]);
		} else if (borders[3] < getHeight() / 4) {
			m.postTranslate(0, getHeight() / 4 - borders[3]);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The mask strips the pointer index, so second-finger events match ACTION_POINTER_DOWN and
		// ACTION_POINTER_UP.
		int masked = event.getAction() & MotionEvent.ACTION_MASK;

		switch (masked) {
		case MotionEvent.ACTION_DOWN:
			savedMatrix.set(matrix);
			zoomStart.set(event.getX(), event.getY());
			moveMode = Mode.DRAG;
			break;
		case MotionEvent.ACTION_UP:
		// Lifting any finger ends the gesture; a remaining finger moves nothing until a new
		// ACTION_DOWN.
		case MotionEvent.ACTION_POINTER_UP:
			moveMode = Mode.NONE;
			break;
		case MotionEvent.ACTION_MOVE:
			if (moveMode == Mode.DRAG) {

				matrix.set(savedMatrix);
				matrix.postTranslate(event.getX() - zoomStart.x, event.getY() - zoomStart.y);

			} else if (moveMode == Mode.ZOOM) {

				float zoomNewDist = spacing(event);

				// Ignores pinches narrower than 10 pixels, where the ratio of spacings would swing
				// wildly.
				if (zoomNewDist > 10.f) {
					matrix.set(savedMatrix);
					float scaleFactor = zoomNewDist / zoomOldDist;
					zoom(matrix, scaleFactor, zoomMid.x, zoomMid.y);
				}
			}

			// Runs after both drag and zoom, so neither can push the bitmap out of reach.
			correctDrag(matrix);
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			zoomOldDist = spacing(event);
			if (zoomOldDist > 10f) {
				savedMatrix.set(matrix);
				midPoint(zoomMid, event);
				moveMode = Mode.ZOOM;
			}
			break;
		}

		setImageMatrix(matrix);

		// Consumes every event so the rest of the gesture keeps arriving here.
		return true;
	}

}
