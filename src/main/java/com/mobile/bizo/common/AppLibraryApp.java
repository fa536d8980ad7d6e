package com.mobile.bizo.common;

import android.app.Application;
import android.content.Context;
import android.preference.PreferenceManager;
import android.support.multidex.MultiDex;

import com.mobile.bizo.adbutton.AppAdButtonContentHelper;
import com.mobile.bizo.adbutton.AppAdButtonData;
import com.mobile.bizo.adbutton.AppAdButtonDefaultData;
import com.mobile.bizo.ads.AdsWindowActivity;
import com.mobile.bizo.applibrary.R;
import com.mobile.bizo.content.ContentHelper;
import com.mobile.bizo.moreapps.MoreAppsActivity;
import com.mobile.bizo.promotion.PromotionContentHelper;
import com.mobile.bizo.promotion.PromotionData;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.acra.ACRA;
import org.acra.ReportingInteractionMode;
import org.acra.config.ConfigurationBuilder;
import org.acra.sender.HttpSender;

public class AppLibraryApp extends Application {

  public static String MINTHOST_IP = "203.0.113.11";
  public static String HOMECLOUD_IP = "203.0.113.10";

  /**
   * Returns addresses of the ads config.
   */
  public String[] getAdsConfigAddresses() {
    return AdsWindowActivity.DEFAULT_CONFIG_ADDRESSES;
  }

  /**
   * Returns addresses of the more apps config.
   */
  public String[] getMoreAppsConfigAddresses() {
    return MoreAppsActivity.DEFAULT_CONFIG_ADDRESSES;
  }

  @Override
  public void onCreate() {
    super.onCreate();

    asyncTaskNoClassDefFoundWorkaround();

    if (isAppAdButtonEnabled())
      checkForAppButtonAds();

    if (isPromotionCheckingEnabled())
      checkForPromotion();
  }

  @Override
  protected void attachBaseContext(Context base) {
    super.attachBaseContext(base);
    MultiDex.install(this);
    if (isACRAEenabled()) {
      initACRA();

      String installerPackageName = getPackageManager().getInstallerPackageName(getPackageName());
      if (installerPackageName == null) {
        installerPackageName = "unknown";
      }

      PreferenceManager.getDefaultSharedPreferences(this).edit().putString("InstallerPackageName", installerPackageName).apply();
    }

  }

  private void asyncTaskNoClassDefFoundWorkaround() {
    // loads the AsyncTask class early, on the main thread
    try {
      Class.forName("android.os.AsyncTask");
    } catch (Throwable t) {
      // doesn't matter
    }
  }

  /**
   * Inits ACRA with {@link #configureACRA()}.
   */
  protected void initACRA() {
    ACRA.init(this, configureACRA());

  }

  protected ConfigurationBuilder configureACRA() {
    return configureACRAFormUri();
  }

  protected ConfigurationBuilder configureACRAFormUri() {
    ConfigurationBuilder configBuilder = new ConfigurationBuilder(this);
    configBuilder.setFormUri(getAcraFormUri());
    configBuilder.setReportingInteractionMode(ReportingInteractionMode.SILENT);
    return configBuilder;
  }

  protected ConfigurationBuilder configureACRAlyzer(String formUrl, String login, String password) {
    ConfigurationBuilder configBuilder = new ConfigurationBuilder(this);
    configBuilder.setHttpMethod(HttpSender.Method.PUT);
    configBuilder.setReportType(HttpSender.Type.JSON);
    configBuilder.setFormUri(formUrl);
    configBuilder.setFormUriBasicAuthLogin(login);
    configBuilder.setFormUriBasicAuthPassword(password);
    return configBuilder;
  }

  protected ConfigDataManager appAdButtonManager;

  protected boolean isAppAdButtonEnabled() {
    return false;
  }

  public synchronized ConfigDataManager getAppAdButtonManager() {
    if (appAdButtonManager == null) {
      ConfigDataManager.ConfigListsAddresses addresses = new ConfigDataManager.ConfigListsAddresses(getAppAdButtonConfigListsAddresses(), getAppAdButtonDefaultConfigAddresses());

      appAdButtonManager = new ConfigDataManager(getApplicationContext(), addresses, "appAdButton");
      appAdButtonManager.getAdditionalDownloadConfigurations().add(new ConfigDataManager.AdditionalDataDownloadConfiguration("icon", getAppAdButtonGfxDir(), true) {
        @Override
        public String getDownloadFilePersistanceLabel() {
          return "icon_filepath";
        }
      });
    }

    return appAdButtonManager;
  }

  // Override below getters in App project subclass if changed:

  /**
   * Used by {@link #getAppAdButtonContentHelper()}.
   * 
   * @return ID of app button content
   */
  protected int getAppAdButtonContentId() {
    return 10;
  }

  /**
   * Returns urls of lists of config files with app button data.
   */
  protected String[] getAppAdButtonConfigListsAddresses() {
    return new String[] { 
      "http://" + HOMECLOUD_IP + "/zmasowany/more_apps/tattooAppAdButtonConfigList.txt",
      };
  }

  /**
   * Returns urls of config files with app button data used when main addresses failed.
   */
  protected String[] getAppAdButtonDefaultConfigAddresses() {
    return new String[] { 
      "http://" + HOMECLOUD_IP + "/zmasowany/more_apps/tattooAppAdButton.txt",
        };
  }

  /**
   * Returns path to folder where gfx (images) will be put for app ad button. It is used by app ad button manager
   * {@link #getAppAdButtonManager()}.<br/>
   * Default implementation creates 'appAdButton' folder in application files dir.
   */
  protected File getAppAdButtonGfxDir() {
    File appAdButtonGfxDir = new File(getFilesDir(), "appAdButton");
    appAdButtonGfxDir.mkdirs();
    return appAdButtonGfxDir;
  }

  public AppAdButtonContentHelper getAppAdButtonContentHelper() {
    return new AppAdButtonContentHelper(getAppAdButtonContentId());
  }

  public void checkForAppButtonAds() {
    ContentHelper appAdButtonContentHelper = getAppAdButtonContentHelper();
    if (appAdButtonContentHelper != null)
      appAdButtonContentHelper.startContentDownloadingService(this, true);
  }

  public AppAdButtonData getRandomAppAdButtonData() {
    AppAdButtonContentHelper appAdButtonContentHelper = getAppAdButtonContentHelper();
    if (appAdButtonContentHelper != null) {
      List<AppAdButtonData> availableAdButtons = appAdButtonContentHelper.parseDataFromConfig(this);
       
      if(availableAdButtons == null || availableAdButtons.isEmpty())
        availableAdButtons = getAdButtonDefaultAds();
      
      if(availableAdButtons != null &&!availableAdButtons.isEmpty()) {
        Collections.shuffle(availableAdButtons);
        return availableAdButtons.get(0);
      }
    }
    return null;
  }

  protected List<AppAdButtonData> getAdButtonDefaultAds() {
    List<AppAdButtonData> defaults = new ArrayList<AppAdButtonData>();
    defaults.add(new AppAdButtonDefaultData(1024, AppData.Type.MARKET, "market://details?id=com.mobile.bizo.videofilters", R.drawable.ad_button_v2art, R.string.ad_button_v2art, "com.mobile.bizo.videofilters"));
    return defaults;
  }

  protected ConfigDataManager promotionManager;

  public synchronized ConfigDataManager getPromotionManager() {
    if (promotionManager == null)
      promotionManager = new ConfigDataManager(getApplicationContext(), getPromotionConfigAddresses(), "promotion");

    return promotionManager;
  }

  public void checkForPromotion() {
    ContentHelper contentHelper = getPromotionContentHelper();
    if (contentHelper != null)
      contentHelper.startContentDownloadingService(this, true);
  }

  /**
   * Returns addresses with config files with Promotion data.<br/>
   * If no addresses are returned, checking promotion is not enabled.
   */
  protected String[] getPromotionConfigAddresses() {
    return new String[0];
  }

  protected int getPromotionContentId() {
    return 20;
  }

  protected boolean isPromotionCheckingEnabled() {
    return getPromotionConfigAddresses().length > 0 && getPromotionNotificationData() != null;
  }

  /**
   * Returns data needed to show promotion notification.
   * 
   * @return Data needed to show notification or null if you don't want to show sth in notification bar
   */
  public PromotionContentHelper.PromotionNotificationData getPromotionNotificationData() {
    return null;
  }

  public PromotionContentHelper getPromotionContentHelper() {
    if (!isPromotionCheckingEnabled())
      return null;

    return new PromotionContentHelper(getPromotionContentId());
  }

  public PromotionData getPromotionData() {
    PromotionContentHelper contentHelper = getPromotionContentHelper();
    if (contentHelper != null)
      return contentHelper.parseDataFromConfig(this);
    return null;
  }

  public boolean canShowPromotionNotification() {
    // Add for example to this method something that returns
    // true if user already open app
    return false;
  }

  /**
   * Returns url to application privacy policy page.
   */
  public String getPrivacyPolicyUrl() {
    return "http://company.example/privacy-policy.html";
  }

  protected boolean isACRAEenabled() {
    return true;
  }

  /**
   * Returns url which will be used to send ACRA reports.
   */
  protected String getAcraFormUri() {
    return "https://collector.tracepot.com/YOUR_TRACEPOT_ID";
  }

  public static String getACRAlyzerFormUri(String databaseName) {
    return String.format(Locale.US, "https://%s:6984/%s/_design/acra-storage/_update/report", MINTHOST_IP, databaseName);
  }
}
