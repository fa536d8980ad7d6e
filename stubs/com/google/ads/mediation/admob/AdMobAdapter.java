// Stand-in for Google Mobile Ads (AdMob, an ad service): AdMob's own adapter, the key of AdMob's
// extras bundle (e.g. "npa").
package com.google.ads.mediation.admob;

import com.google.android.gms.ads.mediation.MediationAdapter;

public final class AdMobAdapter implements MediationAdapter {
}
