/*
 * Decodes an image into an RGB_565 bitmap sized to an estimate of free heap. When the URI scheme
 * is http or https, the image is first downloaded into the public downloads directory, and
 * landscape images are turned upright by a 90 degree rotation. doInBackground stores a TaskResult
 * carrying the bitmap, and onPostExecute hands it to the listener and then drops both references.
 * A listener attached late through setListener gets the progress message at once, plus the stored
 * result if the task already finished without one.
 */
package bizo.old.face;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class LoadImageTask extends AsyncTask<Void, Void, Void> implements ITask {
	/**
	 * Share of the pixel budget given to the final bitmap: loadBitmap aims for a quarter of
	 * getMaxPixelsNumber, which leaves the rest for the intermediate decoded copy.
	 */
	private static final double MEMORY_PART_PER_BITMAP = 4.0;
	
	private Context context;
	private Uri srcUri;
	private Uri dstUri;
	private ITaskProgressListener listener;
	private TaskResult result;
	private String loadingMessage;
	
	public LoadImageTask(Uri src, Context context) {
		this.context = context;
		this.srcUri = src;
		this.loadingMessage = "Loading image " + src;
	}
	
	/**
	 * Estimates free heap as max memory minus used memory, 1 MB and a reserve, then divides by 4
	 * bytes per pixel; max 64 MB with 20 MB used gives 64 - 20 - 1 - 6.4 = 36.6 MB, about 9.6
	 * million pixels.
	 */
	private long getMaxPixelsNumber() {
		long totalPrivateDalvikHeap = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
		// One megabyte of static Dalvik heap
        int staticDalvikHeap = 1024 * 1024;
        // Reserved memory for Dalvik heap - 10% of max heap memory and at least 4 MB
        long dalvikHeapOverhead = Math.max(Runtime.getRuntime().maxMemory() / 10, 4 * 1024 * 1024);
        long freeNativeHeap = Runtime.getRuntime().maxMemory() - (totalPrivateDalvikHeap + staticDalvikHeap + dalvikHeapOverhead);
        		
		return freeNativeHeap / 4;
	}
	
	/**
	 * Returns the linear factor that brings w*h down to the budget: 12M pixels against a 3M budget
	 * gives sqrt(4) = 2, and images under budget keep factor 1.
	 */
	private double getScale(long pixels, int w, int h) {
		if(w * h < pixels)
			return 1.0;
		else
			return Math.sqrt(1.0 * w * h / pixels);
	}
	
	private Bitmap loadBitmap(Uri imageUri) {
		InputStream is = null;
		try {
			try {
				is = context.getContentResolver().openInputStream(imageUri);
			} catch (FileNotFoundException e) {
				return null;
			}
		
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(is, null, options);
			if(options.outWidth == -1 || options.outHeight == -1) {
				return null;
			}
			options.inJustDecodeBounds = false;
			options.inPreferredConfig = Bitmap.Config.RGB_565;
			
			// Reopen the stream, as the bounds pass has already consumed it
			try {
				is.close();
			} catch (Exception ex) {
				// Ignored
			}
			
			try {
				is = context.getContentResolver().openInputStream(imageUri);
			} catch (FileNotFoundException e) {
				return null;
			}
	
			long maxPixelsNumber = getMaxPixelsNumber();
			long pixels = (long) (maxPixelsNumber / MEMORY_PART_PER_BITMAP);
			double scale = getScale(pixels, options.outWidth, options.outHeight);
			if(scale == 1.0)
				return BitmapFactory.decodeStream(is, null, options);
			else {
				int w = (int) (options.outWidth / scale);
				int h = (int) (options.outHeight / scale);
				
				int inSampleSize = getPrescale(scale);
				
				// If the decoded and the scaled bitmap would not fit together,
				// decode with a coarser sample size and skip scaling.
				if(options.outWidth / inSampleSize *options.outHeight / inSampleSize + w * h > maxPixelsNumber) {
					// For a 4000x3000 image and a 12M-pixel budget (target 3M, scale 2) the
					// prescale is 1, so 12M decoded plus 3M scaled exceeds the budget, and the
					// image is instead decoded at sample size 2, 2000x1500, with no scaling pass.
					options.inSampleSize = inSampleSize * 2;
					return BitmapFactory.decodeStream(is, null, options);
				} else {
					// 1. Decode
					options.inSampleSize = inSampleSize;
					Bitmap b1 = BitmapFactory.decodeStream(is, null, options);
					if(b1 == null)
						return null;
					// 2. Scale
					Bitmap b2 = Bitmap.createScaledBitmap(b1, w, h, false);
					// 3. Clean up
					b1.recycle();
					System.gc();
					// 4. Return result
					return b2;
				}
			}
		} finally {
			if (is != null)
				try {
					is.close();
				} catch (IOException e) {
					// Ignored
				}
		}
	}
	
	/**
	 * Finds the largest power of two strictly below scale, or 1, so the sampled decode is never
	 * smaller than the target; scale 5 gives 4 and scale 4 gives 2.
	 */
	private int getPrescale(double scale) {
		int prescale = 1;
		while (prescale * 2 < scale) {
			prescale *= 2;
		}
		return prescale;
	}
	
	private Uri downloadBitmap(Uri uri) {
		File dst = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		dst.mkdirs();
		
		File downloadedFile;
		try {
			downloadedFile = FileDownloader.download(context, uri, dst);
		} catch (IOException e) {
			Log.e(LoadImageTask.class.getSimpleName(), "Bitmap downloading has failed", e);
			return null;
		}
		
		return Uri.fromFile(downloadedFile);
	}
	
	@Override
	public void start() {
		execute((Void) null);
	}

	@Override
	public void setListener(ITaskProgressListener l) {
		this.listener = l;
		
		if(listener != null) {
			listener.onProgress(loadingMessage);
			
			if(result != null) {
				// Before onPostExecute the result may still lack its bitmap; onPostExecute delivers it
				if(result.isCompleted() && getStatus() == Status.FINISHED)
					listener.onComplete(result);
			}
		}
	}

	@Override
	protected Void doInBackground(Void... params) {
		// A URI with no scheme yields null here, which fails both comparisons and is loaded
		// directly.
		String protocol = srcUri.getScheme();
		if("http".equalsIgnoreCase(protocol) || "https".equalsIgnoreCase(protocol)) {
			dstUri = downloadBitmap(srcUri);
			if(dstUri == null) {
				result = new TaskResult(true, false, "Error while downloading image");
				return null;
			}
		} else {
			dstUri = srcUri;
		}
		
		Bitmap bitmap = loadBitmap(dstUri);
		if(bitmap != null) {
			result = new TaskResult(true, true, null);

			// Rotate bitmap if it is in landscape orientation
			if (bitmap.getWidth() > bitmap.getHeight()) {
				Matrix matrix = new Matrix();
				matrix.preRotate(90);
				Bitmap rotatedBmp = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
						bitmap.getHeight(), matrix, false);
				// createBitmap can return the source bitmap itself, so the original is recycled
				// only when a new bitmap was made.
				if (bitmap != rotatedBmp) {
					bitmap.recycle();
					bitmap = rotatedBmp;
				}
			} 
		} else {
			result = new TaskResult(true, false, "Error while loading image");
		}
		result.setResult(bitmap);
		
		return null;
	}
	
	/**
	 * Runs on the UI thread after doInBackground; when no listener is attached the result is kept
	 * so setListener can deliver it later.
	 */
	protected void onPostExecute(Void v) {
		if(listener != null) {
			listener.onComplete(result);
			result = null;
			listener = null;
		}
	}

}
