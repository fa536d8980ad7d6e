/*
 * Draws the recoloured eyes onto the loaded photo and lets the user recolour or save it. onCreate
 * sets up the views, then draws from getImageBitmap; when that bitmap is not there yet,
 * onTaskComplete draws once a LoadImageTask succeeds. showResult reads both colours and both eye
 * rectangles from the intent extras and paints onto a mutable copy. That copy is kept in
 * resultBitmap, which saveResult compresses to a JPEG.
 */
package bizo.old.face;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Shows the photo with both eye rectangles painted as EyePreview paints one. Colours opens
 * EffectActivity with the same extras; Save writes the result as a JPEG into the OldFace folder.
 */
public class ResultActivity extends BaseActivity {
	private ImageView resultImage;
	private Bitmap resultBitmap;

	@Override
	protected void onTaskComplete(TaskResult result) {
		super.onTaskComplete(result);
		// Only a successful LoadImageTask triggers drawing; other tasks and failed loads leave the
		// image as it is.
		if (currentTask instanceof LoadImageTask && result.isSuccessful())
			showResult(getImageBitmap());
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// showResult writes into resultImage, so the layout and the view lookup come before any
		// path that can draw.
		setContentView(R.layout.result);
		resultImage = (ImageView) findViewById(R.id.result_image);

		super.onCreate(savedInstanceState);
		// A null bitmap means the reload started in super.onCreate draws the result later.
		showResult(getImageBitmap());

		TextFitTextView colorsButton = (TextFitTextView) findViewById(R.id.result_colors);
		TextFitTextView saveButton = (TextFitTextView) findViewById(R.id.result_save);
		// Both buttons join one aggregate, so they share the largest text size, up to 50 pixels,
		// at which both labels fit.
		TextFitTextViewAggr aggr = new TextFitTextViewAggr(50.f);
		aggr.addView(colorsButton);
		aggr.addView(saveButton);

		colorsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ResultActivity.this, EffectActivity.class);
				// Copying every extra passes the eye rectangles and the current colours on to
				// EffectActivity.
				intent.putExtras(getIntent());
				startActivity(intent);
			}
		});
		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveResult();
			}
		});
	}

	private void showResult(Bitmap bitmap) {
		if (bitmap == null)
			return;
		Bundle extras = getIntent().getExtras();
		int pupilColor = extras.getInt(EffectActivity.PUPIL_COLOR, EffectActivity.DEFAULT_PUPIL_COLOR);
		int irisColor = extras.getInt(EffectActivity.IRIS_COLOR, EffectActivity.DEFAULT_IRIS_COLOR);
		// The rectangles hold fractions of the photo size, not pixels; they are scaled in the loop
		// below.
		RectF leftEyePos = extras.getParcelable(EyeSelectActivity.LEFT_EYE_POS);
		RectF rightEyePos = extras.getParcelable(EyeSelectActivity.RIGHT_EYE_POS);

		Bitmap eyeBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.textura1);
		Bitmap irisBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.irisimage);
		Paint pupilPaint = new Paint(), irisPaint = new Paint();
		// SRC_IN keeps the alpha of what is drawn and swaps in the filter colour, so the oval is
		// filled with pupilColor and the iris texture keeps its shape but takes irisColor.
		pupilPaint.setColorFilter(new PorterDuffColorFilter(pupilColor, PorterDuff.Mode.SRC_IN));
		irisPaint.setColorFilter(new PorterDuffColorFilter(irisColor, PorterDuff.Mode.SRC_IN));

		// A Canvas needs a mutable bitmap, so the painting goes onto an ARGB_8888 copy and the
		// source bitmap stays unpainted.
		resultBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
		Canvas canvas = new Canvas(resultBitmap);
		for (RectF eyePos : new RectF[] { leftEyePos, rightEyePos }) {
			// Example: left 0.2 and right 0.3 on a 1000-pixel-wide photo give x from 200 to 300.
			RectF rect = new RectF(eyePos.left * bitmap.getWidth(), eyePos.top * bitmap.getHeight(),
					eyePos.right * bitmap.getWidth(), eyePos.bottom * bitmap.getHeight());
			// The layers go in order: eye texture, then pupil oval over it, then tinted iris on
			// top; changing the order changes which layer covers which.
			canvas.drawBitmap(eyeBitmap, null, rect, null);
			canvas.drawOval(rect, pupilPaint);
			canvas.drawBitmap(irisBitmap, null, rect, irisPaint);
		}
		resultImage.setImageBitmap(resultBitmap);
	}

	private void saveResult() {
		File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/OldFace");
		dir.mkdirs();
		// The millisecond timestamp in the name keeps each save from replacing an earlier one.
		File file = new File(dir, "OldFace_" + System.currentTimeMillis() + ".jpg");
		try {
			FileOutputStream out = new FileOutputStream(file);
			try {
				// Quality is 90 of 100; the stream is closed even when compress throws, and only
				// an IOException leads to the failure toast.
				resultBitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			} finally {
				out.close();
			}
			Toast.makeText(this, getString(R.string.result_saved, file.getAbsolutePath()), Toast.LENGTH_LONG).show();
		} catch (IOException e) {
			Toast.makeText(this, R.string.result_save_failed, Toast.LENGTH_LONG).show();
		}
	}
}
