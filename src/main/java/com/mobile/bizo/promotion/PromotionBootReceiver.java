/*
 * After the superclass's boot handling, reschedules the promotion notification alarm from the
 * helper and promotion data the application holds, and supplies that same helper to the
 * superclass.
 */
package com.mobile.bizo.promotion;

import android.content.Context;
import android.content.Intent;

import com.mobile.bizo.common.AppLibraryApp;
import com.mobile.bizo.content.AbstractContentBootReceiver;
import com.mobile.bizo.content.ContentHelper;

public class PromotionBootReceiver extends AbstractContentBootReceiver {

	@Override
	public void onReceive(Context context, Intent intent){
		super.onReceive(context, intent);

		PromotionContentHelper promotionContentHelper = ((AppLibraryApp)context.getApplicationContext()).getPromotionContentHelper();
		PromotionData promotionData = ((AppLibraryApp)context.getApplicationContext()).getPromotionData();

		// Either getter may return null; scheduling needs both, so it is skipped then.
		if (promotionContentHelper !=null && promotionData != null) {
			promotionContentHelper.schedulePromotionNotification(context, promotionData);
		}
	}

	@Override
	public ContentHelper getContentHelper(Context context) {
		return ((AppLibraryApp)context.getApplicationContext()).getPromotionContentHelper();
	}
}
