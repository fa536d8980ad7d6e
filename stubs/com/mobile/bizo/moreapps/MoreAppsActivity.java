// Stand-in for the maker's "more apps" screen (its house ads, fed from the maker's server, which is
// not had here): no config addresses, no download, a plain screen.
package com.mobile.bizo.moreapps;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

public class MoreAppsActivity extends Activity {
  public static String[] DEFAULT_CONFIG_ADDRESSES = new String[0];

  /** There is no house-ads server to fetch from, so the caller goes on at once. */
  public static void downloadData(Context context) {
    Log.i("MoreAppsActivity", "No more-apps server; nothing to download for " + context.getPackageName());
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    TextView text = new TextView(this);
    text.setText("No other apps to show.");
    setContentView(text);
  }
}
