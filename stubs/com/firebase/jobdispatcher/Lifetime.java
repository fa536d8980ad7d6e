// Stand-in for the Firebase JobDispatcher library, not served on Maven Central: jobs run on this process's main looper.
package com.firebase.jobdispatcher;

/**
 * Kept on the job only: pending jobs of this stand-in live as long as the process.
 */
public final class Lifetime {
    public static final int FOREVER = 2;

    private Lifetime() {
    }
}
