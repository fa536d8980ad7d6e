/*
 * Lets the user pick a photo from an image source, loads it through the inherited task machinery
 * and shows it, enabling the next button only once a bitmap exists. Subclasses supply how the
 * chooser is launched, the button label, the request code and how a URI is read from the result
 * intent. onActivityResult passes that URI to loadImageFromUri, and onTaskComplete shows the image
 * when the load ends. The URI and bitmap live on the application object, so they outlast this
 * activity until back press clears them.
 */
package bizo.old.face;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;

public abstract class AbstractSourceActivity extends BaseActivity {
	
	protected ImageView image;
	protected TextFitTextView next, choose;
	private AdView adViewFb;

	@Override
	protected void onTaskComplete(TaskResult result) {
		super.onTaskComplete(result);
		// The base class has already stored the loaded bitmap on the application object, so
		// getImageBitmap here returns the new image.
		if(currentTask instanceof LoadImageTask)
		{
			if(result.isSuccessful())
			{
				image.setImageBitmap(getImageBitmap());
				next.setEnabled(true);
			}
			else
				next.setEnabled(false);
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The layout, image and next are set up before super.onCreate because the base may restart
		// a load on restore, and that load's completion reaches onTaskComplete here, which uses
		// both views.
		setContentView(R.layout.choose);
		image = (ImageView) findViewById(R.id.choose_image);
		next = (TextFitTextView) findViewById(R.id.choose_next);
		
		super.onCreate(savedInstanceState);
		
		choose = (TextFitTextView) findViewById(R.id.choose_choose);
		choose.setText(getChooseStringId());
		choose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startSourceChooser();
			}
		});
		
		
		// Next stays disabled until a bitmap exists, either restored below or delivered later by
		// onTaskComplete.
		next.setEnabled(false);
		
		next.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(AbstractSourceActivity.this, HelpActivity.class);
				startActivity(intent);
			}
		});
		// Only a fresh start with no image hides the content and opens the chooser at once;
		// onActivityResult makes the content visible again.
		if(getImageUri() == null)
		{
			if(savedInstanceState == null)
			{
				findViewById(android.R.id.content).setVisibility(View.INVISIBLE);
				startSourceChooser();
			}
		}
		else 
			if(getImageBitmap() != null)
			{
				image.setImageBitmap(getImageBitmap());
				next.setEnabled(true);
			}
			
        LinearLayout adViewLayout = (LinearLayout) findViewById(R.id.choose_adView);
		
		adViewFb = new AdView(this, "YOUR_PLACEMENT_ID", AdSize.BANNER_320_50);
		adViewLayout.addView(adViewFb);
		adViewFb.loadAd();
		
	}
	
	protected abstract void startSourceChooser();
	protected abstract int getChooseStringId();
	protected abstract int getSourceRequestCode();
	protected abstract Uri getImageUriFromResultIntent(Intent intent);

	/**
	 * Detaches the bitmap from the view; the bitmap itself is still held by the application
	 * object.
	 */
	protected void onDestroy() {
		super.onDestroy();
		if(image != null)
			image.setImageBitmap(null);
		if(adViewFb != null)
			adViewFb.destroy();
	}
	
	/**
	 * Clearing the shared URI and bitmap makes the next source screen start empty and open its
	 * chooser again.
	 */
	public void onBackPressed() {
		
		((EyeColorApp)getApplication()).setImageUri(null);
		((EyeColorApp)getApplication()).setImageBitmap(null);
		super.onBackPressed();
	}
	
	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		findViewById(android.R.id.content).setVisibility(View.VISIBLE);
				
		if (requestCode == getSourceRequestCode()) {
	        if (resultCode == RESULT_OK && data != null) {
	        	// The old bitmap is detached from the view before it is recycled, so the view is
	        	// never left holding a recycled bitmap.
	        	image.setImageBitmap(null);
	        	EyeColorApp app = (EyeColorApp) getApplication();
	    		Bitmap bitmap = app.getImageBitmap();
	    		if(bitmap != null)
	    		{
	    			bitmap.recycle();
	    			app.setImageBitmap(null);
	    		}
	    		
	        	app.setImageUri(null);
	        	Uri selectedImageUri = getImageUriFromResultIntent(data);
				if(selectedImageUri != null)
				{
					loadImageFromUri(selectedImageUri);
				}
				else
				{
					onLoadingError();
					finish();
				}
	        } 
	        else {
	        	// A failed or cancelled pick closes the screen only when no earlier image exists;
	        	// a plain cancel closes silently, and any other result code shows the error first.
	        	if(getImageUri() == null)
				{
					if(resultCode != RESULT_CANCELED)
					{
						onLoadingError();				
					}
					finish();
				}
	        }
	    }
	}

	protected void onLoadingError() {
		Toast.makeText(this, "Error while loading image", Toast.LENGTH_LONG).show();	
	}

}
