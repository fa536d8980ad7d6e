/*
 * Checks several library helpers under Robolectric: ShareHelper's share options and email intent
 * against share activities registered in the package manager, FileLogObserver reporting to both
 * the log and a LoggerSP, the ACRAlyzer report URI, LinearProgressFloatConverter's two-part
 * mapping, and AppLibraryActivity's upgrade and unlock dialogs. Upgrade records its key,
 * unlock-error and batch-error calls into the test's calls list, which the unlock listener writes
 * into too, so one list shows the order across activity and listener. Dialogs are driven by
 * clicking the latest alert dialog's buttons and idling the main looper.
 */
package com.mobile.bizo.common;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.FileObserver;
import android.widget.EditText;

import com.batch.android.FailReason;
import com.mobile.bizo.applibrary.R;
import com.mobile.bizo.key.BatchActivity.BatchCodeUnlockListener;
import com.mobile.bizo.key.KeyModuleTask.KeyModuleResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class LibraryCallsTest {
  private final Context context = RuntimeEnvironment.getApplication();
  private final List<String> calls = new ArrayList<>();

  private void install(String pkg) {
    ComponentName share = new ComponentName(pkg, pkg + ".Share");
    shadowOf(context.getPackageManager()).addActivityIfNotPresent(share);
    IntentFilter filter = IntentFilter.create(Intent.ACTION_SEND, "image/*");
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    shadowOf(context.getPackageManager()).addIntentFilterForActivity(share, filter);
  }

  @Test
  public void shareOptionsListResolvingAppsInOrderAndEmailFallsBackToMail() {
    install(ShareHelper.PACKAGE_MMS_APP);
    install(ShareHelper.PACKAGE_MAIL_APP);
    install(ShareHelper.PACKAGE_FACEBOOK_APP);
    Uri image = Uri.parse("content://photos/eyes.png");
    List<String> packages = new ArrayList<>();
    List<Integer> icons = new ArrayList<>();
    for (ShareHelper.ShareOption o : ShareHelper.getShareOptions(context, image, "Eyes", "Look")) {
      packages.add(o.intent.getPackage());
      icons.add(o.resIconId);
      assertEquals(Intent.ACTION_SEND, o.intent.getAction());
      assertEquals(image, o.intent.getParcelableExtra(Intent.EXTRA_STREAM));
      assertEquals("Look", o.intent.getStringExtra(Intent.EXTRA_TEXT));
    }
    // The order, Facebook, mail, MMS, differs from the install order, so it comes from
    // ShareHelper.
    assertEquals(Arrays.asList(ShareHelper.PACKAGE_FACEBOOK_APP, ShareHelper.PACKAGE_MAIL_APP,
        ShareHelper.PACKAGE_MMS_APP), packages);
    assertEquals(Arrays.asList(R.drawable.share_fb_selector, R.drawable.share_email_selector,
        R.drawable.share_mms_selector), icons);

    install(ShareHelper.PACKAGE_GOOGLE_GMAIL_APP);
    // With Gmail installed the email intent targets it, and a null text becomes an empty extra.
    Intent email = ShareHelper.getShareToEmail(context, image, null, null);
    assertEquals(ShareHelper.PACKAGE_GOOGLE_GMAIL_APP, email.getPackage());
    assertEquals("", email.getStringExtra(Intent.EXTRA_TEXT));
  }

  @Test
  public void fileLogObserverNamesEventsForEachCallback() throws Exception {
    File dir = Files.createTempDirectory("watched").toFile();
    LoggerSP logger = new LoggerSP(context, "fileLog");
    // Both callbacks get each event: one logs under tag FileLog, the other writes to the LoggerSP
    // prefixed with "T".
    FileLogObserver observer = new FileLogObserver(dir.getPath(), FileObserver.CREATE,
        new FileLogObserver.LogEventCallback("FileLog"), new FileLogObserver.LoggerSPEventCallback(logger, "T"));
    observer.startWatching();
    new File(dir, "a.png").createNewFile();
    // The real file event arrives on the observer's own thread, so the test polls up to 500 times
    // 10 ms.
    for (int i = 0; i < 500 && logger.getLog().isEmpty(); i++) {
      Thread.sleep(10);
    }
    observer.stopWatching();
    assertEquals("T " + dir.getPath() + " : CREATE : a.png", logger.getLog());
    assertEquals(dir.getPath() + " : CREATE : a.png", ShadowLog.getLogsForTag("FileLog").get(0).msg);

    // CREATE (256) plus MODIFY (2) gives 258, which names no single event and is logged as
    // UNKNOWN_258 on the log's second line.
    observer.onEvent(FileObserver.CREATE | FileObserver.MODIFY, "b");
    assertEquals("T " + dir.getPath() + " : UNKNOWN_258 : b", logger.getLog().split("\n")[1]);
  }

  @Test
  public void acralyzerReportsAndCredentialsGoOverHttps() {
    assertEquals("https://" + AppLibraryApp.MINTHOST_IP + ":6984/crashes/_design/acra-storage/_update/report",
        AppLibraryApp.getACRAlyzerFormUri("crashes"));
  }

  @Test
  public void linearProgressFloatConverterFollowsItsExample() {
    // With points 0, 2 and 10, progress 0 to 50 of 100 covers 0 to 2 and 50 to 100 covers 2 to 10:
    // 25 gives 1, 75 gives 6, and a value below 0 gives progress 0.
    LinearProgressFloatConverter c = new LinearProgressFloatConverter(0, 2, 10);
    assertEquals(1f, c.progressToValue(25, 100), 1e-5);
    assertEquals(6f, c.progressToValue(75, 100), 1e-5);
    assertEquals(25, c.valueToProgress(1f, 100));
    assertEquals(75, c.valueToProgress(6f, 100));
    assertEquals(0, c.valueToProgress(-1f, 100));
  }

  /**
   * Public and static so Robolectric can build it; each override records the call and then runs
   * the library's own handling.
   */
  public static class Upgrade extends AppLibraryActivity {
    /**
     * Set by upgrade after setup.
     */
    List<String> calls;

    @Override
    public void unlockWithKeyAsync(String appName, String key, String extra, String verifyingMessage) {
      calls.add("key " + appName + " " + key);
      super.unlockWithKeyAsync(appName, key, extra, verifyingMessage);
    }

    @Override
    protected boolean handleUnlockError(KeyModuleResult result) {
      calls.add("unlockError");
      return super.handleUnlockError(result);
    }

    @Override
    protected void handleBatchError(FailReason failReason) {
      calls.add("batchError " + failReason);
      super.handleBatchError(failReason);
    }
  }

  private final BatchCodeUnlockListener listener = new BatchCodeUnlockListener() {
    public void onUnlockSuccess(String code) { calls.add("UNLOCKED"); }
    public boolean onUnlockFailed(String code, FailReason reason) { calls.add("failed " + code); return false; }
    public void onRestoreNeeded(String code) { calls.add("restore"); }
  };

  private Upgrade upgrade() {
    Upgrade activity = Robolectric.buildActivity(Upgrade.class).setup().get();
    activity.calls = calls;
    return activity;
  }

  private void click(int button) {
    // Idling after the click runs work the dialog posted.
    ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
    ShadowLooper.idleMainLooper();
  }

  @Test
  public void upgradeDialogBuyAnswersUnpaid() {
    // The positive button buys; with no store available the result is a toast naming the product.
    upgrade().showUpgradeToFullVersionDialog("full", "amazon.full");
    click(AlertDialog.BUTTON_POSITIVE);
    assertEquals("Not purchased: the store is not available (full)", ShadowToast.getTextOfLatestToast());
  }

  private void unlock(String appName, String code) {
    upgrade().showUpgradeToFullVersionWithUnlockDialog("full", false, listener, appName);
    // The neutral button opens code entry, whose dialog view is an EditText.
    click(AlertDialog.BUTTON_NEUTRAL);
    ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText(code);
    click(AlertDialog.BUTTON_POSITIVE);
  }

  @Test
  public void unlockCodeIsRefusedAndEndsInErrorHandling() {
    // With an app name the code goes through unlockWithKeyAsync, then unlock-error handling, then
    // batch-error handling with INVALID_CODE.
    unlock("EyeColor", "ABC-123");
    assertEquals(Arrays.asList("key EyeColor ABC-123", "unlockError", "batchError INVALID_CODE"), calls);
    calls.clear();
    // Without an app name the listener's onUnlockFailed runs instead, followed by the same batch
    // error and a toast.
    unlock(null, "ABC-123");
    assertEquals(Arrays.asList("failed ABC-123", "batchError INVALID_CODE"), calls);
    assertEquals("Unlock failed: the code was refused (INVALID_CODE)", ShadowToast.getTextOfLatestToast());
  }
}
