package com.mobile.bizo.ads;

/**
 * Base of the ad managers. Ads are enabled until {@link #onDestroy()}; after it the show calls
 * report onAdsDisabled.
 */
public abstract class AbstractAdManager implements IAdManager {
  private boolean destroyed;

  public boolean isAdsEnabled() {
    return !destroyed;
  }

  /**
   * Called each time an ad has loaded. Subclasses may override it.
   */
  protected void onAdLoaded() {
  }

  @Override
  public void onDestroy() {
    destroyed = true;
  }
}
