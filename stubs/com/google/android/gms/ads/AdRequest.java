// Stand-in for Google Mobile Ads (AdMob, an ad service): an ad request, which keeps the extras
// bundle of each mediation adapter.
package com.google.android.gms.ads;

import android.os.Bundle;

import com.google.android.gms.ads.mediation.MediationAdapter;

import java.util.HashMap;
import java.util.Map;

public final class AdRequest {
  private final Map<Class<? extends MediationAdapter>, Bundle> networkExtras;

  private AdRequest(Map<Class<? extends MediationAdapter>, Bundle> networkExtras) {
    this.networkExtras = networkExtras;
  }

  /** The extras bundle added for the adapter, or null. */
  public Bundle getNetworkExtrasBundle(Class<? extends MediationAdapter> adapterClass) {
    return networkExtras.get(adapterClass);
  }

  public static final class Builder {
    private final Map<Class<? extends MediationAdapter>, Bundle> networkExtras = new HashMap<>();

    /** Adds the adapter's bundle; a later bundle for the same adapter replaces it. */
    public Builder addNetworkExtrasBundle(Class<? extends MediationAdapter> adapterClass, Bundle extras) {
      networkExtras.put(adapterClass, extras);
      return this;
    }

    public AdRequest build() {
      return new AdRequest(new HashMap<>(networkExtras));
    }
  }
}
