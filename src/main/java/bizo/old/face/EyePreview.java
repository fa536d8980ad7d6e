/*
 * ImageView that draws only the eye region of the photo, fitted and centred in its visible area,
 * then layers an eye texture, a pupil oval and an iris bitmap, each tinted through its own Paint.
 * Nothing is drawn until setImageData supplies the image and region; the colour setters only
 * change the filters and redraw.
 */
package bizo.old.face;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

public class EyePreview extends ImageView {

	private RectF eyePos;
	private Bitmap eyeBitmap, imageBitmap, irisBitmap;
	private Rect localRect = new Rect();
	private RectF localRectF = new RectF();
	private Matrix matrix = new Matrix();
	private Paint pupilPaint = new Paint(), irisPaint = new Paint();

	@Override
	protected void onDraw(Canvas canvas) {
		if(imageBitmap != null && eyePos != null) {
			getLocalVisibleRect(localRect);
			localRectF.set(localRect);
			// setRectToRect fits the eye region into the view, and mapRect then overwrites
			// localRectF with the eye's on-screen rectangle, so the clip and every overlay share
			// it.
			matrix.setRectToRect(eyePos, localRectF, Matrix.ScaleToFit.CENTER);
			matrix.mapRect(localRectF, eyePos);
			
			canvas.clipRect(localRectF);
			
			canvas.drawBitmap(imageBitmap, matrix, null);
			canvas.drawBitmap(eyeBitmap, null, localRectF, null);
			canvas.drawOval(localRectF,pupilPaint);
			canvas.drawBitmap(irisBitmap, null,localRectF,irisPaint);
		}
	}

	public void setImageData(Bitmap imageBitmap, Bitmap eyeBitmap,
			Bitmap irisBitmap, RectF eyePos) {
		this.imageBitmap = imageBitmap;
		// Fractions become pixels; left 0.25 on an 800-wide image gives 200.
		this.eyePos = new RectF(eyePos.left * imageBitmap.getWidth(),
				eyePos.top * imageBitmap.getHeight(), eyePos.right
						* imageBitmap.getWidth(), eyePos.bottom
						* imageBitmap.getHeight());
		this.irisBitmap = irisBitmap;
		this.eyeBitmap = eyeBitmap;
		super.setImageBitmap(imageBitmap);
	}
	
	public void setPupilColor(int color) {
		// SRC_IN replaces the drawn pixels' colour with the given one while keeping their
		// coverage, so the oval takes the chosen colour and alpha.
		pupilPaint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
		invalidate();
	}
	
	public void setIrisColor(int color) {
		irisPaint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
		invalidate();
	}
	
	public EyePreview(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public EyePreview(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public EyePreview(Context context) {
		super(context);
	}
}
