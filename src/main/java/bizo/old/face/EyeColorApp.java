package bizo.old.face;

import android.graphics.Bitmap;
import android.net.Uri;

import com.mobile.bizo.common.AppLibraryApp;

/**
 * The application object. It holds the chosen image URI and its loaded bitmap for all screens.
 */
public class EyeColorApp extends AppLibraryApp {
	private Uri imageUri;
	private Bitmap imageBitmap;

	public Uri getImageUri() {
		return imageUri;
	}

	public void setImageUri(Uri imageUri) {
		this.imageUri = imageUri;
	}

	public Bitmap getImageBitmap() {
		return imageBitmap;
	}

	public void setImageBitmap(Bitmap imageBitmap) {
		this.imageBitmap = imageBitmap;
	}
}
