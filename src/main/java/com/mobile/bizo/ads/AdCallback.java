package com.mobile.bizo.ads;

/**
 * Callbacks of a fullscreen ad. Each does nothing unless overridden.
 */
public abstract class AdCallback {
  public void onAdOpened(IAdManager adManager) {
  }

  public void onAdClosed(IAdManager adManager) {
  }

  public void onAdFailedToLoad(IAdManager adManager) {
  }

  public void onTimeoutReached(IAdManager adManager) {
  }

  public void onAdsDisabled(IAdManager adManager) {
  }
}
