/*
 * Shows the help screen with a banner ad, which is created and loaded in onCreate and destroyed in
 * onDestroy. A next button opens EyeSelectActivity. This screen stays on the back stack behind it.
 */
package bizo.old.face;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;

public class HelpActivity extends BaseActivity {

	private AdView adViewFb;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help);

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.help_adView);
		adViewFb = new AdView(this, "YOUR_PLACEMENT_ID_HELP", AdSize.BANNER_320_50);
		adLayout.addView(adViewFb);
		adViewFb.loadAd();
		
		TextFitTextView nextButton = (TextFitTextView) findViewById(R.id.help_next);
		nextButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(), EyeSelectActivity.class);
				startActivity(intent);
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		adViewFb.destroy();
	}
}
