/*
 * Ad button record backed by app resources rather than downloaded config: its text comes from a
 * string resource and its icon is decoded from a drawable resource, both through the given
 * context.
 */
package com.mobile.bizo.adbutton;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.mobile.bizo.common.AppData;

public class AppAdButtonDefaultData extends AppAdButtonData {
    private int iconResId;
    private Integer textStringId;

    public AppAdButtonDefaultData(int id, AppData.Type type, String link, int iconResId, int textStringId, String packageName) {
        // The icon link, file path, default text and language map are left null, since the
        // overrides below never read them.
        super(id, null, type, link, null, packageName, null, null);
        this.iconResId = iconResId;
        this.textStringId = textStringId;
    }

    @Override
    public String getText(Context context) {
        return context.getString(textStringId);
    }

    @Override
    public Bitmap loadIconBitmap(Context context) {
        return BitmapFactory.decodeResource(context.getResources(), iconResId, getIconBitmapLoadingOptions());
    }
}
