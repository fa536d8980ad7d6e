/*
 * Wraps one AdMob interstitial ad. The constructor starts a load, and each show method puts its
 * own AdListener on the ad to report open, close and load events to a caller callback. The
 * loadingStarted flag keeps requests from overlapping and is cleared on a failed load, on a thrown
 * load and after a show. A new load begins after an ad closes, unless the app exits. Requests
 * carry the caller's network extras and add the AdMob non-personalized flag when consent rules
 * require it. showAd handles the immediate cases (show now, fall back to an ad window, or report
 * failure), while showFullscreenAdAsync waits for a load and tells the callback when a timeout
 * passes.
 */
package com.mobile.bizo.ads;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.mediation.MediationAdapter;
import com.mobile.bizo.common.AppLibraryActivity;

import java.util.Map;

public class AdManager extends AbstractAdManager {
  protected Context context;
  /**
   * Extras added to every request, keyed by adapter. When the non-personalized flag is needed it
   * is written into the AdMob bundle held here, so the change stays in this map.
   */
  protected Map<Class<? extends MediationAdapter>, Bundle> networkExtrasBundles;
  protected boolean personalizedAdsEnabled;

  /**
   * AdMob fullscreen (interstitial) ad.
   */
  private InterstitialAd fullscreenAd;

  /**
   * True between onAdOpened and onAdClosed on a listener set by a show method.
   */
  private boolean fullscreenAdShowed;
  
  /**
   * Guards against starting a second load while one is in flight. It is cleared after showing, when
   * a load fails or when loadAd throws.
   */
  private boolean loadingStarted;

  /**
   * The listener set on creation. It is set again after an ad shown by showFullscreenAdAsync closes.
   */
  private AdListener defaultAdListener;

  /**
   * Adds a load hook to AdCallback. The async path uses its result to decide whether to show the
   * ad.
   */
  public static abstract class AdmobCallback extends AdCallback {
    /**
     * This method is called after an ad is loaded (if it has been loaded successfully).
     * @return true to proceed and show the ad to the user (default behaviour), or false to prevent showing the ad for now
     */
    public boolean onAdLoaded(IAdManager adManager) {
      return true;
    }
  }

  public AdManager(Context appContext, String fullscreenAdUnitId) {
    this(appContext, fullscreenAdUnitId, null);
  }

  public AdManager(Context appContext, String fullscreenAdUnitId, Map<Class<? extends MediationAdapter>, Bundle> networkExtrasBundles) {
    super();
    this.context = appContext;
    this.networkExtrasBundles = networkExtrasBundles;
    // Loading begins as soon as the manager exists, so an ad may be ready by the first show call.
    createFullscreenAd(appContext, fullscreenAdUnitId);
    fullscreenAdShowed = false;
  }

  /**
   * Adds every supplied extras bundle. Then, if context is null (as after onDestroy), or GDPR
   * applies without personalized consent, it sets npa to 1 on the AdMob bundle, reusing the
   * caller's bundle when one exists so its other extras are kept.
   */
  private AdRequest createAdRequest() {
    AdRequest.Builder builder = new AdRequest.Builder();
    if (networkExtrasBundles != null) {
      for (Map.Entry<Class<? extends MediationAdapter>, Bundle> e : networkExtrasBundles.entrySet()) {
        builder.addNetworkExtrasBundle(e.getKey(), e.getValue());
      }
    }

    if ( context == null || (AppLibraryActivity.isGDPRRequired(context) && !AppLibraryActivity.isPersonalizedAdsAccepted(context))) {
      Bundle adMobNetworkExtrasBundle = null;
      if(networkExtrasBundles != null) {
        adMobNetworkExtrasBundle = networkExtrasBundles.get(AdMobAdapter.class);
      }
      if(adMobNetworkExtrasBundle == null) {
        adMobNetworkExtrasBundle = new Bundle();
      }

      adMobNetworkExtrasBundle.putString("npa", "1");
      builder.addNetworkExtrasBundle(AdMobAdapter.class, adMobNetworkExtrasBundle);
    }

    return builder.build();
  }

  private void createFullscreenAd(Context context, String fullscreenAdUnitId) {
    fullscreenAd = new InterstitialAd(context);
    fullscreenAd.setAdUnitId(fullscreenAdUnitId);
    defaultAdListener = new AdListener() {
      @Override
      public void onAdLoaded() {
        AdManager.this.onAdLoaded();
        super.onAdLoaded();
      }

      @Override
      public void onAdFailedToLoad(int errorCode) {
        loadingStarted = false;
        super.onAdFailedToLoad(errorCode);
      }
    };
    // The default listener only tracks load state; it never shows an ad by itself.
    fullscreenAd.setAdListener(defaultAdListener);
    loadAd();
  }

  @Override
  public synchronized boolean loadAd() {
    if(!loadingStarted) {
      loadingStarted = true;

      try {
        fullscreenAd.loadAd(createAdRequest());
        return true;
      } catch(Throwable t) {
        loadingStarted = false;
      }
    }
    
    return false;
  }

  @Override
  public boolean isAdReady() {
    // Any exception from the SDK counts as not ready.
    try {
      return fullscreenAd.isLoaded();
    } catch(Throwable t) {
      return false;
    }
  }

  public boolean isFullscreenAdShowed() {
    return fullscreenAdShowed;
  }

  @Override
  public boolean showFullscreenAd() {
    return showAd(null, false, null);
  }

  public boolean showFullscreenAdOrAdWindow(AdsWindowActivity adWindow) {
    return showAd(adWindow, false, null);
  }

  public boolean showFullscreenAd(boolean finishAppAfterClosingFullscreenAdOrAdWindow) {
    return showAd(null, finishAppAfterClosingFullscreenAdOrAdWindow, null);
  }

  public boolean showFullscreenAd(AdmobCallback callback) {
    return showAd(null, false, callback);
  }

  @Override
  public boolean showFullscreenAd(AdCallback parentCallback) {
    // Adapts a generic AdCallback to AdmobCallback, forwarding each event only when parentCallback
    // is not null.
    return showFullscreenAd(new AdmobCallback() {
      @Override
      public void onAdOpened(IAdManager adManager) {
        if(parentCallback != null) {
          parentCallback.onAdOpened(adManager);
        }
      }
      
      @Override
      public void onAdClosed(IAdManager adManager) {
        if(parentCallback != null) {
          parentCallback.onAdClosed(adManager);
        }
      }
      
      @Override
      public void onAdFailedToLoad(IAdManager adManager) {
        if(parentCallback != null) {
          parentCallback.onAdFailedToLoad(adManager);
        }
      }
      
      @Override
      public void onTimeoutReached(IAdManager adManager) {
        if(parentCallback != null) {
          parentCallback.onTimeoutReached(adManager);
        }
      }
      
      @Override
      public void onAdsDisabled(IAdManager adManager) {
        if(parentCallback != null) {
          parentCallback.onAdsDisabled(adManager);
        }
      }
      
      @Override
      public boolean onAdLoaded(IAdManager adManager) {
        // Runs the manager's load hook, then returns the AdmobCallback default of true, so the ad
        // is shown.
        AdManager.this.onAdLoaded();
        return super.onAdLoaded(adManager);
      }
    });
  }

  /**
   * Returns true only when the ad or the window was shown. When ads are disabled it reports
   * onAdsDisabled and returns false. With no ad ready and no window, it reports onAdFailedToLoad
   * and returns false.
   */
  private boolean showAd(final AdsWindowActivity adsWindow, final boolean isAppExitPerformedAfterDismissedAd, final AdmobCallback callback) {
    // Passing both a window and a callback is rejected before any listener is set.
    if (adsWindow != null && callback != null) {
      throw new UnsupportedOperationException("showAd version with adsWindow and callback is not implemented");
    }
    if (this.isAdsEnabled()) {
      // This listener stays on the ad after it closes, replacing the default one until another
      // show call sets its own.
      fullscreenAd.setAdListener(new AdListener() {
        @Override
        public void onAdOpened() {
          fullscreenAdShowed = true;
          if(callback != null) {
            callback.onAdOpened(AdManager.this);
          }

          super.onAdOpened();
        }

        @Override
        public void onAdClosed() {
          fullscreenAdShowed = false;
          if (callback != null) {
            callback.onAdClosed(AdManager.this);
          }

          // If no exit, load the next fullscreen ad
          if(isAppExitPerformedAfterDismissedAd) {
            // Ends the whole process right after the close callback, so no further load is made.
            System.exit(0);
          } else {
            AdManager.this.loadAd();
          }
          super.onAdClosed();
        }

        @Override
        public void onAdLoaded() {
          AdManager.this.onAdLoaded();
          super.onAdLoaded();
        }

        @Override
        public void onAdFailedToLoad(int errorCode) {
          loadingStarted = false;
          super.onAdFailedToLoad(errorCode);
        }
      });

      if (this.isAdReady()) {
        showAd();
        return true;
      } else {
        if(adsWindow != null) {
          adsWindow.showAdsWindow();

          // Loads the next ad while the window is on screen; it does nothing if a load is already
          // running.
          this.loadAd();
          return true;
        }

        if (callback != null) {
          callback.onAdFailedToLoad(this);
        }
      }
    } else {
      if (callback != null) {
        callback.onAdsDisabled(this);
      }
    }

    return false;
  }

  public void showFullscreenAdAsync(long timeoutMs, final AdmobCallback callback) {
    if (this.isAdsEnabled()) {
      // new Handler() binds to the calling thread's Looper, so this method must run on a thread
      // that has one, usually the main thread.
      final Handler handler = new Handler();
      final Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
          if (callback != null) {
            callback.onTimeoutReached(AdManager.this);
          }
        }
      };
      // The timeout only notifies the callback. It does not stop the load or the show: with a
      // timeout of 3000 ms and an ad that loads at 5000 ms, onTimeoutReached fires at 3000 ms and
      // the ad still appears at 5000 ms, unless callback.onAdLoaded returns false.
      handler.postDelayed(timeoutRunnable, timeoutMs);

      AdListener tmpAdListener = new AdListener() {
        private boolean adLoaded = false;

        private void cancelTimeout() {
          handler.removeCallbacks(timeoutRunnable);
        }

        @Override
        public void onAdFailedToLoad(int errorCode) {
          cancelTimeout();
          loadingStarted = false;
          if (callback != null) {
            callback.onAdFailedToLoad(AdManager.this);
          }

          super.onAdFailedToLoad(errorCode);
        }

        @Override
        public synchronized void onAdLoaded() {
          // Handle only the first onAdLoaded call
          if(!adLoaded) {
            // Marked before showing, so any later onAdLoaded on this listener is ignored,
            // including one after the direct call made when an ad was already ready.
            adLoaded = true;

            AdManager.this.onAdLoaded();
            cancelTimeout();

            boolean showAd = true;
            if (callback != null) {
              // A false return leaves the ad loaded but not shown, so a later show call can still
              // use it.
              showAd = callback.onAdLoaded(AdManager.this);
            }

            if (showAd) {
              showAd();
            }
          }

          super.onAdLoaded();
        }

        @Override
        public void onAdOpened() {
          fullscreenAdShowed = true;
          if (callback != null) {
            callback.onAdOpened(AdManager.this);
          }
          super.onAdOpened();
        }

        @Override
        public void onAdClosed() {
          fullscreenAdShowed = false;

          // Back to the initial listener after closing ad - only a new ad is loaded at this point
          fullscreenAd.setAdListener(defaultAdListener);

          AdManager.this.loadAd();

          if (callback != null) {
            callback.onAdClosed(AdManager.this);
          }

          super.onAdClosed();
        }
      };

      fullscreenAd.setAdListener(tmpAdListener);

      if (this.isAdReady()) {
        // With an ad already loaded, the listener method is called directly to cancel the timeout
        // and go through the same show decision.
        tmpAdListener.onAdLoaded();
      } else {
        // If a load is already running, loadAd returns false and this listener waits for that
        // load's result.
        this.loadAd();
      }
    } else {
      if (callback != null) {
        callback.onAdsDisabled(this);
      }
    }
  }

  /**
   * Clearing the flag after show lets the next loadAd request a new ad.
   */
  protected synchronized void showAd() {
    fullscreenAd.show();
    loadingStarted = false;
  }

  @Override
  public void onDestroy() {
    // With context null, every later request adds the non-personalized flag.
    context = null;

    super.onDestroy();
  }
}
