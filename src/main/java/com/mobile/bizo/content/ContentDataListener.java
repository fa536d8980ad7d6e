package com.mobile.bizo.content;

import android.content.Context;
import android.os.Parcelable;

import com.mobile.bizo.common.ConfigDataManager;

import java.util.List;
import java.util.Map;

/**
 * Hears a content download run by ContentDownloadingService. It is parcelled with its ContentHelper
 * into the job's extras.
 */
public interface ContentDataListener extends Parcelable {

    /**
     * @return the entries to keep; the given ones, changed or not, or others
     */
    List<Map<String, String>> onContentObtained(Context context, ConfigDataManager configDataManager, List<Map<String, String>> dataEntries);

    void onContentPersisted(Context context, ConfigDataManager configDataManager, List<Map<String, String>> dataEntries);

    void onConfigDownloadingFailed(Context context, ConfigDataManager configDataManager);
}
