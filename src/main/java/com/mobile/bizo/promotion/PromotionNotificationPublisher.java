/*
 * Reads the helper, the promotion data and the notification data from the application context,
 * cast to AppLibraryApp, and calls the helper's show step only when none of them is null and every
 * gate passes. The helper's stored shown-flag for the promotion is read before showing and written
 * after it, so both calls depend on that shared state.
 */
package com.mobile.bizo.promotion;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.mobile.bizo.common.AppLibraryApp;

/**
 * Receives the alarm PromotionContentHelper schedules. Shows the promotion notification once per
 * promotion, while the promotion is active and the app allows it.
 */
public class PromotionNotificationPublisher extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        AppLibraryApp app = (AppLibraryApp) context.getApplicationContext();
        PromotionContentHelper promotionContentHelper = app.getPromotionContentHelper();
        PromotionData promotionData = app.getPromotionData();
        PromotionContentHelper.PromotionNotificationData notificationData = app.getPromotionNotificationData();

        if (promotionContentHelper != null && promotionData != null && notificationData != null
                && promotionData.isActiveNow() && app.canShowPromotionNotification()
                && !promotionContentHelper.getNotificationShowed(context, promotionData)) {
            promotionContentHelper.showPromotionNotification(context, promotionData, notificationData);
            // The flag is set only after showing, so a repeat of the alarm for the same promotion
            // fails the check above and shows nothing.
            promotionContentHelper.setNotificationShowed(context, promotionData, true);
        }
    }
}
