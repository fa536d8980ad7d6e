// Stand-in for the maker's store billing layer (Google Play and Amazon in-app purchases, unlock by
// code or key, the rate prompt): purchases answer unpaid, every unlock is refused, the rate prompt works.
package com.mobile.bizo.billing;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Toast;

import com.batch.android.FailReason;
import com.mobile.bizo.key.BatchActivity;
import com.mobile.bizo.key.BatchActivity.BatchCodeUnlockListener;
import com.mobile.bizo.key.KeyModuleTask;
import com.mobile.bizo.key.KeyModuleTask.KeyModuleResult;

public abstract class AmazonBillingActivity extends Activity {
  private static final String AMAZON_INSTALLER = "com.amazon.venezia";
  private static final String RATE_PREFERENCES_NAME = "RatePreferences";
  private static final String RATE_HIDE_KEY = "hide";

  private final Handler handler = new Handler(Looper.getMainLooper());

  /** No store is reached: the item stays unpaid and the user is told so. */
  public void purchaseItem(String itemName) {
    answerUnpaid(itemName);
  }

  /** No Amazon store is reached: the item stays unpaid and the user is told so. */
  public void purchaseAmazonItem(String sku) {
    answerUnpaid(sku);
  }

  private void answerUnpaid(String item) {
    Toast.makeText(this, "Not purchased: the store is not available (" + item + ")", Toast.LENGTH_LONG).show();
  }

  public boolean isAppFromAmazonAppStore() {
    return AMAZON_INSTALLER.equals(getPackageManager().getInstallerPackageName(getPackageName()));
  }

  /** The app bundles no Amazon billing client; a subclass that has one overrides this. */
  public boolean isAmazonBillingEnabled() {
    return false;
  }

  /**
   * Asks for an unlock code. OK hands it to the licence stand-in, which refuses it; the listener
   * hears onUnlockFailed and, when it returns false, handleBatchError reports the failure.
   */
  public void showBatchUnlockDialog(final boolean showVerifyingDialog, final BatchCodeUnlockListener listener) {
    final EditText codeEdit = new EditText(this);
    codeEdit.setSingleLine(true);
    codeEdit.setHint("Unlock code");
    new AlertDialog.Builder(this).setTitle("Unlock").setMessage("Enter your unlock code.").setView(codeEdit)
        .setPositiveButton(android.R.string.ok, (dialog, which) -> {
          final String code = codeEdit.getText().toString().trim();
          final ProgressDialog verifying = showVerifyingDialog ? ProgressDialog.show(this, null,
              getBatchVeryfingMessage(), true) : null;
          handler.post(() -> {
            if (verifying != null) {
              verifying.dismiss();
            }
            FailReason reason = BatchActivity.redeemCode(code);
            if (listener == null || !listener.onUnlockFailed(code, reason)) {
              handleBatchError(reason);
            }
          });
        }).setNegativeButton(android.R.string.cancel, null).show();
  }

  /** A key holds only letters, digits and dashes. */
  public boolean isUnlockKeyMalformed(String key) {
    return key == null || !key.trim().matches("[A-Za-z0-9-]+");
  }

  /**
   * Checks the key with the licence stand-in, showing verifyingMessage while it runs; the refusal
   * ends in handleUnlockError. extra is not used by the stand-in.
   */
  public void unlockWithKeyAsync(final String appName, final String key, String extra, String verifyingMessage) {
    final ProgressDialog verifying = verifyingMessage != null ? ProgressDialog.show(this, null, verifyingMessage,
        true) : null;
    handler.post(() -> {
      if (verifying != null) {
        verifying.dismiss();
      }
      KeyModuleResult result = KeyModuleTask.checkKey(appName, key);
      handleUnlockError(result);
    });
  }

  protected String getBatchVeryfingMessage() {
    return "Verifying the code...";
  }

  /** Tells the user the key was refused. Returns true as the error is handled. */
  protected boolean handleUnlockError(KeyModuleResult result) {
    Toast.makeText(this, "Unlock failed: " + result.getMessage(), Toast.LENGTH_LONG).show();
    return true;
  }

  /** Tells the user the code was refused. */
  protected void handleBatchError(FailReason failReason) {
    Toast.makeText(this, "Unlock failed: the code was refused (" + failReason + ")", Toast.LENGTH_LONG).show();
  }

  private SharedPreferences getRatePreferences() {
    return getSharedPreferences(RATE_PREFERENCES_NAME, MODE_PRIVATE);
  }

  /** True once the user has rated the app or declined to. */
  public boolean isHideFlagSet() {
    return getRatePreferences().getBoolean(RATE_HIDE_KEY, false);
  }

  private void setHideFlag() {
    getRatePreferences().edit().putBoolean(RATE_HIDE_KEY, true).apply();
  }

  /**
   * Offers to rate the app. Rate opens the store page, No thanks declines; both remember the choice.
   * Later asks again next time. With finishAfterwards the activity finishes once the dialog closes.
   */
  public void showRateDialog(final boolean finishAfterwards) {
    AlertDialog dialog = new AlertDialog.Builder(this).setTitle("Rate this app")
        .setMessage("If you enjoy this app, please rate it in the store.")
        .setPositiveButton("Rate", (d, which) -> {
          setHideFlag();
          try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
          } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "No store app is installed", Toast.LENGTH_SHORT).show();
          }
        }).setNegativeButton("No, thanks", (d, which) -> setHideFlag())
        .setNeutralButton("Later", null).create();
    if (finishAfterwards) {
      dialog.setOnDismissListener(d -> finish());
    }
    dialog.show();
  }
}
