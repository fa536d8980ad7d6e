/*
 * Supplies AbstractSourceActivity with the picker step: an ACTION_GET_CONTENT request limited to
 * images, sent under request code 1, and the chosen image's URI read from the result's data.
 */
package bizo.old.face;

import android.content.Intent;
import android.net.Uri;

/**
 * Takes the photo from the system picker.
 */
public class GalleryActivity extends AbstractSourceActivity {
	private static final int GALLERY_REQUEST_CODE = 1;

	@Override
	protected void startSourceChooser() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		startActivityForResult(intent, GALLERY_REQUEST_CODE);
	}

	@Override
	protected int getChooseStringId() {
		return R.string.choose_gallery;
	}

	@Override
	protected int getSourceRequestCode() {
		return GALLERY_REQUEST_CODE;
	}

	@Override
	protected Uri getImageUriFromResultIntent(Intent intent) {
		return intent.getData();
	}
}
