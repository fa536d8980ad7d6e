/*
 * Parcelable description of one periodic content download: an id, a serializable factory for the
 * ConfigDataManager, an optional listener, two time gaps and a request code. It schedules
 * ContentDownloadingService through FirebaseJobDispatcher and puts a Base64 copy of its own parcel
 * in the job extras so the service can rebuild it. The time of the last successful download is
 * kept in SharedPreferences named after the id. isNextDownloadingNecessary compares against that
 * time, and scheduleNextDownloading updates it and sets the next trigger window. Every dispatch
 * needs Google Play services; when they are unavailable, nothing is scheduled.
 */
package com.mobile.bizo.content;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Base64;

import com.firebase.jobdispatcher.Constraint;
import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.Job;
import com.firebase.jobdispatcher.JobService;
import com.firebase.jobdispatcher.JobTrigger;
import com.firebase.jobdispatcher.Lifetime;
import com.firebase.jobdispatcher.RetryStrategy;
import com.firebase.jobdispatcher.Trigger;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.mobile.bizo.common.ConfigDataManager;
import com.mobile.bizo.common.Log;
import com.mobile.bizo.common.ParcelableUtil;

public class ContentHelper implements Parcelable {
    private static final long serialVersionUID = 1L;

    /**
     * 24 hours in milliseconds; the failure gap below is 8 hours.
     */
    public final static long DEFAULT_TIME_GAP_AFTER_SUCCESSFUL_DOWNLOADING = 24 * 60 * 60 * 1000;
    public final static long DEFAULT_TIME_GAP_AFTER_FAILED_DOWNLOADING = 8 * 60 * 60 * 1000;

    public static final int DEFAULT_CONTENT_DOWNLOADING_SERVICE_REQUEST_CODE = 123421;

    /**
     * Selects the preferences file, so helpers with the same id share one last download time.
     */
    protected int id;
    private IContentDataManagerFactory contentManagerFactory;
    private ContentDataListener contentDataListener;

    private long timeGapAfterSuccessfulDownloading = DEFAULT_TIME_GAP_AFTER_SUCCESSFUL_DOWNLOADING;
    private long timeGapAfterFailedDownloading = DEFAULT_TIME_GAP_AFTER_FAILED_DOWNLOADING;

    private int contentDownloadingServiceRequestCode = DEFAULT_CONTENT_DOWNLOADING_SERVICE_REQUEST_CODE;

    public ContentHelper(int id, IContentDataManagerFactory contentManagerFactory) {
        this.id = id;
        this.contentManagerFactory = contentManagerFactory;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, so any change must be made in
     * both methods.
     */
    protected ContentHelper(Parcel parcel) {
        id = parcel.readInt();
        // The factory travels by Java serialization, so it must be Serializable and readable on
        // this side.
        contentManagerFactory = (IContentDataManagerFactory) parcel.readSerializable();
        timeGapAfterSuccessfulDownloading = parcel.readLong();
        timeGapAfterFailedDownloading = parcel.readLong();
        contentDownloadingServiceRequestCode = parcel.readInt();
        // The listener is a Parcelable and may be null, which writeParcelable and readParcelable
        // both carry.
        contentDataListener = parcel.readParcelable(ContentDataListener.class.getClassLoader());
    }

    public static final Parcelable.Creator<ContentHelper> CREATOR = new Creator<ContentHelper>() {
        @Override
        public ContentHelper[] newArray(int size) {
            return new ContentHelper[size];
        }

        @Override
        public ContentHelper createFromParcel(Parcel source) {
            return new ContentHelper(source);
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeSerializable(contentManagerFactory);
        dest.writeLong(timeGapAfterSuccessfulDownloading);
        dest.writeLong(timeGapAfterFailedDownloading);
        dest.writeInt(contentDownloadingServiceRequestCode);
        dest.writeParcelable(contentDataListener, 0);
    }

    public void setTimeGapAfterSuccessfulDownloading(long timeGapAfterSuccessfulDownloading) {
        this.timeGapAfterSuccessfulDownloading = timeGapAfterSuccessfulDownloading;
    }

    public void setTimeGapAfterFailedDownloading(long timeGapAfterFailedDownloading) {
        this.timeGapAfterFailedDownloading = timeGapAfterFailedDownloading;
    }

    public int getContentDownloadingServiceRequestCode() {
        return contentDownloadingServiceRequestCode;
    }

    public void setContentDownloadingServiceRequestCode(int contentDownloadingServiceRequestCode) {
        this.contentDownloadingServiceRequestCode = contentDownloadingServiceRequestCode;
    }

    public void setContentDataListener(ContentDataListener listener) {
        contentDataListener = listener;
    }

    public ContentDataListener getContentDataListener() {
        return contentDataListener;
    }

    public ConfigDataManager getContentDataManager(Application application) {
        return contentManagerFactory.getConfigDataManager(application);
    }

    protected Job.Builder createContentDownloadingJobBuiler(Context context, FirebaseJobDispatcher dispatcher, boolean disableNotification) {
        Bundle bundle = new Bundle();
        // The job carries a snapshot of this helper, so setter calls made later reach only jobs
        // that are dispatched afterwards.
        bundle.putString(ContentDownloadingService.CONTENT_HELPER_EXTRA_KEY, Base64.encodeToString(ParcelableUtil.marshall(this), Base64.DEFAULT));
        bundle.putBoolean(ContentDownloadingService.DISABLE_NOTIFICATION_KEY, disableNotification);

        // Because of the fixed tag and replaceCurrent, each dispatch replaces the pending job
        // instead of adding one. FOREVER keeps the job across reboots, and ON_ANY_NETWORK holds it
        // until some network is available.
        return dispatcher.newJobBuilder()
                .setService(getContentDownloadingJobService())
                .setTag(getContentDownloadingJobTag())
                .setLifetime(Lifetime.FOREVER)
                .setReplaceCurrent(true)
                .setRetryStrategy(RetryStrategy.DEFAULT_EXPONENTIAL)
                .setConstraints(Constraint.ON_ANY_NETWORK)
                .setExtras(bundle);
    }

    protected Class<? extends JobService> getContentDownloadingJobService() {
        return ContentDownloadingService.class;
    }

    protected String getContentDownloadingJobTag() {
        return getClass().getCanonicalName();
    }

    public void startContentDownloadingService(Context context) {
        startContentDownloadingService(context, false);
    }

    public void startContentDownloadingService(Context context, boolean disableNotification) {
        // The execution window is in seconds, so the job runs 1 to 3 seconds from now, once the
        // constraints are met.
        dispatchDownloadingJob(context, Trigger.executionWindow(1, 3), disableNotification);
    }

    private static final String LAST_DOWNLOAD_TIME_KEY = "lastDownloadTime";
    public static final String CONTENT_PREFERENCES_NAME_PREFIX = "contentPreferences_";

    private SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences(CONTENT_PREFERENCES_NAME_PREFIX + id, Context.MODE_PRIVATE);
    }

    public boolean isNextDownloadingNecessary(Context context) {
        // With no stored time, the default 0 makes the difference large, so the first check is
        // true. With a 24-hour gap and a download 20 hours ago, the result is false.
        return System.currentTimeMillis() - getSharedPreferences(context).getLong(LAST_DOWNLOAD_TIME_KEY, 0) >= timeGapAfterSuccessfulDownloading;
    }

    private void saveLastDownloadTime(Context context, long time) {
        SharedPreferences preferences = getSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(LAST_DOWNLOAD_TIME_KEY, time);
        // commit writes synchronously, so a later isNextDownloadingNecessary sees the new time.
        editor.commit();
    }

    public void scheduleNextDownloading(Context context, boolean successful) {
        long currentTime = System.currentTimeMillis();
        // The success gap applies after a good download; the failure gap applies both after a
        // failure and when the service finds no download is due yet.
        long time = successful ? timeGapAfterSuccessfulDownloading : timeGapAfterFailedDownloading;

        if (successful) {
            saveLastDownloadTime(context, currentTime);
        }

        // Job triggers take seconds
        time /= 1000;

        // Example: the default success gap of 86400000 ms becomes 86400 s, giving a window of
        // 86400 to 90000 s, which allows up to one hour of slack.
        dispatchDownloadingJob(context, Trigger.executionWindow((int) time, (int) time + 3600), false);
    }

    protected boolean dispatchDownloadingJob(Context context, JobTrigger trigger, boolean disableNotification) {
        // Returns false and schedules nothing unless Play services report SUCCESS.
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS) {
            FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(context));
            Job.Builder jobBuilder = createContentDownloadingJobBuiler(context, dispatcher, disableNotification);
            jobBuilder.setTrigger(trigger);
            // mustSchedule throws when the dispatcher cannot schedule the job.
            dispatcher.mustSchedule(jobBuilder.build());
            return true;
        } else {
            Log.e("ContentHelper", "google play services unavailable");
            return false;
        }
    }

}
