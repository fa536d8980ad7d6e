/*
 * Supplies PromotionContentHelper.CREATOR so the generic content-downloading service can recreate
 * the promotion helper from a parcel.
 */
package com.mobile.bizo.promotion;

import android.os.Parcelable;

import com.mobile.bizo.content.ContentDownloadingService;
import com.mobile.bizo.content.ContentHelper;

public class PromotionDownloadingService extends ContentDownloadingService {

    @Override
    protected Parcelable.Creator<? extends ContentHelper> getContentHelperCreator() {
        return PromotionContentHelper.CREATOR;
    }
}
