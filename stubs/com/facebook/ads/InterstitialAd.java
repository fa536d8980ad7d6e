// Stand-in for the Facebook Audience Network SDK (an ad service): a fullscreen ad that loads at once
// and, when shown, is displayed and dismissed straight away. Each callback is posted on the main
// looper and goes to the listener set when it runs.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd implements Ad {
  private final Handler handler = new Handler(Looper.getMainLooper());
  private InterstitialAdListener listener;
  private boolean loaded;
  private boolean destroyed;

  public InterstitialAd(Context context, String placementId) {
  }

  public void setAdListener(InterstitialAdListener listener) {
    this.listener = listener;
  }

  @Override
  public void loadAd() {
    if (destroyed) {
      return;
    }
    handler.post(() -> {
      loaded = true;
      if (listener != null) {
        listener.onAdLoaded(this);
      }
    });
  }

  public boolean isAdLoaded() {
    return loaded;
  }

  /** Shows the loaded ad; returns false, and reports onError, when none is loaded. */
  public boolean show() {
    if (!loaded) {
      handler.post(() -> {
        if (listener != null) {
          listener.onError(this, new AdError("No ad is loaded"));
        }
      });
      return false;
    }
    loaded = false;
    handler.post(() -> {
      if (listener != null) {
        listener.onInterstitialDisplayed(this);
        listener.onLoggingImpression(this);
      }
    });
    handler.post(() -> {
      if (listener != null) {
        listener.onInterstitialDismissed(this);
      }
    });
    return true;
  }

  /** Drops the ad, its listener and the callbacks not yet delivered. */
  @Override
  public void destroy() {
    destroyed = true;
    loaded = false;
    listener = null;
    handler.removeCallbacksAndMessages(null);
  }
}
