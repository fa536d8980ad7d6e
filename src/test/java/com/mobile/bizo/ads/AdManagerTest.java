/*
 * Checks AdManager's fullscreen ads under Robolectric's test ads: callback records each event's
 * name in events, in order, and idling the main looper lets loads, shows and closes run. With the
 * unit "unit" an ad loads once the looper runs; with null nothing loads, which leads to the ads
 * window or a timeout. Network state is switched through the shadowed ConnectivityManager to make
 * loads fail. The last test reads the AdMob extras bundle filled by the request made on creation,
 * to check when "npa" is set to "1".
 */
package com.mobile.bizo.ads;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.mediation.MediationAdapter;
import com.mobile.bizo.common.AppLibraryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class AdManagerTest {
  private final Context context = RuntimeEnvironment.getApplication();
  private final ShadowLooper looper = shadowOf(Looper.getMainLooper());
  private final List<String> events = new ArrayList<>();
  /**
   * One object serves both callback types; casts at the calls pick the overload.
   */
  private final AdManager.AdmobCallback callback = new AdManager.AdmobCallback() {
    @Override public void onAdOpened(IAdManager m) { events.add("opened"); }
    @Override public void onAdClosed(IAdManager m) { events.add("closed"); }
    @Override public void onAdFailedToLoad(IAdManager m) { events.add("failed"); }
    @Override public void onTimeoutReached(IAdManager m) { events.add("timeout"); }
  };

  @Test
  public void showsLoadedAdReportsOpenedClosedAndLoadsNext() {
    AdManager ads = new AdManager(context, "unit");
    // The load begun in the constructor has not run yet, so nothing is shown and "failed" is
    // reported.
    assertFalse(ads.showFullscreenAd((AdCallback) callback)); // the load started on creation is not in yet
    looper.idle();
    assertTrue(ads.isAdReady());
    assertTrue(ads.showFullscreenAd((AdCallback) callback));
    looper.idle();
    // "failed" comes from the first attempt, then "opened" and "closed" from the shown ad.
    assertEquals(Arrays.asList("failed", "opened", "closed"), events);
    // Closing the shown ad starts the next load.
    assertTrue(ads.isAdReady()); // the next one
  }

  @Test
  public void failedLoadLetsTheNextLoadStart() {
    ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);
    NetworkInfo online = cm.getActiveNetworkInfo();
    // With no active network the load begun on creation fails.
    shadowOf(cm).setActiveNetworkInfo(null);
    AdManager ads = new AdManager(context, "unit"); // on creation
    looper.idle();
    ads.showFullscreenAdAsync(1000, callback); // while an async ad is awaited
    looper.idle();
    // The async request made offline reports a single "failed".
    assertEquals(Arrays.asList("failed"), events);
    shadowOf(cm).setActiveNetworkInfo(online);
    // Back online, the async request loads and shows an ad.
    ads.showFullscreenAdAsync(1000, callback);
    looper.idle();
    shadowOf(cm).setActiveNetworkInfo(null);
    assertTrue(ads.showFullscreenAd(callback)); // the load after the shown ads closed fails
    looper.idle();
    shadowOf(cm).setActiveNetworkInfo(online);
    // A failed load does not block later ones: loadAd starts a new load, and it succeeds online.
    assertTrue(ads.loadAd());
    looper.idle();
    assertTrue(ads.isAdReady());
  }

  @Test
  public void withoutAdOpensAdsWindow() {
    AdManager ads = new AdManager(context, null); // never loads
    AdsWindowActivity window = Robolectric.buildActivity(AdsWindowActivity.class).setup().get();
    // With no ad loaded the ads window is shown as a dialog, here with its message for no house
    // ads.
    assertTrue(ads.showFullscreenAdOrAdWindow(window));
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertTrue(dialog.isShowing());
    assertEquals("No house ads to show.", shadowOf(dialog).getMessage().toString());
  }

  @Test
  public void asyncReportsTimeoutOnlyWhenNoAdLoads() {
    new AdManager(context, null).showFullscreenAdAsync(1000, callback);
    // 999 ms in nothing is reported, and the timeout fires at exactly 1000 ms.
    looper.idleFor(Duration.ofMillis(999));
    assertTrue(events.isEmpty());
    looper.idleFor(Duration.ofMillis(1));
    assertEquals(Arrays.asList("timeout"), events);

    events.clear();
    // With a unit the ad loads and shows before the 1000 ms limit, so no timeout appears in 2
    // seconds.
    new AdManager(context, "unit").showFullscreenAdAsync(1000, callback);
    looper.idleFor(Duration.ofSeconds(2));
    assertEquals(Arrays.asList("opened", "closed"), events);
  }

  @Test
  public void requestIsNonPersonalisedUnderGdprWithoutConsent() {
    assertEquals("1", adMobExtrasOfRequest().getString("npa")); // unknown country: GDPR applies
    AppLibraryActivity.setPersonalizedAdsAccepted(context, true);
    // Once personalised ads are accepted, no "npa" is set.
    assertNull(adMobExtrasOfRequest().getString("npa"));
    AppLibraryActivity.setPersonalizedAdsAccepted(context, false);
    // Without consent but with a Japanese SIM, outside GDPR, no "npa" is set; a German SIM sets it
    // again.
    shadowOf(context.getSystemService(TelephonyManager.class)).setSimCountryIso("jp");
    assertNull(adMobExtrasOfRequest().getString("npa"));
    shadowOf(context.getSystemService(TelephonyManager.class)).setSimCountryIso("de");
    assertEquals("1", adMobExtrasOfRequest().getString("npa"));
  }

  /** The caller's AdMob extras bundle, which the request made on creation carries. */
  private Bundle adMobExtrasOfRequest() {
    // The constructor's request writes into this bundle, which is read afterwards.
    Bundle extras = new Bundle();
    Map<Class<? extends MediationAdapter>, Bundle> networkExtras = new HashMap<Class<? extends MediationAdapter>, Bundle>();
    networkExtras.put(AdMobAdapter.class, extras);
    new AdManager(context, "unit", networkExtras);
    return extras;
  }
}
