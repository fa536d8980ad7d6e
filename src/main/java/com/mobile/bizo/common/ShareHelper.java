/*
 * Builds ACTION_SEND intents that share one PNG image URI, each aimed at a given app package, and
 * gathers those that an installed activity can handle into intent/icon pairs. Every per-app getter
 * goes through getShareIntent. It fills in the extras, targets the package if that package is
 * installed and the fallback package if not, and returns null when nothing resolves the intent.
 * getShareOptions calls the getters in a fixed order (Instagram, Facebook, Google+, email, MMS)
 * and drops the nulls, so the list order is the display order.
 */
package com.mobile.bizo.common;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.mobile.bizo.applibrary.R;

import java.util.ArrayList;
import java.util.List;

public class ShareHelper {
    private ShareHelper() {
    }

    public static final String MIME_IMAGE_TYPE = "image/png";
    public static final String PACKAGE_MMS_APP = "com.android.mms";
    public static final String PACKAGE_INSTAGRAM_APP = "com.instagram.android";
    public static final String PACKAGE_BLUETOOTH_APP = "com.android.bluetooth";
    public static final String PACKAGE_FACEBOOK_APP = "com.facebook.katana";
    public static final String PACKAGE_MAIL_APP = "com.android.mail";
    public static final String PACKAGE_GOOGLE_GMAIL_APP = "com.google.android.gm";
    public static final String PACKAGE_GOOGLE_TALK_APP = "com.google.android.talk";
    public static final String PACKAGE_GOOGLE_PLUS_APP = "com.google.android.apps.plus";

    public static boolean canResolveActivity(Context context, Intent intent) {
        // resolveActivity gives null when no activity matches, and a null intent also counts as
        // unresolvable.
        return intent != null && intent.resolveActivity(context.getPackageManager()) != null;
    }

    private static Intent getShareIntent(Context context, Uri uri, boolean email, String subject, String text,
                                         String targetPackage, String fallbackPackage) {
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType(MIME_IMAGE_TYPE);
        if (email) {
            // The email flag only adds this extra; it changes neither the MIME type nor the target
            // package.
            i.putExtra(Intent.EXTRA_EMAIL, "");
        }
        if (subject != null) {
            i.putExtra(Intent.EXTRA_SUBJECT, subject);
        }
        if (text == null) {
            // A null text is replaced so that EXTRA_TEXT is always put.
            text = "";
        }
        i.putExtra(Intent.EXTRA_TEXT, text);
        i.putExtra(Intent.EXTRA_STREAM, uri);
        try {
            // getPackageInfo throws NameNotFoundException for a package that is not installed, and
            // that exception is the only path to the fallback package.
            context.getPackageManager().getPackageInfo(targetPackage, 0);
            i.setPackage(targetPackage);
        } catch (PackageManager.NameNotFoundException e) {
            i.setPackage(fallbackPackage);
        }
        // This check is why the per-app getters return null and not an intent that cannot be
        // started.
        if (canResolveActivity(context, i)) {
            return i;
        } else {
            return null;
        }
    }

    public static Intent getShareToBluetooth(Context context, Uri uri, String text) {
        return getShareIntent(context, uri, false, null, text, PACKAGE_BLUETOOTH_APP, "");
    }

    public static Intent getShareToEmail(Context context, Uri uri, String subject,
                                         String text) {
        return getShareIntent(context, uri, true, subject, text, PACKAGE_GOOGLE_GMAIL_APP,
                PACKAGE_MAIL_APP);
    }

    public static Intent getShareToFacebook(Context context, Uri uri, String subject,
                                            String text) {
        return getShareIntent(context, uri, false, subject, text, PACKAGE_FACEBOOK_APP, "");
    }

    public static Intent getShareToGooglePlus(Context context, Uri uri, String text) {
        return getShareIntent(context, uri, true, null, text, PACKAGE_GOOGLE_PLUS_APP, "");
    }

    public static Intent getShareToInstagram(Context context, Uri uri, String subject,
                                             String text) {
        return getShareIntent(context, uri, true, subject, text, PACKAGE_INSTAGRAM_APP, "");
    }

    public static Intent getShareToMMS(Context context, Uri uri, String text) {
        return getShareIntent(context, uri, true, null, text, PACKAGE_MMS_APP,
                PACKAGE_GOOGLE_TALK_APP);
    }

    /**
     * Pairs a share intent with the drawable resource shown for it.
     */
    public static class ShareOption {
        public final Intent intent;
        public final int resIconId;

        public ShareOption(Intent intent, int resIconId) {
            this.intent = intent;
            this.resIconId = resIconId;
        }
    }

    public static List<ShareOption> getShareOptions(Context context, Uri uri, String subject,
                                                    String text) {
        // The entries are added in call order, and any unavailable target is left out without
        // leaving a gap.
        List<ShareOption> shareOptions = new ArrayList<ShareOption>();
        addShareToListIfAvailable(shareOptions,
                getShareToInstagram(context, uri, subject, text), R.drawable.share_instagram_selector);
        addShareToListIfAvailable(shareOptions, getShareToFacebook(context, uri, subject, text), R.drawable.share_fb_selector);
        addShareToListIfAvailable(shareOptions,
                getShareToGooglePlus(context, uri, text), R.drawable.share_gplus_selector);
        addShareToListIfAvailable(shareOptions, getShareToEmail(context, uri, subject, text), R.drawable.share_email_selector);
        addShareToListIfAvailable(shareOptions, getShareToMMS(context, uri, text), R.drawable.share_mms_selector);
        return shareOptions;
    }

    /**
     * Returns whether an entry was added; getShareOptions ignores the result.
     */
    private static boolean addShareToListIfAvailable(List<ShareOption> intents, Intent intent, int resIconId) {
        if (intent != null) {
            intents.add(new ShareOption(intent, resIconId));
            return true;
        }
        return false;
    }

    public static ShareOption getOtherShareOption(Context context, Uri uri, String subject, String text) {
        // The option is built whatever getShareIntent returns, so its intent field can be null.
        return new ShareOption(getShareIntent(context, uri, true, subject, text, null, null), R.drawable.share_other_selector);
    }

}
