/*
 * Robolectric tests of MenuActivity: the launcher entry and its views, the consent dialog by
 * country, the interstitial before the gallery, the storage permission flow, the camera check, the
 * folder for saved photos, the privacy-policy link and the rating dialog on Back. The shadow
 * TelephonyManager sets the SIM and network country, and setUp uses a country that gets no dialog.
 * Each test starts a menu, clicks a button, runs the main looper and reads the next started
 * activity, dialog, toast or snackbar. The consent answers and the rating flag are stored, so a
 * later MenuActivity in the same test sees them.
 */
package bizo.old.face;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.ads.AdView;
import com.mobile.bizo.common.AppLibraryActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class MenuActivityTest {
	private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// The default country gets no consent dialog, so the other tests are not blocked by it.
		country("jp", "");
	}

	private void country(String sim, String network) {
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setSimCountryIso(sim);
		shadowOf(tm).setNetworkCountryIso(network);
	}

	private MenuActivity start() {
		return Robolectric.buildActivity(MenuActivity.class).setup().get();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The class of the next started activity, or null if none started.
	 */
	private static Class<?> next(MenuActivity a) throws ClassNotFoundException {
		Intent i = shadowOf(a).getNextStartedActivity();
		return i == null ? null : Class.forName(i.getComponent().getClassName());
	}

	@Test
	public void startsLauncherFromManifestWithItsViewsAndNoConsentOutsideList() throws Exception {
		// Resolves the launcher activity from the manifest, so a change to the manifest entry
		// fails this test.
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		ResolveInfo info = app.getPackageManager().resolveActivity(launch, 0);
		assertEquals(MenuActivity.class.getName(), info.activityInfo.name);
		assertTrue(app instanceof EyeColorApp);
		MenuActivity a = Robolectric.buildActivity(MenuActivity.class, launch).setup().get();
		assertSame(app, a.getApplication());
		// Button ids, with their expected labels in the same order.
		int[] ids = {R.id.main_gallery, R.id.main_photo, R.id.gallery1, R.id.privacypolicy};
		String[] labels = {"Gallery", "Photo", "My photos", "Privacy policy"};
		for (int i = 0; i < ids.length; i++) {
			TextView label = a.findViewById(ids[i]);
			assertTrue(label instanceof TextFitTextView);
			assertEquals(labels[i], label.getText().toString());
			assertTrue(label.isShown());
		}
		ViewGroup ad = a.findViewById(R.id.main_adView);
		// The banner container holds an AdView as its first child.
		assertTrue(ad.getChildAt(0) instanceof AdView);
		assertNull(shownDialog(a));
	}

	/** Robolectric's showDialog asks onCreateDialog(id) only; the platform asks onCreateDialog(id, args). */
	private static AlertDialog shownDialog(MenuActivity a) throws Exception {
		Integer id = shadowOf(a).getLastShownDialogId();
		if (id == null) return null;
		// Calls the platform's two-argument onCreateDialog by reflection, with null arguments, and
		// shows the dialog it returns.
		Method create = Activity.class.getDeclaredMethod("onCreateDialog", int.class, Bundle.class);
		create.setAccessible(true);
		AlertDialog dialog = (AlertDialog) create.invoke(a, id, null);
		dialog.show();
		return dialog;
	}

	@Test
	public void consentShownInUnknownOrListedCountryStoredAndNotShownAgain() throws Exception {
		// Cases are SIM then network country. Both empty stands for an unknown country; the others
		// each set one listed code. Only the first case answers Agree.
		String[][] cases = {{"", ""}, {"", "DE"}, {"ee", ""}, {"", "FI"}};
		for (int c = 0; c < cases.length; c++) {
			// Resets the stored answer, so each case starts from no consent.
			AppLibraryActivity.setGDPRAccepted(app, false);
			country(cases[c][0], cases[c][1]);
			AlertDialog dialog = shownDialog(start());
			String text = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
			assertTrue(text, text.contains("privacy policy") && text.contains(app.getString(R.string.gdpr_personalized_data)));
			assertEquals("Agree", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
			assertEquals("Disagree", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
			dialog.getButton(c == 0 ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
			idle();
			assertFalse(dialog.isShowing());
			// Either answer records that the dialog was answered, but personalised ads follow only
			// from Agree.
			assertTrue(AppLibraryActivity.isGDPRAccepted(app));
			assertEquals(c == 0, AppLibraryActivity.isPersonalizedAdsAccepted(app));
			// A second start in the same country shows no dialog.
			assertNull(shownDialog(start()));
		}
	}

	@Test
	public void galleryGoesOnAtOnceWithoutAdAndAfterDismissalWithLoadedOne() throws Exception {
		shadowOf(app).grantPermissions(STORAGE);
		// A network must be present for the interstitial to load.
		assertNotNull(app.getSystemService(android.net.ConnectivityManager.class).getActiveNetworkInfo());
		MenuActivity a = Robolectric.buildActivity(MenuActivity.class).create().start().resume().get();
		// With no ad loaded yet, the first click goes straight to the gallery.
		a.findViewById(R.id.main_gallery).performClick();
		assertEquals(GalleryActivity.class, next(a));
		idle(); // the interstitial loads
		a.findViewById(R.id.main_gallery).performClick();
		// Once an ad has loaded, the click shows it instead of starting the gallery.
		assertNull(next(a));
		idle(); // shown, then dismissed
		assertEquals(GalleryActivity.class, next(a));
	}

	@Test
	public void galleryWithStorageRefusedShowsSnackbarWhoseGrantAsksAgain() {
		MenuActivity a = start();
		a.findViewById(R.id.main_gallery).performClick();
		idle();
		ShadowActivity sa = shadowOf(a);
		ShadowActivity.PermissionsRequest req = sa.getLastRequestedPermission();
		assertArrayEquals(new String[] {STORAGE}, req.requestedPermissions);
		// With the rationale flag set, a denial leads to the snackbar rather than giving up
		// silently.
		shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
		a.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
		idle();
		// Drains the permission-request intents that Robolectric records as started activities.
		for (Intent i; (i = sa.getNextStartedActivity()) != null; )
			assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, i.getAction());
		TextView message = a.findViewById(com.github.mrengineer13.snackbar.R.id.snackMessage);
		assertEquals(a.getString(R.string.permission_storage_needed), message.getText().toString());
		TextView grant = a.findViewById(com.github.mrengineer13.snackbar.R.id.snackButton);
		// Compared ignoring case, so a button that shows its label in capitals still matches.
		assertTrue(a.getString(R.string.permission_grant).equalsIgnoreCase(grant.getText().toString()));
		grant.performClick();
		ShadowActivity.PermissionsRequest again = sa.getLastRequestedPermission();
		// Grant starts a new permission request, not the earlier one.
		assertNotSame(req, again);
		assertArrayEquals(new String[] {STORAGE}, again.requestedPermissions);
	}

	@Test
	public void photoWithoutCameraToastsAndWithOneOpensPhoto() throws Exception {
		shadowOf(app).grantPermissions(STORAGE);
		// With no camera, the click only shows a toast and opens nothing.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, false);
		MenuActivity a = start();
		a.findViewById(R.id.main_photo).performClick();
		idle();
		assertEquals("camera unavailable", ShadowToast.getTextOfLatestToast());
		assertNull(next(a));
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
		a.findViewById(R.id.main_photo).performClick();
		idle();
		assertEquals(PhotoActivity.class, next(a));
	}

	@Test
	public void myPhotosCreatesFolderAndOpensGallery1() throws Exception {
		File folder = new File(Environment.getExternalStorageDirectory(), "OldFace");
		assertFalse(folder.exists());
		MenuActivity a = start();
		a.findViewById(R.id.gallery1).performClick();
		// The click creates the folder before opening Gallery1Activity.
		assertTrue(folder.isDirectory());
		assertEquals(Gallery1Activity.class, next(a));
	}

	@Test
	public void privacyPolicyOpensBrowserOnlyWhenOneIsInstalled() {
		MenuActivity a = start();
		a.findViewById(R.id.privacypolicy).performClick();
		// With no browser that can handle the link, the click starts nothing and does not throw.
		assertNull(shadowOf(a).getNextStartedActivity());
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("http://company.example/privacy-policy_bs.html"));
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new android.content.pm.ActivityInfo();
		browser.activityInfo.packageName = "com.example.browser";
		browser.activityInfo.name = "Browser";
		// Registers a browser for exactly this view intent, so the second click resolves.
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(view, browser);
		a.findViewById(R.id.privacypolicy).performClick();
		Intent started = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals(view.getData(), started.getData());
	}

	@Test
	public void backOffersRatingInStoreAndRemembersIt() {
		MenuActivity a = start();
		a.exitShown = true; // the rate branch, not the random exit ad
		// The hide flag is not yet set on a fresh install.
		assertFalse(a.isHideFlagSet());
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog rate = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(rate.isShowing());
		// The positive button opens the store page for the app's package and records the flag.
		rate.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		Intent market = shadowOf(a).getNextStartedActivity();
		assertEquals(Uri.parse("market://details?id=bizo.old.face"), market.getData());
		assertTrue(a.isHideFlagSet());
		assertTrue(a.isFinishing());
		// A new MenuActivity reads the flag back, so it was stored rather than kept only in
		// memory.
		assertTrue(start().isHideFlagSet());
	}
}
