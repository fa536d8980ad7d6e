/*
 * Lets the user pick a pupil and an iris colour and previews both on the left and right eye crops
 * of the shared photo. Eye rectangles arrive as intent extras; two ColorPanelView swatches hold
 * the chosen colours, and the ColorPickerView writes into whichever swatch is active. Each
 * swatch's change listener pushes its colour into both EyePreview views. OK forwards the incoming
 * extras plus both colours to ResultActivity, and cancel just finishes.
 */
package bizo.old.face;

import afzkl.development.mColorPicker.views.ColorPanelView;
import afzkl.development.mColorPicker.views.ColorPickerView;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.View;

public class EffectActivity extends BaseActivity {

	public static final String PUPIL_COLOR = "pupil_color";
	public static final String IRIS_COLOR ="iris_color";
	/**
	 * Both defaults have alpha 30 of 255, so the first tint is mostly transparent over the eye.
	 */
	static final int DEFAULT_PUPIL_COLOR = Color.argb(30, 96, 163, 216);
	static final int DEFAULT_IRIS_COLOR = Color.argb(30, 40, 103, 157);
	private static final String PICKER_COLOR = "picker_color";
	private static final String IRIS_ACTIVE = "iris_active";
	private EyePreview leftEyeImage, rightEyeImage;
	private ColorPanelView irisColor, pupilColor;
	private ColorPickerView mColorPickerView;
	private TextFitTextView okButton, cancelButton;
	private RectF leftEyePos, rightEyePos;
	
	@Override
	protected void onTaskComplete(TaskResult result) {
		super.onTaskComplete(result);
		if(currentTask instanceof LoadImageTask && result.isSuccessful())
		{
			prepareEyes(getImageBitmap());
		}
	}
	
	/**
	 * Without a bitmap nothing happens; the preview is filled later from onTaskComplete. After new
	 * image data the current swatch colours are reapplied so both previews match them.
	 */
	private void prepareEyes(Bitmap bitmap) {
		if(bitmap != null)
		{
			Bitmap eyeBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.textura1);
			Bitmap irisBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.irisimage);
			
			leftEyeImage.setImageData(bitmap, eyeBitmap, irisBitmap, leftEyePos);
			rightEyeImage.setImageData(bitmap, eyeBitmap, irisBitmap, rightEyePos);
			setPupilColor();
			setIrisColor();
		}
		
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		// The window pixel format is set before the layout is inflated.
		getWindow().setFormat(PixelFormat.RGBA_8888);
		setContentView(R.layout.color_picker);
		
		
		
		// The activity must be started with extras holding both RectF values; EyePreview
		// multiplies them by the image size, so they are fractions of the photo.
		leftEyePos = getIntent().getExtras().getParcelable("left_eye_pos");
		rightEyePos = getIntent().getExtras().getParcelable("right_eye_pos");
		
		leftEyeImage = (EyePreview) findViewById(R.id.color_leftEye);
		rightEyeImage = (EyePreview) findViewById(R.id.color_rightEye);
		
		// setUp wires the views and fills the swatches with defaults; saved values below then
		// replace them.
		setUp(Color.BLACK);
		
		if(savedInstanceState!=null)
		{
			irisColor.setColor(savedInstanceState.getInt(IRIS_COLOR));
			pupilColor.setColor(savedInstanceState.getInt(PUPIL_COLOR));
			mColorPickerView.setColor(savedInstanceState.getInt(PICKER_COLOR), false);

			
			boolean irisActive = savedInstanceState.getBoolean(IRIS_ACTIVE);
			
			// Only the iris flag is saved, so false on restore means the pupil swatch is active.
			if(irisActive)
			{
				irisColor.activate();
				pupilColor.unactive();
			}
			else
			{
				irisColor.unactive();
				pupilColor.activate();
			}
		}
	
		// Runs before super.onCreate, so a bitmap still held by the application is shown
		// immediately; a missing one arrives through the reload the base starts.
		prepareEyes(getImageBitmap());
		
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
			
		// Guards cover a save before setUp has assigned the views.
		if(irisColor != null)
		{
			outState.putInt(IRIS_COLOR, irisColor.getColor());
			outState.putBoolean(IRIS_ACTIVE, irisColor.isClicked());
		}
		if(pupilColor != null)
			outState.putInt(PUPIL_COLOR, pupilColor.getColor());
		
		if(mColorPickerView != null)
			outState.putInt(PICKER_COLOR, mColorPickerView.getColor());
	}


	private void setUp(final int color)
	{
		mColorPickerView = (ColorPickerView) findViewById(R.id.color_picker_view);
		irisColor = (ColorPanelView) findViewById(R.id.color_leftColor);
		pupilColor = (ColorPanelView) findViewById(R.id.color_rightColor);
		
		pupilColor.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(!pupilColor.isClicked())
				{
					pupilColor.activate();
					irisColor.unactive();
				}
			}
		});
		
		irisColor.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(!irisColor.isClicked())
				{
					irisColor.activate();
					pupilColor.unactive();
				}
			}
		});
		okButton = (TextFitTextView) findViewById(R.id.color_ok);
		cancelButton = (TextFitTextView) findViewById(R.id.color_cancel);
		
		TextFitTextViewAggr aggr = new TextFitTextViewAggr(50.f);
		aggr.addView(okButton);
		aggr.addView(cancelButton);
		
		// Picker changes go to the active swatch; if neither is active the change is dropped.
		mColorPickerView.setOnColorChangedListener(new ColorPickerView.OnColorChangedListener() {
			
			@Override
			public void onColorChanged(int newColor) {
				if(pupilColor.isClicked())
				{
					pupilColor.setColor(newColor);
				}
				else
				{
					if(irisColor.isClicked())
					{
						irisColor.setColor(newColor);
					}
				}
			}
		});
		// Each default goes through the picker and is read back into its swatch; afterwards the
		// picker shows the iris default while the pupil swatch becomes active below.
		int newColor = DEFAULT_PUPIL_COLOR;
		mColorPickerView.setColor(newColor, true);

		pupilColor.setColor(mColorPickerView.getColor());
		pupilColor.setOnColorChangedListener(new ColorPickerView.OnColorChangedListener() {
			
			@Override
			public void onColorChanged(int newColor) {
				setPupilColor();
			}
		});
		
		
		newColor = DEFAULT_IRIS_COLOR;
		mColorPickerView.setColor(newColor, true);
		irisColor.setColor(mColorPickerView.getColor());
		
		irisColor.setOnColorChangedListener(new ColorPickerView.OnColorChangedListener() {
			
			@Override
			public void onColorChanged(int newColor) {
				setIrisColor();
			}
		});

		mColorPickerView.setAlphaSliderVisible(true);
		mColorPickerView.setSliderTrackerColor(0xffcecece);
		mColorPickerView.setBorderColor(0xff7e7e7e);
		irisColor.setBorderColor(mColorPickerView.getBorderColor());
		pupilColor.setBorderColor(mColorPickerView.getBorderColor());
		
		okButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(), ResultActivity.class);
				
		        // The incoming extras are copied so the eye rectangles reach ResultActivity along
		        // with both colours.
		        intent.putExtras(getIntent());
		        intent.putExtra(IRIS_COLOR, irisColor.getColor());
		        intent.putExtra(PUPIL_COLOR, pupilColor.getColor());
				startActivity(intent);
				
			}
		});
		
		cancelButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		// Pupil is the active swatch by default; a restored state in onCreate overrides this
		// afterwards.
		pupilColor.activate();
	}
	
	/**
	 * Both eyes always receive the same colour.
	 */
	private void setPupilColor() {
		leftEyeImage.setPupilColor(pupilColor.getColor());
		rightEyeImage.setPupilColor(pupilColor.getColor());
	}
	
	private void setIrisColor() {
		leftEyeImage.setIrisColor(irisColor.getColor());
		rightEyeImage.setIrisColor(irisColor.getColor());
	}
}
