/*
 * Base activity that adds three things to the billing activity it extends: an upgrade dialog that
 * buys an item or unlocks with a Batch code, cookie and GDPR consent dialogs, and callbacks for
 * runtime permission requests. The upgrade dialog's Batch unlock can fall back to a key-based
 * unlock; any Batch failure stored in that fallback is then reported by handleUnlockError. The
 * consent dialogs are shown through the activity's managed dialogs (showDialog and
 * onCreateDialog). Their results are kept as boolean flags in one private SharedPreferences file.
 * Each permission request gets its own request code, stored in a map until its result arrives.
 */
package com.mobile.bizo.common;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.content.DialogInterface.OnShowListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.batch.android.FailReason;
import com.github.mrengineer13.snackbar.SnackBar;
import com.mobile.bizo.applibrary.R;
import com.mobile.bizo.billing.AmazonBillingActivity;
import com.mobile.bizo.key.BatchActivity.BatchCodeUnlockListener;
import com.mobile.bizo.key.KeyModuleTask.KeyModuleResult;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public abstract class AppLibraryActivity extends AmazonBillingActivity {
  /**
   * Lowercase country codes checked by isCookiesRequired; both the cookie and the GDPR dialog
   * depend on whether the user's country is in this list.
   */
  public static final String[] EU_COUNTRIES = new String[] { "at", "be", "bg", "hr", "cy", "cz", "dk", "ee", "fi", "fr", "de", "gr",
      "hu", "ie", "it", "lv", "lt", "lu", "mt", "nl", "pl", "pt", "ro", "sk", "si", "es", "se", "gb", "us" };

  /**
   * Creates dialog asking user to upgrade to full version with unlocking via Batch too.
   */
  protected void showUpgradeToFullVersionWithUnlockDialog(String billingItemName, boolean showUnlockVeryfingDialog,
      final BatchCodeUnlockListener unlockListener, String appName) {
    showUpgradeToFullVersionWithUnlockDialog(billingItemName, null, showUnlockVeryfingDialog, unlockListener, appName);
  }

  /**
   * Creates dialog asking user to upgrade to full version with unlocking via Batch too. This method also allows to add
   * amazon item sku for separated amazon billing inside amazon store.
   */
  protected void showUpgradeToFullVersionWithUnlockDialog(String billingItemName, String amazonSku,
      boolean showUnlockVeryfingDialog, final BatchCodeUnlockListener unlockListener, String appName) {
    showUpgradeToFullVersionDialog(billingItemName, amazonSku, true, showUnlockVeryfingDialog, unlockListener, appName);
  }

  /**
   * Creates dialog asking user to upgrade to full version.
   */
  protected void showUpgradeToFullVersionDialog(String billingItemName) {
    showUpgradeToFullVersionDialog(billingItemName, null);
  }

  /**
   * Creates dialog asking user to upgrade to full version. This method also allows to add amazon item sku for separated
   * amazon billing inside amazon store.
   */
  protected void showUpgradeToFullVersionDialog(String billingItemName, String amazonSku) {
    showUpgradeToFullVersionDialog(billingItemName, amazonSku, false, false, null, null);
  }

  protected static final int UPGRADE_TO_FULL_VERSION_DIALOG_ID = 48912421;
  protected static final int COOKIES_DIALOG_ID = 48912422;
  protected static final int GDPR_DIALOG_ID = 48912423;

  /**
   * Builds and shows the upgrade dialog each time it is called, keeping the latest one in
   * upgradeDialog. When withUnlock is true, it adds an extra message paragraph and a neutral
   * button that opens the Batch code dialog.
   */
  private synchronized void showUpgradeToFullVersionDialog(final String billingItemName, final String amazonSku,
      boolean withUnlock, final boolean showUnlockVeryfingDialog, final BatchCodeUnlockListener unlockListener,
      final String appName) {
    String message = getUpgradeToFullVersionBuyMessage(billingItemName);
    if (withUnlock) {
      message += "\n\n" + getString(R.string.upgrade_dialog_message_unlock);
    }

    Builder dialogBuilder = new Builder(this).setTitle(R.string.upgrade_dialog_title).setMessage(message)
        .setPositiveButton(R.string.upgrade_dialog_buy, new OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            // Amazon billing is used only when an Amazon SKU was given, the app came from the
            // Amazon store and Amazon billing is enabled; in every other case the regular item is
            // bought.
            if (amazonSku != null && isAppFromAmazonAppStore() && isAmazonBillingEnabled()) {
              purchaseAmazonItem(amazonSku);
            } else {
              purchaseItem(billingItemName);
            }
          }
        }).setNegativeButton(R.string.upgrade_dialog_cancel, null);

    if (withUnlock) {
      dialogBuilder.setNeutralButton(R.string.upgrade_dialog_unlock, new OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          showBatchUnlockDialog(showUnlockVeryfingDialog, new BatchCodeUnlockListener() {
            @Override
            public void onUnlockSuccess(String code) {
              if (unlockListener != null) {
                unlockListener.onUnlockSuccess(code);
              }
            }

            @Override
            public boolean onUnlockFailed(String code, FailReason failReason) {
              // A well-formed code that Batch rejected is retried as a key unlock when appName is
              // known. The Batch reason is stored first so handleUnlockError can report it if the
              // key unlock also fails. Returning true marks the failure as handled, so the
              // caller's listener is not asked.
              if (appName != null && !isUnlockKeyMalformed(code)) {
                batchUnlockFailReason = failReason;
                unlockWithKeyAsync(appName, code, "", getBatchVeryfingMessage());
                return true;
              } else if (unlockListener != null) {
                return unlockListener.onUnlockFailed(code, failReason);
              } else {
                return false;
              }

            }

            @Override
            public void onRestoreNeeded(String code) {
              if (unlockListener != null) {
                unlockListener.onRestoreNeeded(code);
              }
            }
          });
        }
      });
    }

    upgradeDialog = dialogBuilder.create();
    upgradeDialog.show();
  }

  /**
   * Hook for the buy text of the upgrade dialog; the base version ignores the item name and always
   * returns the same string resource.
   */
  protected String getUpgradeToFullVersionBuyMessage(final String billingItemName) {
    return getString(R.string.upgrade_dialog_message_buy);
  }

  private AlertDialog upgradeDialog;

  /**
   * Reports the Batch failure kept from the unlock fallback instead of the key-module error.
   * Clearing it means a later, unrelated unlock error goes to the superclass again.
   */
  @Override
  protected boolean handleUnlockError(KeyModuleResult result) {
    if (batchUnlockFailReason != null) {
      handleBatchError(batchUnlockFailReason);
      batchUnlockFailReason = null;
      return true;
    } else
      return super.handleUnlockError(result);
  }

  private FailReason batchUnlockFailReason;

  @Override
  protected Dialog onCreateDialog(int id, Bundle args) {
    if (id == COOKIES_DIALOG_ID) {
      return createCookiesInfoDialog(this);
    } else if (id == GDPR_DIALOG_ID) {
      return createGDPRDialog(this);
    }
    return super.onCreateDialog(id, args);
  }

  /**
   * Returns true only when the cookie dialog was actually requested. It returns false outside the
   * listed countries, after consent was given, or while the activity is finishing.
   */
  public boolean showCookiesInfoDialogIfNecessary() {
    if (!isCookiesRequired(this)) {
      return false;
    }
    if (!isCookiesAccepted(this) && !isFinishing()) {
      showDialog(COOKIES_DIALOG_ID);
      return true;
    }
    return false;
  }

  public static AlertDialog createCookiesInfoDialog(final Activity activity) {
    return createCookiesInfoDialog(activity, R.string.info_popup_message, android.R.string.ok);
  }

  /**
   * Tapping OK stores the cookie consent. Cancelling with back finishes the activity, so the user
   * cannot go on without accepting.
   */
  public static AlertDialog createCookiesInfoDialog(final Activity activity, int messageResId, int okButtonResId) {

    final AlertDialog cookiesDialog = new AlertDialog.Builder(activity).setMessage(messageResId)
        .setPositiveButton(okButtonResId, new OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            setCookiesAccepted(activity, true);
          }
        }).setOnCancelListener(new OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            activity.finish();
          }
        }).create();

    // Touching outside does not cancel, so only the button or back closes the dialog.
    cookiesDialog.setCanceledOnTouchOutside(false);
    // The message TextView is looked up only once the dialog is shown, then made to follow links
    // so the links in the message can be tapped.
    cookiesDialog.setOnShowListener(new OnShowListener() {
      @Override
      public void onShow(DialogInterface dialog) {
        TextView textView = (TextView) cookiesDialog.findViewById(android.R.id.message);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
      }
    });

    return cookiesDialog;

  }

  /**
   * Same rule as showCookiesInfoDialogIfNecessary, applied to the GDPR flag and dialog.
   */
  public boolean showGDPRDialogIfNecessary() {
    if (!isGDPRRequired(this)) {
      return false;
    }
    if (!isGDPRAccepted(this) && !isFinishing()) {
      showDialog(GDPR_DIALOG_ID);
      return true;
    }
    return false;
  }

  public static AlertDialog createGDPRDialog(final Activity activity) {
    String privacyUrl = ((AppLibraryApp) activity.getApplication()).getPrivacyPolicyUrl();
    // The privacy policy URL from the application is put into the HTML message, and the
    // personalized-data paragraph is added after a blank line.
    CharSequence message = Html.fromHtml(activity.getString(R.string.gdpr_message, privacyUrl));
    message = TextUtils.concat(message, "\n\n",
        Html.fromHtml(activity.getString(R.string.gdpr_personalized_data)));
    final AlertDialog gdprDialog = new AlertDialog.Builder(activity).setMessage(message)
        .setPositiveButton(R.string.gdpr_agree, new OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            setGDPRAccepted(activity, true);
            setPersonalizedAdsAccepted(activity, true);
            if(activity instanceof AppLibraryActivity) {
              ((AppLibraryActivity)activity).onGDPRAccepted();
            }
          }
        }).setNegativeButton(R.string.gdpr_disagree, new OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            // Disagreeing still marks GDPR as answered, so the dialog is not shown again; only the
            // personalized-ads flag differs from the agree button.
            setGDPRAccepted(activity, true);
            setPersonalizedAdsAccepted(activity, false);
            if(activity instanceof AppLibraryActivity) {
              ((AppLibraryActivity)activity).onGDPRAccepted();
            }
          }
        }).setCancelable(false).create();

    // Together with setCancelable(false), the dialog can only be closed by one of its two buttons.
    gdprDialog.setCanceledOnTouchOutside(false);
    gdprDialog.setOnShowListener(new OnShowListener() {
      @Override
      public void onShow(DialogInterface dialog) {
        TextView textView = (TextView) gdprDialog.findViewById(android.R.id.message);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
      }
    });

    return gdprDialog;
  }

  /**
   * All consent flags share this one private preferences file; every getter defaults to false, so
   * nothing counts as accepted until a setter stores true.
   */
  private static SharedPreferences getCookiesPreferences(Context context) {
    return context.getSharedPreferences(COOKIES_PREFERENCES_NAME, Context.MODE_PRIVATE);
  }

  private static final String COOKIES_PREFERENCES_NAME = "CookiesPreferences";
  private static final String COOKIES_ACCEPTED_KEY = "Accepted";
  private static final String GDPR_ACCEPTED_KEY = "gdprAccepted";
  private static final String PERSONALIZED_ADS_ACCEPTED_KEY = "personalizedAdsAccepted";

  public static boolean isCookiesAccepted(Context context) {
    return getCookiesPreferences(context).getBoolean(COOKIES_ACCEPTED_KEY, false);
  }

  public static void setCookiesAccepted(Context context, boolean value) {
    // apply() writes in the background, but the in-memory preferences already hold the value, so a
    // following read sees it.
    getCookiesPreferences(context).edit().putBoolean(COOKIES_ACCEPTED_KEY, value).apply();
  }

  public static boolean isGDPRAccepted(Context context) {
    return getCookiesPreferences(context).getBoolean(GDPR_ACCEPTED_KEY, false);
  }

  public static void setGDPRAccepted(Context context, boolean value) {
    getCookiesPreferences(context).edit().putBoolean(GDPR_ACCEPTED_KEY, value).apply();
  }

  public static boolean isPersonalizedAdsAccepted(Context context) {
    return getCookiesPreferences(context).getBoolean(PERSONALIZED_ADS_ACCEPTED_KEY, false);
  }

  public static void setPersonalizedAdsAccepted(Context context, boolean value) {
    getCookiesPreferences(context).edit().putBoolean(PERSONALIZED_ADS_ACCEPTED_KEY, value).apply();
  }

  /**
   * Consent is required when the telephony country is unknown (null) or is in EU_COUNTRIES.
   */
  public static boolean isCookiesRequired(Context context) {
    String countryCode = LocaleHelper.getUserCountryFromTelephony(context);
    if (countryCode == null) {
      return true; // unknown country
    } else {
      // The code is lowercased with Locale.US before lookup, e.g. "PL" becomes "pl" and matches,
      // while "JP" becomes "jp" and does not.
      return Arrays.asList(EU_COUNTRIES).contains(countryCode.toLowerCase(Locale.US));
    }
  }

  /**
   * GDPR uses exactly the same country rule as cookies.
   */
  public static boolean isGDPRRequired(Context context) {
    return isCookiesRequired(context);
  }

  /**
   * Empty hook, called after either GDPR button when the dialog belongs to this activity type.
   */
  protected void onGDPRAccepted() {

  }

  protected boolean isPermissionGranted(String permission) {
    return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
  }

  protected boolean isWriteExternalPermissionGranted() {
    return isPermissionGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE);
  }

  public interface PermissionCallback {
    void onRequestPermissionResult(String[] permissions, int[] grantResults);
  }

  /**
   * Next request code to hand out, kept in the range 0 to MAX_PERMISSION_REQUEST_CODE - 1.
   */
  private int nextPermissionRequestCode;
  private static final int MAX_PERMISSION_REQUEST_CODE = 1024;
  /**
   * Callbacks waiting for a permission result, keyed by request code; each entry is removed when
   * its result arrives.
   */
  private Map<Integer, PermissionCallback> permissionCallbacks = new HashMap<Integer, PermissionCallback>();

  /**
   * A null callback is allowed; its slot is simply skipped when the result comes back.
   */
  protected void requestPermissions(PermissionCallback permissionCallback, String... permissions) {
    int requestCode = nextPermissionRequestCode;
    permissionCallbacks.put(requestCode, permissionCallback);
    // Codes wrap around, e.g. after 1023 the next code is 0. An entry still waiting under a reused
    // code is replaced by put.
    nextPermissionRequestCode = (requestCode + 1) % MAX_PERMISSION_REQUEST_CODE;
    ActivityCompat.requestPermissions(this, permissions, requestCode);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
      @NonNull int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    // remove both looks up and drops the callback, so each result is delivered at most once.
    PermissionCallback permissionCallback = permissionCallbacks.remove(requestCode);
    if (permissionCallback != null) {
      permissionCallback.onRequestPermissionResult(permissions, grantResults);
    }
  }

  /**
   * Returns true and runs allowCallback at once when the permission is already held. Otherwise it
   * returns false and runs one callback later, when the result arrives. allowCallback must not be
   * null; disallowCallback may be.
   */
  protected boolean requestPermissionOrRun(final String permission, final Runnable allowCallback,
      final Runnable disallowCallback) {
    if (isPermissionGranted(permission)) {
      allowCallback.run();
      return true;
    } else {
      PermissionCallback permissionCallback = new PermissionCallback() {
        @Override
        public void onRequestPermissionResult(String[] permissions, int[] grantResults) {
          // Only entries for the requested permission count, and the loop stops at the shorter
          // array. An empty result, as when the request is interrupted, runs neither callback.
          for (int i = 0; i < Math.min(permissions.length, grantResults.length); ++i) {
            if (!permissions[i].equals(permission)) {
              continue;
            }
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
              allowCallback.run();
            } else if (disallowCallback != null) {
              disallowCallback.run();
            }
          }
        }
      };
      requestPermissions(permissionCallback, permission);
      return false;
    }
  }

  protected boolean requestWriteExternalPermissionOrRun(final Runnable allowCallback, final Runnable disallowCallback) {
    return requestPermissionOrRun(Manifest.permission.WRITE_EXTERNAL_STORAGE, allowCallback, disallowCallback);
  }

  protected boolean showPermissionNeededSnackbar(final String permission, String message) {
    return showPermissionNeededSnackbar(permission, message, null);
  }

  /**
   * Returns false without showing anything when the permission is already granted.
   */
  protected boolean showPermissionNeededSnackbar(final String permission, String message, View anchor) {
    if (isPermissionGranted(permission)) {
      return false;
    }
    // Read when the snackbar is built. If Android would show a rationale, tapping asks again;
    // otherwise, as when the user chose not to be asked again, it opens the app's settings.
    final boolean canRequestPermission = ActivityCompat.shouldShowRequestPermissionRationale(this, permission);
    SnackBar.Builder builder = anchor != null ? new SnackBar.Builder(this, anchor) : new SnackBar.Builder(this);
    builder.withOnClickListener(new SnackBar.OnMessageClickListener() {
      @Override
      public void onMessageClick(Parcelable token) {
        if (canRequestPermission) {
          // No callback is attached, so the result only updates the system permission state.
          requestPermissions(null, permission);
        } else {
          startAppSettingsActivity();
        }
      }
    }).withMessage(message).withActionMessageId(R.string.permission_grant).withDuration((short) 5000).show();
    return true;
  }

  protected boolean showWriteExternalPermissionNeededSnackbar(String message) {
    return showPermissionNeededSnackbar(Manifest.permission.WRITE_EXTERNAL_STORAGE, message);
  }

  protected boolean showWriteExternalPermissionNeededSnackbar(String message, View anchor) {
    return showPermissionNeededSnackbar(Manifest.permission.WRITE_EXTERNAL_STORAGE, message, anchor);
  }

  /**
   * Returns false instead of throwing when no activity handles the app-details settings intent.
   */
  protected boolean startAppSettingsActivity() {
    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
    // The data URI is "package:" followed by this app's package name, which tells Settings which
    // app's details to open.
    intent.setData(Uri.fromParts("package", getPackageName(), null));
    try {
      startActivity(intent);
    } catch (ActivityNotFoundException e) {
      return false;
    }
    return true;
  }
}
