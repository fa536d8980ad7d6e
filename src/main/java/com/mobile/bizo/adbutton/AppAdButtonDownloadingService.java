/*
 * Download job service for ad button content; it only supplies the parcel creator, so the shared
 * service can rebuild an AppAdButtonContentHelper.
 */
package com.mobile.bizo.adbutton;

import android.os.Parcelable;

import com.mobile.bizo.content.ContentDownloadingService;
import com.mobile.bizo.content.ContentHelper;

public class AppAdButtonDownloadingService extends ContentDownloadingService {
  @Override
  protected Parcelable.Creator<? extends ContentHelper> getContentHelperCreator() {
    return AppAdButtonContentHelper.CREATOR;
  }
}
