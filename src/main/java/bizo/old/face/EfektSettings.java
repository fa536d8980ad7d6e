/*
 * Static fields shared process-wide: an image URI and bitmap, a brightness, two position and
 * radius sets, a power and a path.
 */
package bizo.old.face;

import android.graphics.Bitmap;
import android.net.Uri;

public class EfektSettings {
	
	public static Uri imageUri;
	public static int bright;
	public static Bitmap bitmap;
	public static float efektX1;
	public static float efektY1;
	public static float radius1;
	public static float efektX;
	public static float efektY;
	public static float radius;
	public static int power;
	public static String path = "";

}
