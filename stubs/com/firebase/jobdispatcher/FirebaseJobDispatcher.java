// Stand-in for the Firebase JobDispatcher library, not served on Maven Central: jobs run on this process's main looper.
package com.firebase.jobdispatcher;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps one pending job per tag. When its window opens (a main-looper delay of windowStart
 * seconds) the job's service is started with the job's tag and extras; a job needing a network
 * waits, one initial backoff at a time, until one is connected.
 */
public final class FirebaseJobDispatcher {
    static final String TAG_KEY = "com.firebase.jobdispatcher.TAG";
    static final String EXTRAS_KEY = "com.firebase.jobdispatcher.EXTRAS";

    private static final Map<String, PendingJob> pending = new HashMap<String, PendingJob>();
    // Last started job per tag, scheduled again when its service asks for a retry.
    private static final Map<String, Job> started = new HashMap<String, Job>();

    private final Context context;

    public FirebaseJobDispatcher(GooglePlayDriver driver) {
        context = driver.context;
    }

    public Job.Builder newJobBuilder() {
        return new Job.Builder();
    }

    public void mustSchedule(Job job) {
        synchronized (pending) {
            // Without replaceCurrent a pending job of the same tag stays and this one is dropped.
            if (job.replaceCurrent || !pending.containsKey(job.tag)) {
                schedule(context, job, job.trigger.windowStart);
            }
        }
    }

    static void retry(Context context, String tag) {
        synchronized (pending) {
            Job job = started.get(tag);
            // A job scheduled since then under the same tag wins over the retry.
            if (job != null && !pending.containsKey(tag)) {
                schedule(context.getApplicationContext(), job, job.retryStrategy.backoffSeconds(job.retries++));
            }
        }
    }

    private static void schedule(Context context, Job job, int delaySeconds) {
        PendingJob previous = pending.remove(job.tag);
        if (previous != null) {
            previous.handler.removeCallbacks(previous);
        }
        PendingJob pendingJob = new PendingJob(context, job);
        pending.put(job.tag, pendingJob);
        pendingJob.handler.postDelayed(pendingJob, delaySeconds * 1000L);
    }

    private static boolean isNetworkConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    private static final class PendingJob implements Runnable {
        final Handler handler = new Handler(Looper.getMainLooper());
        final Context context;
        final Job job;

        PendingJob(Context context, Job job) {
            this.context = context;
            this.job = job;
        }

        @Override
        public void run() {
            synchronized (pending) {
                if (pending.get(job.tag) != this) {
                    return;
                }
                if (job.hasConstraint(Constraint.ON_ANY_NETWORK) && !isNetworkConnected(context)) {
                    handler.postDelayed(this, job.retryStrategy.backoffSeconds(0) * 1000L);
                    return;
                }
                pending.remove(job.tag);
                started.put(job.tag, job);
            }
            Intent intent = new Intent(context, job.service);
            intent.putExtra(TAG_KEY, job.tag);
            intent.putExtra(EXTRAS_KEY, job.extras);
            context.startService(intent);
        }
    }
}
