/*
 * A draggable, resizable marker: a large position icon drawn through a Matrix holding translation
 * and scale, with a small size handle pinned unscaled to its top-right corner. Touch down picks a
 * mode by which icon was hit, each move rebuilds the matrix from the copy saved at down, and up
 * returns to no mode; the active icon turns red. getRelEyePosRect maps the marker proportionally
 * into another rectangle, and the matrix survives recreation through the view's saved state.
 */
package bizo.old.face;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class EyePointerView extends View {

	/**
	 * Gray and red variants; the current fields point at one of each, chosen by updateBitmapsType.
	 */
	private Bitmap redPosBitmap, grayPosBitmap;
	private Bitmap redSizeBitmap, graySizeBitmap;
	private Bitmap currentPosBitmap, currentSizeBitmap;
	private Mode currentMode;
	private PointF touchStartPoint;
	/**
	 * Snapshot taken at touch down; every move starts from it, so drag offsets measured from the
	 * start point are not added twice.
	 */
	private Matrix savedMatrix = new Matrix();
	/**
	 * Null until the first layout or a restore; drawing, saving and the rect helpers all need it
	 * set.
	 */
	private Matrix matrix;
	/**
	 * Reused nine-entry buffer for Matrix.getValues, shared by the rect helpers and the touch
	 * code.
	 */
	private float[] values;

	private RectF posRect = new RectF(), sizeRect = new RectF();

	private static final String INSTANCE_STATE_SAVE = "instance_state_save";
	private static final String MATRIX_SAVE = "matrix_save";


	public EyePointerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		currentMode = Mode.NONE;
		touchStartPoint = new PointF();

		values = new float[9];
		loadBitmaps();
	}

	public EyePointerView(Context context) {
		super(context);
		currentMode = Mode.NONE;
		touchStartPoint = new PointF();
		values = new float[9];
		loadBitmaps();
	}

	public EyePointerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		currentMode = Mode.NONE;
		touchStartPoint = new PointF();
		values = new float[9];
		loadBitmaps();
	}

	/**
	 * Unit scale with the top-left at a quarter of the view size; an 800x600 view puts it at (200,
	 * 150).
	 */
	public void resetPosition() {
		matrix = new Matrix();
		matrix.postTranslate(getWidth() / 4.0f, getHeight() / 4.0f);
		invalidate();
	}

	
	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		// Only Bundles produced by onSaveInstanceState are restored; the stored float array
		// becomes the matrix again.
		if(state instanceof Bundle)
		{
			Bundle bundle = (Bundle) state;
			matrix = new Matrix();
			matrix.setValues(bundle.getFloatArray(MATRIX_SAVE));
			// Reloading resets both icons to their gray variants.
			loadBitmaps();
		    super.onRestoreInstanceState(bundle.getParcelable(INSTANCE_STATE_SAVE));
		}
	}
	
	@Override
	protected Parcelable onSaveInstanceState() {
		Bundle bundle = new Bundle();
		bundle.putParcelable(INSTANCE_STATE_SAVE, super.onSaveInstanceState());
		matrix.getValues(values);
		bundle.putFloatArray(MATRIX_SAVE, values);
		
		return bundle;
	}
	private void loadBitmaps() {
		// Position icons are a third of the screen width and the size handle a ninth; 1080 px
		// gives 360 and 120 with integer division.
		int iconSize = getResources().getDisplayMetrics().widthPixels / 3;

		Bitmap bitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.bump_pos1);
		grayPosBitmap = Bitmap.createScaledBitmap(bitmap, iconSize, iconSize, true);
		bitmap.recycle();

		bitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.bump_pos2);
		redPosBitmap = Bitmap.createScaledBitmap(bitmap, iconSize, iconSize, true);
		bitmap.recycle();

		iconSize /= 3;
		bitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.bump_size1);
		graySizeBitmap = Bitmap.createScaledBitmap(bitmap, iconSize, iconSize, true);
		bitmap.recycle();

		bitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.bump_size2);
		redSizeBitmap = Bitmap.createScaledBitmap(bitmap, iconSize, iconSize, true);
		bitmap.recycle();

		currentPosBitmap = grayPosBitmap;
		currentSizeBitmap = graySizeBitmap;
	}

	/**
	 * The marker's offsets and size, as fractions of this view, are scaled into eyeRectInPreview.
	 * With a 1000-wide view, marker left 250 and width 360, and a target left 10 and width 500:
	 * left = 10 + 0.25*500 = 135, right = 135 + 0.36*500 = 315.
	 */
	public RectF getRelEyePosRect(RectF eyeRectInPreview) {
		RectF relEyeConstBase = new RectF(getCurrentPosRect());
		float width = relEyeConstBase.width();
		float height = relEyeConstBase.height();
		
		relEyeConstBase.left = eyeRectInPreview.left + (relEyeConstBase.left / getWidth())
				* eyeRectInPreview.width();
		relEyeConstBase.top = eyeRectInPreview.top + (relEyeConstBase.top / getHeight())
				* eyeRectInPreview.height();
		relEyeConstBase.right = relEyeConstBase.left + (width / getWidth())
				* eyeRectInPreview.width();
		relEyeConstBase.bottom = relEyeConstBase.top + (height / getHeight())
				* eyeRectInPreview.height();

		return relEyeConstBase;
	}

	/**
	 * Built from translation and scale only; returns the shared posRect field, which the next call
	 * overwrites, so callers that keep it must copy it as getRelEyePosRect does.
	 */
	private RectF getCurrentPosRect() {
		matrix.getValues(values);
		posRect.left = values[Matrix.MTRANS_X];
		posRect.top = values[Matrix.MTRANS_Y];
		posRect.right = posRect.left + currentPosBitmap.getWidth()
				* values[Matrix.MSCALE_X];
		posRect.bottom = posRect.top + currentPosBitmap.getHeight()
				* values[Matrix.MSCALE_Y];
		return posRect;
	}

	/**
	 * The handle keeps its bitmap size whatever the scale, with its left edge on the marker's
	 * right edge.
	 */
	private RectF getCurrentSizeRect() {
		RectF posRect = getCurrentPosRect();
		sizeRect.left = posRect.right;
		sizeRect.top = posRect.top;
		sizeRect.right = sizeRect.left + currentSizeBitmap.getWidth();
		sizeRect.bottom = sizeRect.top + currentSizeBitmap.getHeight();
		return sizeRect;
	}

	private Mode determineModeFromTouch(float x, float y) {
		// The position icon is tested first, so a touch where both overlap starts a move.
		if (getCurrentPosRect().contains(x, y))
			return Mode.MOVE;
		else if (getCurrentSizeRect().contains(x, y))
			return Mode.SCALE;
		else
			return Mode.NONE;
	}

	private void updateBitmapsType(Mode currentMode) {
		switch (currentMode) {
		case MOVE:
			currentPosBitmap = redPosBitmap;
			currentSizeBitmap = graySizeBitmap;
			break;
		case SCALE:
			currentPosBitmap = grayPosBitmap;
			currentSizeBitmap = redSizeBitmap;
			break;
		case NONE:
			currentPosBitmap = grayPosBitmap;
			currentSizeBitmap = graySizeBitmap;
			break;
		}
		invalidate();
	}

	/**
	 * Each pixel dragged changes the scale by 1/(2*handle size); with a 120 px handle, dragging 60
	 * px right adds 0.25.
	 */
	private PointF getScaleDiffFromTouch(PointF touchStartPoint, float x, float y) {
		float dx = x - touchStartPoint.x;
		float dy = y - touchStartPoint.y;
		return new PointF(dx / currentSizeBitmap.getWidth() / 2.0f, dy
				/ currentSizeBitmap.getHeight() / 2.0f);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawBitmap(currentPosBitmap, matrix, null);
		canvas.drawBitmap(currentSizeBitmap, null, getCurrentSizeRect(), null);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// Only the first layout sets the start position, so restored or dragged positions survive
		// later relayouts.
		if (matrix == null) {
			matrix = new Matrix();
			matrix.postTranslate((right - left) / 4.0f, (bottom - top) / 4.0f);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Handle touch events here...

		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			currentMode = determineModeFromTouch(event.getX(), event.getY());
			// Touches that miss both icons fall through to the default View handling.
			if (currentMode != Mode.NONE) {
				savedMatrix.set(matrix);
				touchStartPoint.set(event.getX(), event.getY());
				updateBitmapsType(currentMode);
			} else
				return super.onTouchEvent(event);
			break;
		case MotionEvent.ACTION_UP:
			if (currentMode != Mode.NONE) {
				currentMode = Mode.NONE;
				updateBitmapsType(currentMode);
			} else
				return super.onTouchEvent(event);
			break;
		case MotionEvent.ACTION_MOVE:
			if (currentMode == Mode.MOVE) {
				matrix.set(savedMatrix);
				matrix.postTranslate(event.getX() - touchStartPoint.x,
						event.getY() - touchStartPoint.y);
			} else if (currentMode == Mode.SCALE) {
				matrix.set(savedMatrix);
				// The rect is read from the saved matrix, so scaling is centred on where the
				// marker was at touch down.
				RectF posRect = getCurrentPosRect();
				PointF scaleDiff = getScaleDiffFromTouch(touchStartPoint, event.getX(),
						event.getY());
				matrix.getValues(values);
				float sx = Math.max(0.1f, values[Matrix.MSCALE_X] + scaleDiff.x);
				// dy is subtracted, so dragging up grows the height; both scales have a floor of
				// 0.1. postScale uses the ratio, so from scale 1.0 with a diff of 0.25 the factor
				// 1.25 gives a final scale of 1.25.
				float sy = Math.max(0.1f, values[Matrix.MSCALE_Y] - scaleDiff.y);
				matrix.postScale(sx / values[Matrix.MSCALE_X], sy
						/ values[Matrix.MSCALE_Y], posRect.centerX(),
						posRect.centerY());
			} else
				return super.onTouchEvent(event);
			break;
		default:
			return super.onTouchEvent(event);
		}
		invalidate();
		return true; // indicate event was handled
	}

	private enum Mode{
		MOVE, SCALE, NONE;
	}
}
