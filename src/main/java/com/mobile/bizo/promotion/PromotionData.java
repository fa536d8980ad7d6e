/*
 * Holds one promotion entry: raw date strings, a UTC or local time-zone mode, a SKU, default and
 * per-language texts, and a hash. Dates are parsed on demand with a fresh formatter whose zone
 * follows the mode. isValid accepts the entry only when every required field parses and an MD5
 * over the fields matches the supplied hash. getText picks the text for the current language and
 * fills in the start and end dates.
 */
package com.mobile.bizo.promotion;

import android.content.Context;

import com.mobile.bizo.common.HashHelper;
import com.mobile.bizo.common.LocaleHelper;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Info required by application to determine if a promotion is active.
 */
public class PromotionData {
    private String startDateStr;
    private String endDateStr;
    private Timezone timezone;
    private String sku;
    private String text;
    private Map<String, String> textPerLanguage;
    private String hash;

    private static String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";

    public PromotionData(String startDateStr, String endDateStr, String timezone, String sku, String text, Map<String, String> textPerLanguage, String hash) {
        this.startDateStr = startDateStr;
        this.endDateStr = endDateStr;
        // An absent or unrecognized zone string becomes null, which makes isValid return false.
        this.timezone = Timezone.parse(timezone);
        this.sku = sku;
        this.text = text;
        this.textPerLanguage = textPerLanguage;
        this.hash = hash;
    }

    public String getStartDateStr() {
        return startDateStr;
    }

    public Date getStartDate() {
        try {
            return getDateFormat().parse(startDateStr);
        } catch (ParseException e) {
            return null;
        }
    }

    public String getEndDateStr() {
        return endDateStr;
    }

    public Date getEndDate() {
        try {
            return getDateFormat().parse(endDateStr);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * A new formatter on each call avoids sharing a mutable SimpleDateFormat. UTC strings are read
     * as GMT, and LOCAL ones in the device's default zone.
     */
    protected SimpleDateFormat getDateFormat() {
        SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT);
        if(timezone == Timezone.UTC) {
            dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        }
        return dateFormat;
    }

    public boolean isActiveNow() {
        Date currentTime = new Date();

        return currentTime.after(getStartDate()) && currentTime.before(getEndDate());
    }

    public String getSku() {
        return sku;
    }

    public String getText(Context context) {
        return getLocalizedString(textPerLanguage, text);
    }

    /**
     * Lookup order is the current language, then the empty-language key (filled from a plain
     * "text" entry by the helper's language map), then defaultText. The placeholders %start and
     * %end are then replaced with short date-time strings in the default locale.
     */
    private String getLocalizedString(Map<String, String> textPerLang, String defaultText) {
        String text = textPerLang.get(LocaleHelper.getCurrentLanguage());
        if(text == null) {
            text = textPerLang.get("");
        }
        if(text == null) {
            text = defaultText;
        }

        DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.getDefault());

        return text.replaceAll("%start", df.format(getStartDate())).
                replaceAll("%end", df.format(getEndDate()));
    }

    public String getHash() {
        return hash;
    }

    /**
     * Calculates MD5 hash upon dates, timezone and sku variables.
     * @return true if fields and hash are valid, false otherwise
     */
    public boolean isValid() {
        if(getStartDate() == null || getEndDate() == null || timezone == null || getSku() == null) {
            return false;
        }

        // The digest uses Timezone's lowercase name field, not the constant name, joined with
        // fixed separators; a null hash never equals it.
        String md5 = HashHelper.calculateMD5(startDateStr+"890asdjk"+endDateStr+"xaks09d"+timezone.name+"zxvcrpk9"+sku);
        return md5.equals(hash);
    }

    private enum Timezone {
        UTC("utc"),
        LOCAL("local");

        private String name;

        Timezone(String name) {
            this.name = name;
        }

        /**
         * Matches case-insensitively against the constant names, so "utc" and "UTC" both give UTC.
         */
        static Timezone parse(String timezoneStr) {
            if(timezoneStr == null) {
                return null;
            }

            for(Timezone t : Timezone.values()) {
                if(t.name().equalsIgnoreCase(timezoneStr)) {
                    return t;
                }
            }

            return null;
        }
    }
}
