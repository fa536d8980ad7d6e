package com.mobile.bizo.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Restarts the content downloading of {@link #getContentHelper(Context)} after a reboot, since
 * scheduled jobs do not outlive it.
 */
public abstract class AbstractContentBootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            ContentHelper contentHelper = getContentHelper(context);
            if (contentHelper != null) {
                contentHelper.startContentDownloadingService(context);
            }
        }
    }

    /**
     * @return the helper whose downloading to restart, or null for none
     */
    public abstract ContentHelper getContentHelper(Context context);
}
