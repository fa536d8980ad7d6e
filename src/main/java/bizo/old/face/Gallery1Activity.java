/*
 * Lists the files in the OldFace folder on external storage, turns their names into absolute paths
 * and shows them in a grid through GalleryAdapter. Tapping a cell opens GalleryPhotosActivity with
 * the full path array and the tapped index, so the viewer can page through every photo.
 * getFilesFromFolder must run before initGallery, since the adapter and the click handler both
 * read files.
 */
package bizo.old.face;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import java.io.File;

public class Gallery1Activity extends Activity{
	protected String[] files;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.gallery_layout);
		getFilesFromFolder();
		initGallery();
	}
	
	private void getFilesFromFolder() {
	    
		String storagePath = Environment.getExternalStorageDirectory().getAbsolutePath();
		
		File f = new File(storagePath+"/OldFace/");
		files = f.list();
		// the folder may not exist yet
		if (files == null)
		{
			files = new String[0];
		}
		// An empty folder only shows a notice; the grid is still set up, with no cells.
		if (files.length <= 0)
		{
			Toast.makeText(getApplicationContext(), "You do not have any photos in gallery.", Toast.LENGTH_LONG).show();
		}
		// Names are replaced in place by full paths, e.g. a.jpg becomes the storage path followed
		// by /OldFace/a.jpg.
		for (int i= 0; i< files.length; i++)
		{
			files[i] = f.getAbsolutePath()+"/"+files[i] ;
		}
	}
	
	private void initGallery(){
		GridView gv = (GridView)findViewById(R.id.galleryView);
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);  
		gv.setAdapter(new GalleryAdapter(getApplicationContext(),R.layout.gallery_row_layout, files, dm));
		gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(getApplicationContext(),GalleryPhotosActivity.class);
				intent.putExtra("photos", files);
				intent.putExtra("current", position);
				startActivity(intent);
			}
		});		
	}
}
