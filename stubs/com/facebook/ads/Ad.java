// Stand-in for the Facebook Audience Network SDK (an ad service): the common type of its ads.
package com.facebook.ads;

public interface Ad {
  void loadAd();

  void destroy();
}
