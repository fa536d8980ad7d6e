// Stand-in for the Firebase JobDispatcher library, not served on Maven Central: jobs run on this process's main looper.
package com.firebase.jobdispatcher;

public final class Constraint {
    /** The job waits until some network is connected. */
    public static final int ON_ANY_NETWORK = 2;

    private Constraint() {
    }
}
