/*
 * Base for the image screens: it keeps the image URI and bitmap on the application object, runs a
 * LoadImageTask through a TaskManager and routes completion to onTaskComplete, which subclasses
 * extend after calling super. The URI is written to the instance state and reloaded on recreation
 * when no bitmap is held.
 */
package bizo.old.face;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

public abstract class BaseActivity extends Activity {
	private static final String APP_IMAGE_URI_KEY = "image_uri";

	/**
	 * The task last started; kept so onTaskComplete can test its type with instanceof, and set to
	 * null after each completion.
	 */
	protected ITask currentTask;
	protected TaskManager taskManager;
	
	protected Bitmap getImageBitmap() {
		return ((EyeColorApp) getApplication()).getImageBitmap();
	}

	protected Uri getImageUri() {
		return ((EyeColorApp) getApplication()).getImageUri();
	}

	protected void loadImageFromUri(Uri uri) {
		((EyeColorApp) getApplication()).setImageUri(uri);
		currentTask = new LoadImageTask(uri, this);
		taskManager.startTask(currentTask);
	}

	protected void onTaskComplete(TaskResult result) {
		if (currentTask instanceof LoadImageTask) {
			if (result.isSuccessful()) {
				((EyeColorApp) getApplication()).setImageBitmap((Bitmap) result
						.getResult());
			} else {
				Toast.makeText(this, "Error while loading image",
						Toast.LENGTH_LONG).show();
				((EyeColorApp)getApplication()).setImageUri(null);
				// On failure the URI is cleared and the menu is brought forward with CLEAR_TOP,
				// which removes the activities above it.
				Intent intent = new Intent(this, MenuActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		taskManager = new TaskManager(this, new ITaskProgressListener() {
			@Override
			public void onProgress(String txt) {
				
			}
			
			@Override
			public void onComplete(TaskResult taskResult) {
				onTaskComplete(taskResult);
				// Cleared only after onTaskComplete runs, because the overrides check currentTask
				// there.
				BaseActivity.this.currentTask=null;
			}
		});
		
		if (savedInstanceState != null) {
			Uri uri = savedInstanceState.getParcelable(APP_IMAGE_URI_KEY);
			((EyeColorApp) getApplication()).setImageUri(uri);
			// A restored URI triggers a reload only when the application no longer holds a bitmap
			// for it.
			if (uri != null && getImageBitmap() == null) {
				loadImageFromUri(uri);
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable(APP_IMAGE_URI_KEY,
				((EyeColorApp) getApplication()).getImageUri());
		if(taskManager != null && taskManager.isWorking())
			taskManager.dismissDialog();
	}
}
