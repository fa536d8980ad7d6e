// Stand-in for the Firebase JobDispatcher library, not served on Maven Central: jobs run on this process's main looper.
package com.firebase.jobdispatcher;

/**
 * Delay before a job that asked to be rescheduled runs again: the initial backoff doubled per
 * retry, up to the maximum.
 */
public final class RetryStrategy {
    public static final RetryStrategy DEFAULT_EXPONENTIAL = new RetryStrategy(30, 3600);

    private final int initialBackoff;
    private final int maximumBackoff;

    private RetryStrategy(int initialBackoff, int maximumBackoff) {
        this.initialBackoff = initialBackoff;
        this.maximumBackoff = maximumBackoff;
    }

    int backoffSeconds(int retry) {
        return (int) Math.min((long) initialBackoff << Math.min(retry, 20), maximumBackoff);
    }
}
