/*
 * Fills each grid cell with a thumbnail loaded by LoadImageTask1 from the file path at that
 * position, sized from the screen's shorter and longer sides. Rows are reused through convertView
 * when the grid supplies one.
 */
package bizo.old.face;

import android.content.Context;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import java.io.File;

public class GalleryAdapter extends ArrayAdapter<String>{
	
	public Context context;
	private String[] images;
	DisplayMetrics dm;
	
	public GalleryAdapter(Context context, int textViewResourceId, String[] images, DisplayMetrics dm) {
		super(context, textViewResourceId, images);
		this.context = context;
		this.images = images;
		this.dm = dm;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null) {
			LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.gallery_row_layout, null);
		}
		Log.d("GalleryAdapter",images[position]);
		ImageView imageView = (ImageView)v.findViewById(R.id.imageView1);
		// Each getView call overwrites this shared static with the row being drawn, so it ends up
		// holding whichever cell was bound last.
		EfektSettings.imageUri = Uri.fromFile(new File(images[position]));
		// w gets the shorter and h the longer screen side
		int w = dm.heightPixels;
		int h = dm.widthPixels;
		if (w>h){
			int temp = h;
			h = w;
			w = temp;
		}
		// loadBitmap is called directly and its result set at once, so binding a row waits for it
		// to return.
		LoadImageTask1 image = new LoadImageTask1(images[position],w,h, context);
		
		imageView.setImageBitmap(image.loadBitmap());
		return v;
	}
	

	private void initImageViewTouch(){
		
	}
	  
}
