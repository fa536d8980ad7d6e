/*
 * Decodes the image at EfektSettings.imageUri so that its longer side is at most the requested
 * height, or 200 pixels when that height is 200 or less; the path given to the constructor only
 * labels the progress message. doInBackground wraps the bitmap in a TaskResult, and onPostExecute
 * delivers it to the listener and clears both. setListener reports progress and hands over a
 * result that finished before any listener was attached.
 */
package bizo.old.face;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import java.io.FileNotFoundException;

public class LoadImageTask1 extends AsyncTask<Void, Void, Void> implements ITask {
	private static final double MEMORY_PART_PER_BITMAP = 4.0;
	
	private Context context;
	private String pathToImage;
	private int s_width=0;
	private int s_height=0;
	private ITaskProgressListener listener;
	private TaskResult result;
	private String loadingMessage;	
	
	public LoadImageTask1(String path, int w, int h, Context context) {
		
		this.pathToImage=path;
		this.context = context;
		this.loadingMessage = "Loading image " + path;
		this.s_width=w;
		this.s_height=h;
	}
	
  /**
   * Exposes AsyncTask.cancel to callers.
   */
  public void  cancelTask(boolean mayInterruptIfRunning) {
  cancel(  mayInterruptIfRunning);
  }
	
	private long getMaxPixelsNumber() {
		long totalPrivateDalvikHeap = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
		// One megabyte of static Dalvik heap
        int staticDalvikHeap = 1024 * 1024;
        // Reserved memory for Dalvik heap - 10% of max heap memory and at least 4 MB
        long dalvikHeapOverhead = Math.max(Runtime.getRuntime().maxMemory() / 10, 4 * 1024 * 1024);
        long freeNativeHeap = Runtime.getRuntime().maxMemory() - (totalPrivateDalvikHeap + staticDalvikHeap + dalvikHeapOverhead);
        		
		long maxPixelsNumber = freeNativeHeap / 4;
		// Same free-heap estimate as the other loader, capped at 1,920,000 pixels.
		if (maxPixelsNumber>1920000) return        1920000;
		else return  maxPixelsNumber;
	}
	
	private double getScale(long pixels, int w, int h) {
		if(w * h < pixels)
			return 1.0;
		else
			return Math.sqrt(1.0 * w * h / pixels);
	}
	
	/**
	 * Opens a fresh stream for each pass, first the bounds pass and then the full or sampled
	 * decode, because decoding consumes the stream.
	 */
	public Bitmap loadBitmap() {
			ContentResolver cr = context.getContentResolver();
			BitmapFactory.Options op = new BitmapFactory.Options();
			op.inJustDecodeBounds = true;
			
			try {
				BitmapFactory.decodeStream(cr.openInputStream(EfektSettings.imageUri), null, op);
			} catch (FileNotFoundException e1) {
				e1.printStackTrace();
			}
			
			double scale=1;
			int outWidth=0;
			int outHeight=0;
			if(op.outWidth == -1 || op.outHeight == -1) {
						return null;
			}
			Log.d("OLD SIZE:", Integer.toString(op.outWidth) + "x" + Integer.toString(op.outHeight));
			
			// Example: a 3000x2000 image with requested height 800 gets scale 3.75 and target
			// 800x533; the prescale is 2, so it is decoded at 1500x1000 and then scaled down with
			// filtering.
			int max_esize = 200;
		   if (this.s_height>200){
			   max_esize = this.s_height;
		   }
			
			// Scale so that the longer side fits the target size
			if ( op.outHeight>op.outWidth){
				
				if ( op.outHeight>max_esize)
				scale=(double)op.outHeight/max_esize;
			}
			else
			{
				if ( op.outWidth>max_esize)
				scale=(double)op.outWidth/max_esize;
			}			
			
			// The image is decoded at full size without scaling only when its longer side is
			// already within the limit.
			if(scale == 1.0)
			{
					op.inJustDecodeBounds = false;
					try {
						return BitmapFactory.decodeStream(cr.openInputStream(EfektSettings.imageUri), null, op);
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					}
			}
				op.inJustDecodeBounds = false;
				outWidth	= (int) (op.outWidth / scale);
				outHeight = (int) (op.outHeight / scale);
				
				int inSampleSize = getPrescale(scale);
			
				Log.d("NEW SIZE:", Integer.toString(outWidth) + "x" + Integer.toString(outHeight));
				op.inSampleSize = inSampleSize ;
				Bitmap b1 = null;
				try {
					b1 = BitmapFactory.decodeStream(cr.openInputStream(EfektSettings.imageUri), null, op);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
				// the power-of-two sample leaves up to twice the target size
				return b1 == null ? null : Bitmap.createScaledBitmap(b1, outWidth, outHeight, true);
}
	

	
	/**
	 * Largest power of two strictly below scale, or 1, which keeps the sampled decode at or above
	 * the target size; 3.75 gives 2.
	 */
	private int getPrescale(double scale) {
		int prescale = 1;
		while (prescale * 2 < scale) {
			prescale *= 2;
		}
		return prescale;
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
		
		Bitmap bitmap = loadBitmap();
		if(bitmap != null) {
			result = new TaskResult(true, true, null);
		} else {
			result = new TaskResult(true, false, "Error while loading image");
		}
		// A failed load stores a null bitmap inside the error result.
		result.setResult(bitmap);
		
		return null;
	}
	
	/**
	 * Without a listener the result stays stored for setListener to deliver.
	 */
	protected void onPostExecute(Void v) {
		if(listener != null) {
			listener.onComplete(result);
			result = null;
			listener = null;
		}
	}

}
