// Stand-in for Google Mobile Ads (AdMob, an ad service): a fullscreen ad that loads at once (and
// fails to load with no network) and, when shown, is opened and closed straight away. Each
// callback is posted on the main looper and goes to the listener set when it runs.
package com.google.android.gms.ads;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;

public final class InterstitialAd {
  private final Handler handler = new Handler(Looper.getMainLooper());
  private final Context context;
  private String adUnitId;
  private AdListener adListener;
  private boolean loaded;

  public InterstitialAd(Context context) {
    this.context = context;
  }

  public void setAdUnitId(String adUnitId) {
    this.adUnitId = adUnitId;
  }

  public void setAdListener(AdListener adListener) {
    this.adListener = adListener;
  }

  /** Throws IllegalStateException when no ad unit id is set. */
  public void loadAd(AdRequest request) {
    if (adUnitId == null) {
      throw new IllegalStateException("The ad unit ID must be set before loadAd is called.");
    }
    boolean online = context.getSystemService(ConnectivityManager.class).getActiveNetworkInfo() != null;
    handler.post(() -> {
      loaded = online;
      if (adListener != null && online) {
        adListener.onAdLoaded();
      } else if (adListener != null) {
        adListener.onAdFailedToLoad(2); // the network error code
      }
    });
  }

  public boolean isLoaded() {
    return loaded;
  }

  /** Shows the loaded ad; does nothing when none is loaded. */
  public void show() {
    if (!loaded) {
      return;
    }
    loaded = false;
    handler.post(() -> {
      if (adListener != null) {
        adListener.onAdOpened();
      }
    });
    handler.post(() -> {
      if (adListener != null) {
        adListener.onAdClosed();
      }
    });
  }
}
