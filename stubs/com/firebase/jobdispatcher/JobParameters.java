// Stand-in for the Firebase JobDispatcher library, not served on Maven Central: jobs run on this process's main looper.
package com.firebase.jobdispatcher;

import android.os.Bundle;

/**
 * What a started JobService learns about its job.
 */
public final class JobParameters {
    private final String tag;
    private final Bundle extras;

    JobParameters(String tag, Bundle extras) {
        this.tag = tag;
        this.extras = extras;
    }

    public String getTag() {
        return tag;
    }

    public Bundle getExtras() {
        return extras;
    }
}
