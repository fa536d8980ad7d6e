/*
 * Shows one photo at a time from the path array and start index passed in the intent. Next and
 * previous buttons wrap around the ends, and a counter shows the position starting from 1. Only
 * one decoded bitmap is held: setImage detaches it from the view, recycles it and decodes the new
 * current path. The zoomable view receives every touch, so pinch and pan reach it directly.
 */
package bizo.old.face;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

public class GalleryPhotosActivity extends Activity {
	
	private String[] photos;
	private int current;
	private Bitmap currentBitmap;
	private ImageViewTouch image;
	private TextView photoNumber;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.photo_gallery);
		currentBitmap = null;
		photos = getIntent().getStringArrayExtra("photos");
		current = getIntent().getIntExtra("current", 0);
		photoNumber = (TextView)findViewById(R.id.photoNumber);
		
		initImageView();
		initNextImage();
		initPreviousImage();
	}
	
	private void initImageView(){
		image = (ImageViewTouch)this.findViewById(R.id.image);
	    image.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Every event is forwarded and consumed, so no other handler sees touches on the
				// image.
				image.onTouchEvent(event);
				return true;
			}
	    	
		});
	    setImage();
	}
	
	private void initNextImage(){
	    ImageView nextButton = (ImageView)this.findViewById(R.id.nextImage);
	    nextButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// Wraps forward: with 3 photos, next at index 2 goes back to 0.
				if(current < photos.length-1){
					current++;
				}else{
					current = 0;
				}
				setImage();
			}
	        	
	    });
	}
	
	private void initPreviousImage(){
	    ImageView previousButton = (ImageView)this.findViewById(R.id.previousImage);
	    previousButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// Wraps backward: previous at index 0 jumps to the last index.
				if(current > 0){
					current--;
				}else{
					current = photos.length-1;
				}
				setImage();
			}
	        	
	    });
	    
	    // setImage also runs from initImageView; each call recycles the previous decode, so the
	    // repeat does not keep two bitmaps.
	    setImage();
	}
	
	private void setImage(){
	    // The view is cleared before the recycle so it never draws a recycled bitmap.
	    image.setImageBitmap(null);
	    if(currentBitmap != null)
	    	currentBitmap.recycle();
	    
	    // The counter starts from 1, e.g. current 0 of 5 photos shows 1 / 5.
	    photoNumber.setText(String.valueOf(current+1) + " / " + String.valueOf(photos.length));
	    // The file is decoded at full size; a null result from an unreadable path leaves the view
	    // empty, and the null check above skips the recycle next time.
	    currentBitmap = BitmapFactory.decodeFile(photos[current]);
	    image.setImageBitmap(currentBitmap);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
	    return super.onTouchEvent(event);
	}
}
