/*
 * Runs the main menu, whose labels open the gallery, camera, second gallery and privacy policy; a
 * banner and an interstitial ad are loaded in onCreate. Clicks on gallery and photo record their
 * choice in coNacisnal and show the interstitial once onAdLoaded has set adReady.
 * onInterstitialDismissed then resumes that choice through przejdzGallery or przejdzPhoto, which
 * clear both fields. ShowAd reads a remote text file and may show a promotional dialog, gated by a
 * preference that a back press resets.
 */
package bizo.old.face;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.mobile.bizo.common.AppLibraryActivity;
import com.mobile.bizo.moreapps.MoreAppsActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Random;
import java.util.StringTokenizer;

public class MenuActivity extends AppLibraryActivity implements InterstitialAdListener{

	public String app_id="bizo.old.face";
  	private static final String PREFS_NAME = "EyeColorPrefs";
  	public Boolean exitShown=false;
  	
  	private TextFitTextView gallery;
  	private TextFitTextView photo;
  	private TextFitTextView gallery1;
  	private TextFitTextView privacy;
  	
  	 public String czy;
  	 public String obrazek;
  	 public String link;
  	 public String pakiet;
  	 public String textSource="http://promo.example/playMarket/zmasowany.txt";

  	 public Handler mHandler = new Handler();
  	 public Dialog imageDialog;

	  private AdView adViewFb;
	  private InterstitialAd interstitialAdFb;

	  private final int GALLERY_CODE = 2;
	  private int reklamaGotowa = 0;
  	
  	/**
  	 * Registers this activity as the ad listener, so onAdLoaded and onInterstitialDismissed below
  	 * receive this ad's callbacks.
  	 */
  	private void loadInterstitialAd() {
  		// Instantiate an InterstitialAd object.
  		interstitialAdFb = new InterstitialAd(this, "YOUR_INTERSTITIAL_PLACEMENT_ID");

  		// Set listeners for the Interstitial Ad
  		interstitialAdFb.setAdListener(this);

  		// Load a new interstitial ad
  		interstitialAdFb.loadAd();
  	}
  	/**
  	 * Holds the pending choice, "photo" or "gallery", while the interstitial is on screen; empty
  	 * means none.
  	 */
  	String coNacisnal = "";	
  	/**
  	 * Set to 1 by onAdLoaded and back to 0 by przejdzGallery and przejdzPhoto; clicks show the
  	 * interstitial only while it is 1.
  	 */
  	int adReady = 0;

  	@Override
  	public void onLoggingImpression(Ad ad) {
  	}
  	
  	/**
  	 * Nothing happens here for an empty coNacisnal, so a dismissal without a pending click is
  	 * ignored.
  	 */
  	@Override
  	public void onInterstitialDismissed(Ad ad) {
  		// Continue with the action chosen before the ad was shown
  		if 		(coNacisnal ==	"photo")
  			{
           przejdzPhoto();
  		}
  		else if (coNacisnal == "gallery")	{
  			przejdzGallery();
  		}
  	}

  	@Override
  	public void onInterstitialDisplayed(Ad ad) {
  	}

  	@Override
  	public void onError(Ad ad, AdError error) {
  	}

  	@Override
  	public void onAdLoaded(Ad ad) {
  		
  		adReady = 1;
  		// Ad was loaded, set flag so we can actually show the ad
  	}

  	@Override
  	public void onAdClicked(Ad ad) {
  	}

	
	private final Runnable showad_runnable = new Runnable() {
		@Override
		public void run() {
		}
	};

	
	
	/**
	 * Returns true when it shows the promotional dialog. The "zmasowany" preference gates it: "0"
	 * is switched to "1" and the fetch goes ahead, "1" returns false at once, and any other value
	 * goes ahead unchanged; onKeyDown writes "0" again on back.
	 */
	public boolean ShowAd() {
		if (isNetworkAvailable()) {
			

			SharedPreferences prefs = this.getSharedPreferences(
					"zmasowanySett", MODE_PRIVATE);

			String tmpPref = prefs.getString("zmasowany", "0");
			if (tmpPref.equalsIgnoreCase("0")) {
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("zmasowany", "1");
				editor.commit();
			} else if (tmpPref.equalsIgnoreCase("1")) {
				return false;
			}
			
			try {
		        URL url = new URL(textSource);
		        BufferedReader in = new BufferedReader(
		        new InputStreamReader(url.openStream()));

		        String inputLine="";
		        String tmpLine;
		        while ((tmpLine = in.readLine()) != null) inputLine+=tmpLine;
		        in.close();
		        if (inputLine!=""){
		        	
		        	// The text is expected as key#value tokens separated by |, in the order czy,
		        	// obrazek, link, pakiet; the other three are read only when czy is 1.
		        	StringTokenizer sp=new StringTokenizer(inputLine,"|");
		        	String preCzy=sp.nextToken();
		        	StringTokenizer spCzy=new StringTokenizer(preCzy,"#");
		        	String czy1=spCzy.nextToken();
		        	if (czy1.equalsIgnoreCase("czy")) czy=spCzy.nextToken();
		        	if (czy.equalsIgnoreCase("1")){
		        		String preObrazek=sp.nextToken();
		        		StringTokenizer spObrazek=new StringTokenizer(preObrazek,"#");
		            	String obrazek1=spObrazek.nextToken();
		            	if (obrazek1.equalsIgnoreCase("obrazek")) obrazek=spObrazek.nextToken();
		        	
		            	String preLink=sp.nextToken();
		        		StringTokenizer spLink=new StringTokenizer(preLink,"#");
		            	String link1=spLink.nextToken();
		            	if (link1.equalsIgnoreCase("link")) link=spLink.nextToken();
		        	
		        		String prePakiet=sp.nextToken();
		        		StringTokenizer spPakiet=new StringTokenizer(prePakiet,"#");
		            	String pakiet1=spPakiet.nextToken();
		            	if (pakiet1.equalsIgnoreCase("pakiet")) pakiet=spPakiet.nextToken();
		            	
		            	// No dialog is shown when the advertised package is this app itself.
		            	if (pakiet.equalsIgnoreCase(app_id)){
		            		return false;
		            	}
		        	
		            	// The dialog is shown before the image is fetched, so it appears without
		            	// the picture until setImageDrawable runs.
		            	imageDialog=new Dialog(this);
		        		
		        		LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		    			View popup = inflater.inflate(R.layout.ad_dialog, (ViewGroup)findViewById(R.id.layout_root));
		    			
		    			ImageView adImage=(ImageView)popup.findViewById(R.id.picview);
		    			imageDialog.setContentView(popup);
		    			ImageButton dismissButton=(ImageButton)popup.findViewById(R.id.button1);
		    			dismissButton.setOnClickListener(closeClickListener);
		    			imageDialog.show();
		    			
		    			URL mojUrl = new URL(obrazek);
		                InputStream content = (InputStream)mojUrl.getContent();
		                Drawable d = Drawable.createFromStream(content , "src");
		                content.close();
		                adImage.setImageDrawable(d);
		    			// Once the dialog is up the method returns true whether or not link is
		    			// set; only a set link makes the image clickable.
		    			if (link!=null){
		    				adImage.setOnClickListener(imageClickListener);
		    				return true;
		    			}
		        	} else {
		        		return false;
		        	}
		        }
		        return true;

		    } catch (MalformedURLException e) {
		        e.printStackTrace();
		       return false;
		    } catch (IOException e) {
		        e.printStackTrace();
		       return false;
		    } catch (Exception e) {
		        // Too few tokens make nextToken throw NoSuchElementException, which lands here and
		        // returns false.
		        e.printStackTrace();
		       return false;
		    }
		}
		return false;
	}
	
	
	 /**
	  * Dismisses the dialog and opens link with ACTION_VIEW; if no app can handle it the exception
	  * is swallowed and nothing opens.
	  */
	 private View.OnClickListener imageClickListener = new View.OnClickListener() 
	    {
	        public void onClick(View v) {

	            Intent intent = new Intent(Intent.ACTION_VIEW);
	            intent.setData(Uri.parse(link));
	            try {
	                imageDialog.dismiss();
	                startActivity(intent);
	            } catch (ActivityNotFoundException x) {

	            }
	        }
	    };
	    
	    private View.OnClickListener closeClickListener = new View.OnClickListener() 
	    {
	        public void onClick(View v) {
	        	
	        	imageDialog.dismiss();
	        }
	    };
	
	

	/**
	 * When "show" in the EyeColorPrefs preferences is above 0, keys get only default handling.
	 * Otherwise back resets the promo flag and draws a number from 0 to 10: values 0 to 5 (six of
	 * eleven) call ShowExitAd when exitShown is false. Any other case shows the rate dialog, or,
	 * when its hide flag is set, opens MoreAppsActivity and ends the process with System.exit(0).
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		SharedPreferences prefs = this.getSharedPreferences("zmasowanySett", MODE_PRIVATE);
		
    	SharedPreferences settings = this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    	int show=settings.getInt("show", 0);
    	if (show>0) return super.onKeyDown(keyCode, event);
    	
    	
		if (keyCode == KeyEvent.KEYCODE_BACK) 
		{
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("zmasowany", "0");
				editor.commit();
			
			
			Random rdm = new Random();


			int rdmNumber = rdm.nextInt(11);
			
			if (rdmNumber<6  && !exitShown  ){
				ShowExitAd();
			}
			else
			{
				if (!isHideFlagSet()) showRateDialog(true);
				else
				{
					startActivity(new Intent(this,
						MoreAppsActivity.class));
					System.exit(0);
				}
			}
		} 
		
		return super.onKeyDown(keyCode, event);
	}
	
	public void ShowExitAd(){}
	
	/**
	 * Creates the OldFace directory at the external storage root with mkdir, which makes one level
	 * only.
	 */
	private void createApplicationFolder() {
	    File f = new File(Environment.getExternalStorageDirectory().getAbsolutePath()
	    		+ "/OldFace");

	    // create folder if it doesn't exists
	    if (!f.exists()) {
	        f.mkdir();
	    }
	}
	

	
	/**
	 * MoreAppsActivity.downloadData runs before super.onCreate. The GDPR dialog is checked only on
	 * a fresh start, not when the activity is recreated from saved state.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		MoreAppsActivity.downloadData(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.menu);
			
		if (savedInstanceState == null) {
			showGDPRDialogIfNecessary();
		}
		

		// Loading the interstitial here lets it be ready by the time a menu button is clicked;
		// onAdLoaded sets adReady when it is.
		loadInterstitialAd();

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.main_adView);

		adViewFb = new AdView(this, "YOUR_BANNER_PLACEMENT_ID",
				AdSize.BANNER_320_50);

		// Add the ad view to your activity layout
		adLayout.addView(adViewFb);

		// Request an ad
		adViewFb.loadAd();
		
		gallery=(TextFitTextView)findViewById(R.id.main_gallery);
		gallery.setMaxLines(1);
		gallery.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				// The choice is recorded before the ad is shown because onInterstitialDismissed
				// reads it to continue; without a ready ad or a network, the gallery opens at
				// once.
				coNacisnal="gallery";
				
				if (adReady == 1 && isNetworkAvailable() && interstitialAdFb != null)
				{
					interstitialAdFb.show();
				}
				else
				{
					
					przejdzGallery();
					
				}
			}
		});
		
		
		photo=(TextFitTextView)findViewById(R.id.main_photo);
		photo.setMaxLines(1);
		photo.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				// Same pattern as gallery: record the choice, then either show the ad or open the
				// camera screen directly.
				coNacisnal="photo";
				if (adReady == 1 && isNetworkAvailable() && interstitialAdFb != null)
				{
					interstitialAdFb.show();
				}
				else
				{
					
					przejdzPhoto();
						
				}
			}
		});
		
		gallery1=(TextFitTextView)findViewById(R.id.gallery1);
		gallery1.setMaxLines(1);
		gallery1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				MenuActivity.this.createApplicationFolder();
				Intent intent = new Intent(getApplicationContext(),Gallery1Activity.class);
				startActivity(intent);
			}
		});
		
		privacy=(TextFitTextView)findViewById(R.id.privacypolicy);
		privacy.setMaxLines(1);
		privacy.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Uri uri = Uri.parse("http://company.example/privacy-policy_bs.html");

		     	Intent inet = new Intent(Intent.ACTION_VIEW, uri);

		     	// Starts the browser only if some activity resolves the intent, so a device
		     	// without one does nothing instead of throwing ActivityNotFoundException.
		     	final PackageManager packageManager = getPackageManager();
		     	List<ResolveInfo> list = packageManager.queryIntentActivities(inet, 0);
		     	if (list.size() > 0)
		     	{
		     		startActivity(inet);
		     	}
			}
		});

		// The three menu labels are registered with one TextFitTextViewAggr; privacy is not among
		// them.
		TextFitTextViewAggr aggr=new TextFitTextViewAggr(50);
		aggr.addView(gallery);
		aggr.addView(photo);
		aggr.addView(gallery1);
		
	}
	
	
	
	/**
	 * Clears adReady and coNacisnal, so later clicks skip the interstitial until onAdLoaded sets
	 * the flag again. It then asks for write-storage permission, passing the action that opens
	 * GalleryActivity and one that shows the storage snackbar.
	 */
	public void przejdzGallery(){
		adReady = 0;
		coNacisnal ="";
		requestWriteExternalPermissionOrRun(new Runnable() {
			@Override
			public void run() {
				startActivity(new Intent(getApplicationContext(),GalleryActivity.class));
			}
		}, new Runnable() {
			@Override
			public void run() {
				showWriteExternalPermissionNeededSnackbar(getString(R.string.permission_storage_needed));
			}
		});
		
	}
	
	public void przejdzPhoto(){

		adReady = 0;
		coNacisnal ="";

		// The camera check comes first, so without a camera only a toast is shown and no
		// permission is requested.
		if (!PhotoActivity.isCameraAvailable(this)) {
			Toast.makeText(this, "camera unavailable", Toast.LENGTH_LONG).show();
		} else {
			requestWriteExternalPermissionOrRun(new Runnable() {
				@Override
				public void run() {
					startActivity(new Intent(getApplicationContext(),PhotoActivity.class));
				}
			}, new Runnable() {
				@Override
				public void run() {
					showWriteExternalPermissionNeededSnackbar(getString(R.string.permission_storage_needed));
				}
			});
		}
		
	}
	
	 /**
	  * True whenever an active network is reported, without checking that it is connected.
	  */
	 private boolean isNetworkAvailable() {
	        ConnectivityManager connectivityManager
	              = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
	        return activeNetworkInfo != null;
	    }
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (adViewFb != null) 
			adViewFb.destroy();
		  if (interstitialAdFb != null) {
			    interstitialAdFb.destroy();
			  }
	}
	
	public void launchMain(){
	}
	
  }
