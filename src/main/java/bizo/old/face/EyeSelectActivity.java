/*
 * Walks the user through marking two eyes on a loaded photo, first one and then the other. Each
 * eye is read from the pointer overlay's rectangle, taken relative to the part of the zoomable
 * image in view. Each marked rectangle is in fractions of the bitmap: it is rejected when it lies
 * wholly outside and clamped to 0..1 otherwise. leftEyePos doubles as the step flag: null means
 * the first eye is being chosen, non-null means the second. Both rectangles go to ResultActivity
 * as parcelable extras under the key constants, and survive recreation through the saved state.
 */
package bizo.old.face;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;

public class EyeSelectActivity extends BaseActivity {

	public static final String RIGHT_EYE_POS = "right_eye_pos";
	public static final String LEFT_EYE_POS = "left_eye_pos";

	private ZoomableImageView pictureImage;
	private EyePointerView pointerView;
	private TextFitTextView nextButton;
	private TextView instructionText;
	private RectF leftEyePos;
	private RectF rightEyePos;

	/**
	 * Guards handleImages so the bitmap is set on the view once, whether it arrives through
	 * onCreate or through the task callback.
	 */
	private boolean bitmapSet = false;

	private AdView adViewFb;
	
	@Override
	protected void onTaskComplete(TaskResult result) {
		super.onTaskComplete(result);

		// Other task kinds and failed loads get only the base class handling.
		if (currentTask instanceof LoadImageTask && result.isSuccessful()) {
			handleImages();
		}
	}

	private void handleImages() {
		Bitmap b = getImageBitmap();
		if (!bitmapSet && b != null) {
			pictureImage.setImageBitmap(b);
			bitmapSet = true;
		}
	}

	/**
	 * True only when the rectangle misses the unit square completely; a partial overlap passes,
	 * e.g. left -0.2 and right 0.1 is kept and then clamped by correctEyePos to left 0.
	 */
	private boolean isEyePosOutsideBitmap(RectF pos) {
		return pos.right <= 0 || pos.bottom <= 0 || pos.left >= 1
				|| pos.top >= 1;
	}

	private void correctEyePos(RectF pos) {
		pos.left = Math.max(0, pos.left);
		pos.top = Math.max(0, pos.top);
		pos.right = Math.min(1, pos.right);
		pos.bottom = Math.min(1, pos.bottom);
	}

	private void onIncorrectEyePos() {
		Toast.makeText(this, "Please select an area inside the picture",
				Toast.LENGTH_LONG).show();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The image and pointer views are found before super.onCreate, and handleImages runs right
		// after it, so pictureImage is ready whichever way the loaded bitmap reaches handleImages.
		setContentView(R.layout.select_eyes);

		pictureImage = (ZoomableImageView) findViewById(R.id.select_image);
		pointerView = (EyePointerView) findViewById(R.id.select_pointer);

		super.onCreate(savedInstanceState);

		handleImages();
		
		
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.select_adView);
		adViewFb = new AdView(this, "YOUR_PLACEMENT_ID_SELECT", AdSize.BANNER_320_50);
		adLayout.addView(adViewFb);
		adViewFb.loadAd();
		
		nextButton = (TextFitTextView) findViewById(R.id.select_next);
		instructionText = (TextView) findViewById(R.id.select_text);

		if (savedInstanceState != null) {
			leftEyePos = savedInstanceState.getParcelable(LEFT_EYE_POS);
			rightEyePos = savedInstanceState.getParcelable(RIGHT_EYE_POS);

			// A saved first eye means the activity was recreated during the second step, so the
			// second-eye prompt with its inverted colours is restored.
			if (leftEyePos != null) {
				instructionText.setText(getString(R.string.select_s_eye));
				instructionText.setBackgroundColor(Color.WHITE);
				instructionText.setTextColor(Color.BLACK);
			}
		}

		nextButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (leftEyePos == null) {
					RectF pos = pointerView.getRelEyePosRect(pictureImage.getBitmapVisibleRelRect());

					Log.d("EyeSelect", "left: " + pos.toString());

					if (!isEyePosOutsideBitmap(pos)) {
						correctEyePos(pos);
						leftEyePos = pos;
						// The pointer is recentred so the second eye starts from the default spot.
						pointerView.resetPosition();
						instructionText.setText(getString(R.string.select_s_eye));
						instructionText.setBackgroundColor(Color.WHITE);
						instructionText.setTextColor(Color.BLACK);
					} else {
						onIncorrectEyePos();
					}
				} else {
					RectF pos = pointerView.getRelEyePosRect(pictureImage.getBitmapVisibleRelRect());

					Log.d("EyeSelect", "right: " + pos.toString());

					if (!isEyePosOutsideBitmap(pos)) {
						correctEyePos(pos);
						rightEyePos = pos;

						Intent intent = new Intent(EyeSelectActivity.this,
								ResultActivity.class);
						intent.putExtra(LEFT_EYE_POS, leftEyePos);
						intent.putExtra(RIGHT_EYE_POS, rightEyePos);
						startActivity(intent);
					} else {
						onIncorrectEyePos();
					}
				}
			}
		});
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putParcelable(LEFT_EYE_POS, leftEyePos);
		outState.putParcelable(RIGHT_EYE_POS, rightEyePos);

		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		adViewFb.destroy();
	}

	@Override
	public void onBackPressed() {
		// Back during the second step drops the first eye and restores the first-eye prompt; only
		// in the first step does the activity close.
		if (leftEyePos != null) {
			instructionText.setText(getString(R.string.select_f_eye));
			instructionText.setBackgroundColor(Color.BLACK);
			instructionText.setTextColor(Color.WHITE);
			leftEyePos = null;
			pointerView.resetPosition();
		} else {
			super.onBackPressed();
		}
	}
}
