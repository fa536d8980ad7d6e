/*
 * Reads ad button entries from the stored config data and turns them into AppAdButtonData records,
 * dropping entries whose package is in an excluded set, which by default holds only the running
 * app's own package. It plugs into the shared content-downloading base class by naming
 * AppAdButtonDownloadingService as the job service and by passing a manager factory to the base
 * constructor. It is Parcelable, so the downloading service can rebuild it through CREATOR and the
 * parcel constructor.
 */
package com.mobile.bizo.adbutton;

import android.app.Application;
import android.os.Parcel;
import android.os.Parcelable;

import com.firebase.jobdispatcher.JobService;
import com.mobile.bizo.common.AppData;
import com.mobile.bizo.common.ConfigDataManager;
import com.mobile.bizo.common.Log;
import com.mobile.bizo.content.ContentHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class AppAdButtonContentHelper extends ContentHelper implements Parcelable {

  // Constants that can be used to prevent mistakes in config keys
  public static final String ENTRY_ICON_LINK_LABEL = "icon";
  public static final String ENTRY_ICON_FILEPATH_LABEL = "icon_filepath";
  /**
   * The same key is the prefix for per-language text keys that createLanguageMap collects.
   */
  public static final String ENTRY_TEXT_LABEL = "text";
  public static final String ENTRY_TYPE_LABEL = "type";
  public static final String ENTRY_LINK_LABEL = "link";
  public static final String ENTRY_PACKAGE_LABEL = "package";

  private static final long serialVersionUID = 1L;

  @Override
  protected Class<? extends JobService> getContentDownloadingJobService() {
    return AppAdButtonDownloadingService.class;
  }

  @Override
  protected String getContentDownloadingJobTag() {
    return "AppAdButtonContentHelper";
  }

  public AppAdButtonContentHelper(int configDataId) {
    super(configDataId, new AppAdButtonManagerFactory());
  }

  public static final Parcelable.Creator<AppAdButtonContentHelper> CREATOR = new Creator<AppAdButtonContentHelper>() {
    @Override
    public AppAdButtonContentHelper createFromParcel(Parcel source) {
      return new AppAdButtonContentHelper(source);
    }

    @Override
    public AppAdButtonContentHelper[] newArray(int size) {
      return new AppAdButtonContentHelper[size];
    }
  };

  public AppAdButtonContentHelper(Parcel parcel) {
    super(parcel);
  }

  /**
   * Only the host app's own package is excluded, so the app never lists an ad for itself.
   */
  public List<AppAdButtonData> parseDataFromConfig(Application application) {
    final Set<String> excludedPackages = new HashSet<String>();
    excludedPackages.add(application.getApplicationInfo().packageName);
    return parseDataFromConfig(application, excludedPackages);
  }

  public List<AppAdButtonData> parseDataFromConfig(Application application, Set<String> packages) {
    ConfigDataManager configManager = getContentDataManager(application);
    List<AppAdButtonData> adButtonDatas = new ArrayList<AppAdButtonData>();
    final List<Map<String, String>> configData = configManager.fromSharedPreferences();

    // i counts only accepted entries, so ids stay consecutive from 0 even when entries are
    // excluded or fail; with entries A (excluded), B and C, B gets id 0 and C gets id 1.
    int i = 0;
    for (Map<String, String> data : configData) {
      try {
        String icon = data.get(ENTRY_ICON_LINK_LABEL);
        // A missing type key makes get return null and toUpperCase throw, and an unknown name
        // makes valueOf throw; either way the catch below logs the entry and skips it.
        AppData.Type type = AppData.Type.valueOf(data.get(ENTRY_TYPE_LABEL).toUpperCase(Locale.US));
        String link = data.get(ENTRY_LINK_LABEL);
        String iconFilepath = data.get(ENTRY_ICON_FILEPATH_LABEL);
        String packageName = data.get(ENTRY_PACKAGE_LABEL);
        String text = data.get(ENTRY_TEXT_LABEL);

        Map<String, String> textsPerLanguage = createLanguageMap(ENTRY_TEXT_LABEL, data);

        AppAdButtonData adData = new AppAdButtonData(i, icon, type, link, iconFilepath, packageName, text, textsPerLanguage);

        // A null package name is kept unless the excluded set itself contains null.
        if (!packages.contains(packageName)) {
          adButtonDatas.add(adData);
          i++;
        }
      } catch (Throwable e) {
        Log.e("AppAdButtonContentHelper", "Failed to create downloaded app ad button data", e);
      }
    }

    return adButtonDatas;
  }

  /**
   * Strips the prefix from every key that starts with it. The bare prefix key lands under the
   * empty string, which AppAdButtonData uses as its fallback language: text becomes "" and textde
   * becomes de.
   */
  private Map<String, String> createLanguageMap(String prefix, Map<String, String> data) {
    Map<String, String> textPerLanguage = new HashMap<String, String>();

    for (Map.Entry<String, String> entry : data.entrySet()) {
      if (entry.getKey().startsWith(prefix)) {
        textPerLanguage.put(entry.getKey().substring(prefix.length()), entry.getValue());
      }
    }
    return textPerLanguage;
  }
}
