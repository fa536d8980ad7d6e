/*
 * Shows a promotional image with a close button on the first launch, and closes itself on later
 * ones. onCreate records the first showing in private preferences. A background thread then
 * downloads a short text of four key#value fields, decides from them whether to stay open, fetches
 * the image they name and hands it to the UI thread. Tapping the image opens the fetched link in a
 * browsing app; the close button, or any download or parse error, finishes the activity.
 */
package bizo.old.face;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.StringTokenizer;

public class zmasowany extends Activity {
	
	/**
	 * Values parsed from the downloaded text; written on the background thread and read on the UI
	 * thread.
	 */
	String czy,obrazek,link,pakiet;
	ImageView iv;

	/**
	 * Text expected as czy#value|obrazek#value|link#value|pakiet#value, in that order.
	 */
	final String textSource = "http://promo-server.example/playMarket/zmasowany.txt";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
	    setContentView(R.layout.zmasowany);
	    // sprawdzam czy widok byl juz wyswietlony
	    SharedPreferences store = getSharedPreferences("zmasowanySett", MODE_PRIVATE);
	    // A default of "0" means this screen has never been shown.
	    String get = store.getString("zmasowany", "0");
	    if(get.equalsIgnoreCase("0")){
	    	// dodaje do tablicy preferencji infomrację o wyswietleniu view
	    	SharedPreferences.Editor add = store.edit();
	    	add.putString("zmasowany", "1");
	    	add.commit();
	    }
	    else if(get.equalsIgnoreCase("1")){finish();}
	    iv = (ImageView) findViewById(R.id.picview);
	    ImageButton b = (ImageButton) findViewById(R.id.button1);
	    b.setOnClickListener(closeClickListener);
	    // the promo is read off the main thread, which may not touch the network
	    new Thread(new Runnable() {
	    public void run() {
	    try {
            URL url = new URL(textSource);
            BufferedReader in = new BufferedReader( new InputStreamReader(url.openStream()));
            String str = "";
            String w = "";
            // Lines are joined without separators, so the fields must be split by "|" and not by
            // line breaks.
            while ((str = in.readLine()) != null){w += str;}
            in.close();
            if(w != ""){
            	// Each "|" field is read in fixed order; a missing field makes nextToken throw
            	// NoSuchElementException, which the last catch turns into finish().
            	StringTokenizer st = new StringTokenizer(w,"|");
            	String test = st.nextToken();
            	StringTokenizer codeSt = new StringTokenizer(test,"#");
            	String code_txt = codeSt.nextToken();
            	if(code_txt.equalsIgnoreCase("czy")){czy = codeSt.nextToken();}
            	// Any czy value other than "1" closes the promo.
            	if(!czy.equalsIgnoreCase("1")){finish();}
            	
            	test = st.nextToken();
            	codeSt = new StringTokenizer(test,"#");
            	code_txt = codeSt.nextToken();
            	if(code_txt.equalsIgnoreCase("obrazek")){obrazek = codeSt.nextToken();}
            	
            	test = st.nextToken();
            	codeSt = new StringTokenizer(test,"#");
            	code_txt = codeSt.nextToken();
            	if(code_txt.equalsIgnoreCase("link")){link = codeSt.nextToken();}
            	
            	test = st.nextToken();
            	codeSt = new StringTokenizer(test,"#");
            	code_txt = codeSt.nextToken();
            	if(code_txt.equalsIgnoreCase("pakiet")){pakiet = codeSt.nextToken();}
            	// A pakiet equal to this package name closes the promo.
            	if(pakiet.equalsIgnoreCase("bizo.eye.colorBooth")){finish();}
            	
            	URL url_obrazek = new URL(obrazek);
            	InputStream obrazek_in = (InputStream)url_obrazek.getContent();
            	final Drawable obrazek_draw = Drawable.createFromStream(obrazek_in, "src");
            	obrazek_in.close();
            	// Views may only be changed on the UI thread, so the decoded drawable is posted
            	// there.
            	runOnUiThread(new Runnable() {
            	public void run() {
            	iv.setImageDrawable(obrazek_draw);
            	// link stays null when the third field's key is not "link", and then the image is
            	// not clickable.
            	if(link != null){
            		iv.setOnClickListener(imageClickListener);
            	}
            	}});
            }
        } catch (MalformedURLException e) {
        	// Each failure prints its trace and closes the activity instead of showing an empty
        	// screen.
        	e.printStackTrace();
        	finish();
	    }
        catch (IOException e) {
        	e.printStackTrace();
        	finish();
        }
        catch (Exception e) {
        	e.printStackTrace();
        	finish();
        }
	    }}).start();
	}
	
	/** obsluga klikniecia obrazka **/
	private OnClickListener imageClickListener= new OnClickListener() {
	    public void onClick(View v) {
	    	// A browsable view intent lets any app that handles the link's scheme open it.
	    	Intent intent = new Intent(Intent.ACTION_VIEW);
	    	intent.addCategory(Intent.CATEGORY_BROWSABLE);
	    	intent.setData(Uri.parse(link));
	    	try{
	    		startActivity(intent);
	    	} catch(ActivityNotFoundException e){}
	    }
	};
	/**  obsluga przycisku zamkniecia  **/
	private OnClickListener closeClickListener= new OnClickListener() {
	    public void onClick(View v) {
	    	// Closing returns to whichever screen started this one.
	    	finish();
	    }
	  };
}
