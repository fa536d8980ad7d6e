/*
 * Job service run by the Firebase JobDispatcher to download content configuration in the
 * background. It rebuilds a ContentHelper from a Base64 string in the job extras and asks it
 * whether the last successful download is old enough; if so, it starts an asynchronous download
 * through the helper's ConfigDataManager. The download callbacks forward to the helper's optional
 * ContentDataListener, then end the job and have the helper schedule the next run. The result flag
 * tells the helper which time gap to use. Returning true from onStartJob means the work goes on
 * until jobFinished is called.
 */
package com.mobile.bizo.content;

import android.os.Bundle;
import android.os.Parcelable;
import android.util.Base64;

import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;
import com.mobile.bizo.common.ConfigDataManager;
import com.mobile.bizo.common.Log;
import com.mobile.bizo.common.ParcelableUtil;

import java.io.InvalidClassException;
import java.util.List;
import java.util.Map;

public class ContentDownloadingService extends JobService {
	public static final String CONTENT_HELPER_EXTRA_KEY = "contentHelper";
	public static final String DISABLE_NOTIFICATION_KEY = "disableNotification";

	public boolean onStartJob(final JobParameters job) {
		ContentHelper contentHelper = extractContentHelperFromExtras(job.getExtras());

		if (contentHelper == null) {
			Log.e("ContentDownloadingService", "No ContentHelper in job's extras, aborting");
			return false;
		}

		ConfigDataManager manager = contentHelper.getContentDataManager(getApplication());

		// Missing extras leave notifications enabled.
		manager.setDisableNotification(job.getExtras() != null ? job.getExtras().getBoolean(DISABLE_NOTIFICATION_KEY, false) : false);

		if (!contentHelper.isNextDownloadingNecessary(this)) {
			// Passing false schedules the next run after the failed-download gap and leaves the
			// stored last download time unchanged.
			contentHelper.scheduleNextDownloading(this, false);
			// Nothing is left to do: false ends the job, so the service stops.
			return false;
		} else if (!manager.isDownloadInProgress()) {
			final ContentDataListener listener = contentHelper.getContentDataListener();

			manager.downloadConfigurationAsync(new ConfigDataManager.ConfigDataListener() {

				@Override
				public List<Map<String, String>> onConfigEntriesObtained(ConfigDataManager configDataManager, List<Map<String, String>> entries) {
					Log.i("test", "ContentDownloadingService onConfigEntriesObtained");
					// Returns the listener's list, or the entries unchanged when no listener is
					// set.
					if (listener != null) {
						return listener.onContentObtained(getApplicationContext(), configDataManager, entries);
					} else {
						return entries;
					}
				}

				@Override
				public void onConfigEntriesPersisted(ConfigDataManager configDataManager, List<Map<String, String>> entries) {
					Log.i("test", "ContentDownloadingService onConfigEntriesPersisted");
					if (listener != null) {
						listener.onContentPersisted(getApplicationContext(), configDataManager, entries);
					}

					// false asks the dispatcher for no retry, because the next run comes from the
					// new schedule; true records now as the last successful download.
					jobFinished(job, false);
					contentHelper.scheduleNextDownloading(ContentDownloadingService.this, true);
				}

				@Override
				public void onConfigDownloadingFailed(ConfigDataManager configDataManager) {
					Log.i("test", "ContentDownloadingService onConfigDownloadingFailed");
					if (listener != null) {
						listener.onConfigDownloadingFailed(getApplicationContext(), configDataManager);
					}

					jobFinished(job, false);
					// Failure schedules the next try after the shorter failed-download gap,
					// without updating the last download time.
					contentHelper.scheduleNextDownloading(ContentDownloadingService.this, false);
				}
			});
		} else {
			// A download is already running and ends its own job: nothing is left for this one.
			return false;
		}

		return true;
	}

	public boolean onStopJob(JobParameters jobParameters) {
		// Returning true asks the dispatcher to run the job again if it is stopped before
		// jobFinished.
		return true;
	}

	protected ContentHelper extractContentHelperFromExtras(Bundle extras) {
		ContentHelper result = null;

		if (extras != null) {
			try {
				// Reverses ContentHelper's encoding: the string is Base64-decoded, then
				// unmarshalled with the creator.
				result = ParcelableUtil.unmarshall(Base64.decode(extras.getString(CONTENT_HELPER_EXTRA_KEY, ""), Base64.DEFAULT),
						getContentHelperCreator());
			} catch (RuntimeException e) {
				// Only runtime exceptions caused by an unreadable or unknown serialized class are
				// logged and give null; any other runtime exception is rethrown.
				if (e.getCause() instanceof InvalidClassException || e.getCause() instanceof ClassNotFoundException) {
					Log.e("ContentDownloadingService", "extractContentHelperFromExtras exception", e);
				} else {
					throw e;
				}
			}

			// A helper whose data manager can't be created is treated as missing
			if (result != null) {
				try {
					// Throwable is caught so that errors as well as exceptions from the factory
					// make the helper null.
					result.getContentDataManager(getApplication());
				} catch (Throwable t) {
					Log.e("ContentDownloadingService", "extractContentHelperFromExtras exception", t);
					result = null;
				}
			}
		}

		return result;
	}

	/**
	 * A subclass returns its own CREATOR here so that the helper is rebuilt as that subclass.
	 */
	protected Parcelable.Creator<? extends ContentHelper> getContentHelperCreator() {
		return ContentHelper.CREATOR;
	}

}
