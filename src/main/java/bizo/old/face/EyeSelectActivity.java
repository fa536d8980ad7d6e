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

/**
 * Two-step eye picker. The first Next stores the left eye, and the second stores the right eye and
 * opens ResultActivity. Back undoes the left eye.
 */
public class EyeSelectActivity extends BaseActivity {

	public static final String RIGHT_EYE_POS = "right_eye_pos";
	public static final String LEFT_EYE_POS = "left_eye_pos";

	private ZoomableImageView pictureImage;
	private EyePointerView pointerView;
	private TextFitTextView nextButton;
	private TextView instructionText;
	private RectF leftEyePos;
	private RectF rightEyePos;

	private boolean bitmapSet = false;

	private AdView adViewFb;
	
	@Override
	protected void onTaskComplete(TaskResult result) {
		super.onTaskComplete(result);

		if (currentTask instanceof LoadImageTask && result.isSuccessful()) {
			handleImages();
		}
	}

	private void handleImages() {
		Bitmap b = this.getImageBitmap();
		// Sets the bitmap at most once, whether called from onCreate or onTaskComplete. A null
		// bitmap leaves the flag false so a later call can still set it.
		if (!bitmapSet && b != null) {
			this.pictureImage.setImageBitmap(b);
			bitmapSet = true;
		}
	}

	/**
	 * Positions are fractions of the bitmap, 0..1 on each axis. A rect counts as outside only when
	 * it lies wholly past an edge; right = 0 or left = 1 already counts.
	 */
	private boolean isEyePosOutsideBitmap(RectF pos) {
		return pos.right <= 0 || pos.bottom <= 0 || pos.left >= 1
				|| pos.top >= 1;
	}

	/**
	 * Clips a partly overlapping rect in place, e.g. left -0.2, right 0.3 becomes 0..0.3.
	 */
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
		// pictureImage must be assigned before handleImages runs below.
		this.setContentView(R.layout.select_eyes);

		this.pictureImage = (ZoomableImageView) this
				.findViewById(R.id.select_image);
		this.pointerView = (EyePointerView) this
				.findViewById(R.id.select_pointer);

		super.onCreate(savedInstanceState);

		// The image may already be loaded here; the bitmapSet flag keeps this and onTaskComplete
		// from setting it twice.
		this.handleImages();
		
		
		LinearLayout adLayout = (LinearLayout) this.findViewById(R.id.select_adView);
		adViewFb = new AdView(this, "YOUR_PLACEMENT_ID_SELECT", AdSize.BANNER_320_50);
		adLayout.addView(adViewFb);
		adViewFb.loadAd();
		
		this.nextButton = (TextFitTextView) this
				.findViewById(R.id.select_next);
		this.instructionText = (TextView) this.findViewById(R.id.select_text);

		// A restored non-null left eye means the user was on the second-eye step, so the prompt
		// and its colours switch to match.
		if (savedInstanceState != null) {
			this.leftEyePos = savedInstanceState.getParcelable(LEFT_EYE_POS);
			this.rightEyePos = savedInstanceState.getParcelable(RIGHT_EYE_POS);

			if (this.leftEyePos != null) {
				this.instructionText
						.setText(this.getString(R.string.select_s_eye));
				this.instructionText.setBackgroundColor(Color.WHITE);
				this.instructionText.setTextColor(Color.BLACK);
			}
		}

		this.nextButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A null left eye means the first eye is still being chosen.
				if (EyeSelectActivity.this.leftEyePos == null) {
					RectF pos = EyeSelectActivity.this.pointerView
							.getRelEyePosRect(EyeSelectActivity.this.pictureImage
									.getBitmapVisibleRelRect());

					Log.d("EyeSelect", "left: " + pos.toString());

					// A rect partly inside the bitmap is clipped, not rejected.
					if (!EyeSelectActivity.this.isEyePosOutsideBitmap(pos)) {
						EyeSelectActivity.this.correctEyePos(pos);
						EyeSelectActivity.this.leftEyePos = pos;
						EyeSelectActivity.this.pointerView.resetPosition();
						EyeSelectActivity.this.instructionText
								.setText(EyeSelectActivity.this
										.getString(R.string.select_s_eye));
						EyeSelectActivity.this.instructionText
								.setBackgroundColor(Color.WHITE);
						EyeSelectActivity.this.instructionText
								.setTextColor(Color.BLACK);
					} else {
						EyeSelectActivity.this.onIncorrectEyePos();
					}
				} else {
					RectF pos = EyeSelectActivity.this.pointerView
							.getRelEyePosRect(EyeSelectActivity.this.pictureImage
									.getBitmapVisibleRelRect());

					Log.d("EyeSelect", "right: " + pos.toString());

					if (!EyeSelectActivity.this.isEyePosOutsideBitmap(pos)) {
						EyeSelectActivity.this.correctEyePos(pos);
						EyeSelectActivity.this.rightEyePos = pos;

						Intent intent = new Intent(EyeSelectActivity.this,
								ResultActivity.class);
						// ResultActivity gets both rects as relative 0..1 values under the same
						// keys used for saved state.
						intent.putExtra(LEFT_EYE_POS, EyeSelectActivity.this.leftEyePos);
						intent.putExtra(RIGHT_EYE_POS, EyeSelectActivity.this.rightEyePos);
						EyeSelectActivity.this.startActivity(intent);
					} else {
						EyeSelectActivity.this.onIncorrectEyePos();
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
		// With the left eye chosen, Back returns to the first-eye step instead of leaving.
		if (leftEyePos != null) {
			this.instructionText.setText(this.getString(R.string.select_f_eye));
			this.instructionText.setBackgroundColor(Color.BLACK);
			this.instructionText.setTextColor(Color.WHITE);
			this.leftEyePos = null;
			this.pointerView.resetPosition();
		} else {
			super.onBackPressed();
		}
	}
}
