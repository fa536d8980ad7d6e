package bizo.old.face;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import java.io.File;

/**
 * Takes the photo from the camera. The camera app writes it to a file of this app, shared with
 * it through the FileProvider declared in the manifest.
 */
public class PhotoActivity extends AbstractSourceActivity {
	private static final int CAMERA_REQUEST_CODE = 2;

	public static boolean isCameraAvailable(Context context) {
		return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
	}

	private Uri getOutputUri() {
		File photo = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), "photo.jpg");
		photo.getParentFile().mkdirs();
		return FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", photo);
	}

	@Override
	protected void startSourceChooser() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, getOutputUri());
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		startActivityForResult(intent, CAMERA_REQUEST_CODE);
	}

	@Override
	protected int getChooseStringId() {
		return R.string.choose_photo;
	}

	@Override
	protected int getSourceRequestCode() {
		return CAMERA_REQUEST_CODE;
	}

	/**
	 * Camera apps given EXTRA_OUTPUT often return no Intent; the photo is at the output Uri anyway.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data != null ? data : new Intent());
	}

	@Override
	protected Uri getImageUriFromResultIntent(Intent intent) {
		return getOutputUri();
	}
}
