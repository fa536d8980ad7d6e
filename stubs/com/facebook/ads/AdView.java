// Stand-in for the Facebook Audience Network SDK (an ad service): a banner, here a plain empty view
// of the banner's height.
package com.facebook.ads;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public class AdView extends View implements Ad {
  private final String placementId;

  public AdView(Context context, String placementId, AdSize adSize) {
    super(context);
    this.placementId = placementId;
    // As tall as the banner, as the real one is, so it takes no more of its layout.
    setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        Math.round(adSize.getHeight() * context.getResources().getDisplayMetrics().density)));
  }

  /** Nothing is fetched: the banner only names its placement. */
  @Override
  public void loadAd() {
    setContentDescription("Ad " + placementId);
  }

  /** Removes the banner from its layout. */
  @Override
  public void destroy() {
    if (getParent() instanceof ViewGroup) {
      ((ViewGroup) getParent()).removeView(this);
    }
  }
}
