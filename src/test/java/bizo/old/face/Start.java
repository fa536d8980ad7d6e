/*
 * Finds the launcher activity through the package manager with a MAIN and LAUNCHER intent limited
 * to the app's package, and builds it with Robolectric from that intent. printTexts walks the
 * activity's window and, if one is showing, the latest dialog's window, printing each visible
 * non-empty text. The activity's decor view is then drawn into a bitmap of its laid-out size and
 * written as PNG.
 */
package bizo.old.face;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;

/**
 * The start, not part of the test run: the application from the manifest, then its LAUNCHER
 * activity, as a device starts them. Prints the texts on screen and writes target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() throws Exception {
		android.content.Context app = RuntimeEnvironment.getApplication();
		// Setting the package limits resolution to this app's own activities.
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		ResolveInfo info = app.getPackageManager().resolveActivity(launch, 0);
		System.out.println("Application: " + app.getClass().getName() + ", launcher: " + info.activityInfo.name);
		Activity activity = Robolectric.buildActivity(
				Class.forName(info.activityInfo.name).asSubclass(Activity.class), launch).setup().get();
		View root = activity.getWindow().getDecorView();
		printTexts(root);
		// A dialog has its own window, outside the activity's decor view, so its texts are printed
		// separately.
		if (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing())
			printTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
		// The bitmap takes the root's laid-out size; createBitmap throws if either side is zero.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		FileOutputStream out = new FileOutputStream("target/start.png");
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Screenshot: target/start.png");
	}

	private static void printTexts(View view) {
		// Buttons and edit fields are TextView subclasses, so their visible text prints too; empty
		// or hidden views are skipped.
		if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0)
			System.out.println("  " + ((TextView) view).getText());
		// Depth-first, children in order, so the printed texts follow the view tree.
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				printTexts(((ViewGroup) view).getChildAt(i));
	}
}
