/*
 * A movable, resizable sticker: the item bitmap is drawn centred on screenX/screenY, and while
 * active a sizing handle sits on its top-right corner with a red border around it. Touches are
 * routed by hit test. A press on the body feeds the gesture detector, whose scroll moves the item.
 * A press on the handle switches to sizing mode, where later touches grow or shrink scaleFactor
 * until inactiveSizing is called. Scaling always rebuilds from the original bitmap with the
 * recorded mirror and rotation, while flips act on the current bitmap and update that record so
 * the next rescale reproduces them.
 */
package bizo.old.face;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

@SuppressLint("NewApi") 
public class ItemView extends View {
	private Bitmap itemImage;
	/**
	 * Points at either the gray or the red handle bitmap; red marks sizing mode.
	 */
	private Bitmap itemSizeImage;
	private Bitmap itemSizeImageGray;
	private Bitmap itemSizeImageRed;
	private Bitmap originalItemImage;
	private GestureDetector gestureDetector;
	private GestureDetector.OnGestureListener gestureListener;
	private boolean changeSize = false;
	private boolean isActive = true;
	private float scaleFactor = 1.0f;
	/**
	 * Quarter turns in degrees, kept in 0..270, reapplied by scale after the mirror.
	 */
	private int rotation;
	// Mirrorings, taken before the rotation: a mirror after a turn reverses the turn
	private final Matrix mirror = new Matrix();

	/**
	 * This is the item's centre: onDraw, the hit tests and the border all offset from it by half
	 * the bitmap size.
	 */
	private float screenX;// position on the screen
	private float screenY;

	/**
	 * Anchor that setPosition adds its offset to; moveBy keeps it equal to the current centre.
	 */
	private float lastX;// last actual position on the screen
	private float lastY;

	public ItemView(Context context,Bitmap originalImage) {
		super(context);
		initImages(originalImage);
		// The item starts centred at its own width and height, so its top-left corner sits at half
		// those from the origin.
		screenX = itemImage.getWidth();
		screenY = itemImage.getHeight();
		setLastPosition(screenX,screenY);
		gestureListener = new GestureListener();
		gestureDetector = new GestureDetector(context, gestureListener, null,
				true);
		this.rotation = 0;
	}

	public void initImages(Bitmap img) {
		itemImage = img;
		itemSizeImageGray = BitmapFactory.decodeResource(this.getResources(),
				R.drawable.bump_size1);
		itemSizeImageRed = BitmapFactory.decodeResource(this.getResources(),
				R.drawable.bump_size2);
		// Both fields start as the same bitmap; scale reads originalItemImage while the flips
		// replace only itemImage.
		originalItemImage = img;
		itemSizeImage = itemSizeImageGray;
	}

	public float getScale() {
		return scaleFactor;
	}

	/**
	 * The View position accessors are overridden to read and write the item's centre, so they move
	 * the drawn sticker rather than the view itself.
	 */
	@Override
	public float getX() {
		return screenX;
	}

	public int getItemWidth() {
		return itemImage.getWidth();
	}

	public int getItemHeight() {
		return itemImage.getHeight();
	}

	@Override
	public void setX(float x) {
		screenX = x;
	}

	@Override
	public float getY() {
		return screenY;
	}

	@Override
	public void setY(float y) {
		screenY = y;
	}

	@Override
	public void onDraw(Canvas canvas) {

		// draw the bitmap centred on its position
		drawBitmap(canvas, itemImage, (int) screenX, (int) screenY);
		if (isActive) {
			drawBitmap(canvas, itemSizeImage,
					(int) screenX + itemImage.getWidth() / 2,
					(int) screenY - itemImage.getHeight() / 2);
			drawBorder(canvas);
		}
	}

	private void drawBitmap(Canvas canvas, Bitmap b, int x, int y) {
		// Integer halves centre the bitmap on x,y; for odd sizes the offset rounds down.
		canvas.drawBitmap(b, x - b.getWidth() / 2, y - b.getHeight() / 2, null);
	}

	public void onTouch(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();

		// Outside sizing mode the body test runs first, so where the handle overlaps the body a
		// press counts as a move.
		if (!changeSize) {
			if (isItemClicked(x, y)) {
				itemSizeImage = itemSizeImageGray;
				gestureDetector.onTouchEvent(event);
				
			} else if (isSizingClicked(x, y)) {
				itemSizeImage = itemSizeImageRed;
				changeSize = true;
			} else
				itemSizeImage = itemSizeImageGray;
		} else {
			// In sizing mode only the touch position decides: up and to the right of the top-right
			// corner grows by 0.03 per event, anywhere else shrinks.
			if ((x > screenX + itemImage.getWidth() / 2)
					&& (y < screenY - itemImage.getHeight() / 2)) {
				scaleFactor += 0.03;
			} else {
				// Shrinking stops once the factor falls below 0.1, so it bottoms out somewhere
				// between about 0.07 and 0.1 and never reaches zero.
				if(scaleFactor >= 0.1)
					scaleFactor -= 0.03;
			}
			scale(scaleFactor);

		}
		invalidate();
	}


	private boolean isItemClicked(float x, float y) {

		// The body hit area is a circle of radius half the width around the centre, e.g. a
		// 100-pixel-wide item answers within 50 pixels, so the corners of a square item miss.
		if (Math.sqrt((x - screenX) * (x - screenX) + (y - screenY)
				* (y - screenY)) <= (itemImage.getWidth() / 2))
			return true;
		return false;
	}

	private boolean isSizingClicked(float x, float y) {

		// The handle hit area is a circle of half the handle width around the item's top-right
		// corner.
		if (Math.sqrt((x - (screenX + itemImage.getWidth() / 2))
				* (x - (screenX + itemImage.getWidth() / 2))
				+ (y - (screenY - itemImage.getHeight() / 2))
				* (y - (screenY - itemImage.getHeight() / 2))) <= (itemSizeImage
					.getWidth() / 2))
			return true;
		return false;
	}

	public void inactiveSizing() {
		itemSizeImage = itemSizeImageGray;
		changeSize = false;
		invalidate();
	}

	public boolean isItemTouched(MotionEvent event) {

		// An ongoing sizing mode counts as a touch wherever the finger is, so the item stays
		// active until inactiveSizing.
		if ((Math.sqrt((event.getX() - screenX) * (event.getX() - screenX)
				+ (event.getY() - screenY) * (event.getY() - screenY)) <= (itemImage
				.getWidth() / 2))
				|| (Math.sqrt((event.getX() - (screenX + itemImage.getWidth()
						/ 2))
						* (event.getX() - (screenX + itemImage.getWidth() / 2))
						+ (event.getY() - (screenY - itemImage.getHeight() / 2))
						* (event.getY() - (screenY - itemImage.getHeight() / 2))) <= (itemSizeImage
							.getWidth() / 2)) || changeSize)// klikol na sprajt
		{
			isActive = true;
			invalidate();
			return true;
		}
		isActive = false;
		invalidate();
		return false;
	}

	private void drawBorder(Canvas canvas) {
		Paint paint = new Paint();
		paint.setColor(Color.RED);
		// drawLines takes four values per segment, so these 16 values give the four edges of the
		// bitmap's bounding box.
		canvas.drawLines(new float[] { screenX - itemImage.getWidth() / 2,
				screenY - itemImage.getHeight() / 2,// lava horna
				screenX - itemImage.getWidth() / 2,
				screenY + itemImage.getHeight() / 2,// lava dolna
				screenX - itemImage.getWidth() / 2,
				screenY + itemImage.getHeight() / 2,// lava dolna
				screenX + itemImage.getWidth() / 2,
				screenY + itemImage.getHeight() / 2,// prava dolna
				screenX + itemImage.getWidth() / 2,
				screenY + itemImage.getHeight() / 2,// prava dolna
				screenX + itemImage.getWidth() / 2,
				screenY - itemImage.getHeight() / 2,// prava horna
				screenX + itemImage.getWidth() / 2,
				screenY - itemImage.getHeight() / 2,// prava horna
				screenX - itemImage.getWidth() / 2,
				screenY - itemImage.getHeight() / 2// lava horna
		}, paint);
	}

	private class GestureListener extends
			GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onScroll(final MotionEvent e1, final MotionEvent e2,
				final float distanceX, final float distanceY) {
			// onScroll distances are the previous position minus the current one, so they are
			// negated to make the item follow the finger.
			moveBy(-1 * distanceX, -1 * distanceY);
			invalidate();
			return true;
		}
	}

	/**
	 * Rebuilds from the original bitmap each time so repeated scaling does not compound, then
	 * reapplies the stored mirroring and rotation. If creation fails, itemImage keeps its previous
	 * bitmap.
	 */
	public void scale(float scale) {
		Matrix matrix = new Matrix();
	    matrix.postScale(scale, scale);
	    // The order matches the stored record: scale, then mirror, then rotation.
	    matrix.postConcat(mirror);
        matrix.postRotate(rotation);
        try {
            itemImage = Bitmap.createBitmap(originalItemImage, 0, 0, originalItemImage.getWidth(), originalItemImage.getHeight(), matrix, true);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (OutOfMemoryError ex) {
            Toast.makeText(getContext(), "Memory error", Toast.LENGTH_SHORT).show();
        }    

	    invalidate();
	}
	

	public void setScale(float scale) {
		scaleFactor = scale;
	}

	public void inactive() {
		isActive = false;
		invalidate();
	}

	public void moveBy(float x, float y) {
		screenX = x + screenX;
		screenY = y + screenY;
		setLastPosition(screenX,screenY);
	}

	public void setLastPosition() {
		lastX = screenX;
		lastY = screenY;
		Log.d("ItemView","SetLastPosition");
	}
	public void setLastPosition(float x, float y) {
		lastX = x;
		lastY = y;
	}
	/**
	 * Sets the centre as an offset from the last anchor, not from the current position, e.g.
	 * anchor 100,100 with 20,-10 gives 120,90, and a later 30,-10 gives 130,90, not 150,80.
	 */
	public void setPosition(float x , float y){
		screenX = x + lastX;
		screenY = y + lastY;
	}

    public void flipItem() {
        Matrix matrix = new Matrix();
        // The quarter turn is applied to the current, possibly scaled, bitmap and also counted in
        // rotation so scale can rebuild it; 270 plus 90 wraps to 0.
        matrix.preRotate(90);
        this.rotation += 90;
        if (rotation >= 360) rotation = 0;

        itemImage = Bitmap.createBitmap(itemImage, 0, 0, itemImage.getWidth(), itemImage.getHeight(), matrix, false);
        invalidate();
    }

    public void flipItemHor() {
        Matrix matrix = new Matrix();
        matrix.preScale(-1, 1);
        mirror.postScale(-1, 1);
        // The stored rotation is negated, so an item turned 90 and then mirrored is recorded as
        // mirror then 270, which is the order scale replays.
        rotation = (360 - rotation) % 360;
        itemImage = Bitmap.createBitmap(itemImage, 0, 0, itemImage.getWidth(), itemImage.getHeight(), matrix, false);
        invalidate();
    }

    public void flipItemVer() {
        Matrix matrix = new Matrix();
        matrix.preScale(1, -1);
        mirror.postScale(1, -1);
        // Same negation as in flipItemHor, for the vertical axis.
        rotation = (360 - rotation) % 360;
        itemImage = Bitmap.createBitmap(itemImage, 0, 0, itemImage.getWidth(), itemImage.getHeight(), matrix, false);
        invalidate();
    }

	public void dispose(){
		// After this the view must not be drawn again, since onDraw would reach the recycled
		// bitmaps.
		this.inactive();
		itemImage.recycle();
		itemSizeImage.recycle();
		itemSizeImageGray.recycle();
		itemSizeImageRed.recycle();
	}
}
