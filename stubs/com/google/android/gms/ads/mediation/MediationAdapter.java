// Stand-in for Google Mobile Ads (AdMob, an ad service): the type of a mediation network adapter,
// which keys a request's extras bundle.
package com.google.android.gms.ads.mediation;

public interface MediationAdapter {
}
