/*
 * Holds one ad button's fields as parsed from config. It picks its display text by the current
 * language and decodes its icon from a file path. Subclasses can replace the text and icon
 * loading, as AppAdButtonDefaultData does with app resources.
 */
package com.mobile.bizo.adbutton;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.mobile.bizo.common.AppData;
import com.mobile.bizo.common.LocaleHelper;

import java.util.Map;

public class AppAdButtonData {

    private int id;
    private String iconLink;
    private String iconFilepath;
    private AppData.Type type;
    private String link;
    private String packageName;
    private String text;
    /**
     * Looked up first by the current language code, then by the empty-string key.
     */
    private Map<String, String> textPerLanguage;

    public AppAdButtonData(int id, String iconLink, AppData.Type type, String link, String iconFilepath, String packageName, String text, Map<String, String> textPerLanguage) {
        this.id = id;
        this.iconLink = iconLink;
        this.type = type;
        this.link = link;
        this.iconFilepath = iconFilepath;
        this.packageName = packageName;
        this.text = text;
        this.textPerLanguage = textPerLanguage;
    }

    public int getId() {
        return id;
    }

    public String getIconLink() {
        return iconLink;
    }

    public AppData.Type getType() {
        return type;
    }

    public String getLink() {
        return link;
    }

    public String getIconFilepath() {
        return iconFilepath;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getText(Context context) {
        return getLocalizedString(textPerLanguage, text);
    }

    /**
     * Tries the current language, then the empty-string key, then defaultString. With a map
     * holding only the empty key mapped to Play and the language set to fr, it returns Play.
     */
    private String getLocalizedString(Map<String, String> stringPerLanguage, String defaultString) {
        String result = stringPerLanguage.get(LocaleHelper.getCurrentLanguage());
        if (result == null) {
            result = stringPerLanguage.get("");
        }

        if (result == null) {
            return defaultString;
        } else {
            return result;
        }
    }

    protected BitmapFactory.Options getIconBitmapLoadingOptions() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Setting inScaled to false keeps the decoded bitmap at its stored pixel size instead of
        // scaling it to the screen density.
        options.inScaled = false;
        return options;
    }

    public Bitmap loadIconBitmap(Context context) {
        // Returns null when the file cannot be decoded.
        return BitmapFactory.decodeFile(getIconFilepath(), getIconBitmapLoadingOptions());
    }
}
