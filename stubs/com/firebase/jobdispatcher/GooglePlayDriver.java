// Stand-in for the Firebase JobDispatcher library, not served on Maven Central: jobs run on this process's main looper.
package com.firebase.jobdispatcher;

import android.content.Context;

/**
 * The driver only carries the context that the dispatcher schedules and starts services with.
 */
public final class GooglePlayDriver {
    final Context context;

    public GooglePlayDriver(Context context) {
        this.context = context.getApplicationContext();
    }
}
