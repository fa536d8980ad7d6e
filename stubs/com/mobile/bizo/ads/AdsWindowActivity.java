// Stand-in for the maker's house-ads window (ads fed from the maker's server, which is not had
// here): no config addresses, a plain screen and a plain dialog.
package com.mobile.bizo.ads;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.widget.TextView;

public class AdsWindowActivity extends Activity {
  public static String[] DEFAULT_CONFIG_ADDRESSES = new String[0];

  private static final String NO_ADS = "No house ads to show.";

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    TextView text = new TextView(this);
    text.setText(NO_ADS);
    setContentView(text);
  }

  /** Shows the ads window as a dialog over this activity. */
  public void showAdsWindow() {
    new AlertDialog.Builder(this).setMessage(NO_ADS).setPositiveButton(android.R.string.ok, null).show();
  }
}
