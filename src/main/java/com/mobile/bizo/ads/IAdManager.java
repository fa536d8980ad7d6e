package com.mobile.bizo.ads;

/**
 * A manager of fullscreen ads.
 */
public interface IAdManager {
  /**
   * Starts loading an ad. Returns true when a load was started.
   */
  boolean loadAd();

  /**
   * Returns true when a loaded ad can be shown now.
   */
  boolean isAdReady();

  /**
   * Shows a loaded ad. Returns true when it was shown.
   */
  boolean showFullscreenAd();

  /**
   * Shows a loaded ad and reports to the callback, which may be null. Returns true when it was shown.
   */
  boolean showFullscreenAd(AdCallback callback);

  /**
   * Releases the manager; call it from the owner's onDestroy.
   */
  void onDestroy();
}
