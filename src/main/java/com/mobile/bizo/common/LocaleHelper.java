package com.mobile.bizo.common;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.Locale;

public class LocaleHelper {

    /**
     * Country ISO code of the SIM card, else of the registered network; null when neither is known.
     */
    public static String getUserCountryFromTelephony(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null) {
            return null;
        }

        String country = telephonyManager.getSimCountryIso();
        if (TextUtils.isEmpty(country)) {
            country = telephonyManager.getNetworkCountryIso();
        }
        return TextUtils.isEmpty(country) ? null : country;
    }

    public static String getCurrentLanguage() {
        return Locale.getDefault().getLanguage();
    }
}
