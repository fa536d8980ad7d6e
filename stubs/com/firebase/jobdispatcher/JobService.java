// Stand-in for the Firebase JobDispatcher library, not served on Maven Central: jobs run on this process's main looper.
package com.firebase.jobdispatcher;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.HashMap;
import java.util.Map;

/**
 * A started service that turns each start by the dispatcher into onStartJob. It stops itself when
 * its last running job is finished.
 */
public abstract class JobService extends Service {
    private final Map<String, JobParameters> runningJobs = new HashMap<String, JobParameters>();

    /**
     * @return true while work for the job goes on; it then ends with jobFinished
     */
    public abstract boolean onStartJob(JobParameters job);

    /**
     * Called for a job still running when the service is destroyed.
     *
     * @return true to have the job run again after its retry backoff
     */
    public abstract boolean onStopJob(JobParameters job);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String tag = intent != null ? intent.getStringExtra(FirebaseJobDispatcher.TAG_KEY) : null;
        if (tag == null) {
            if (runningJobs.isEmpty()) {
                stopSelf();
            }
            return START_NOT_STICKY;
        }

        JobParameters job = new JobParameters(tag, intent.getBundleExtra(FirebaseJobDispatcher.EXTRAS_KEY));
        runningJobs.put(tag, job);
        if (!onStartJob(job)) {
            jobFinished(job, false);
        }
        return START_NOT_STICKY;
    }

    public final void jobFinished(JobParameters job, boolean needsReschedule) {
        if (runningJobs.remove(job.getTag()) == null) {
            return;
        }
        if (needsReschedule) {
            FirebaseJobDispatcher.retry(this, job.getTag());
        }
        if (runningJobs.isEmpty()) {
            stopSelf();
        }
    }

    @Override
    public void onDestroy() {
        for (JobParameters job : runningJobs.values()) {
            if (onStopJob(job)) {
                FirebaseJobDispatcher.retry(this, job.getTag());
            }
        }
        runningJobs.clear();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Started only, never bound.
        return null;
    }
}
