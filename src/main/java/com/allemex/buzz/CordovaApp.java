/*
 * Hosts the Cordova page and turns campaign data from BeaconServ into calls of the page's
 * ShowAlert function. onCreate loads a tablet or phone page, starts BeaconServ and registers the
 * enter_region receiver. onPause and onResume write the background flag that BeaconServ reads to
 * choose between a notification and a broadcast. Campaigns arrive as notification extras handled
 * in onResume, or as local broadcasts while in the foreground. An orientation listener reports the
 * device angle to the page.
 */
package com.allemex.buzz;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.OrientationEventListener;
import android.webkit.WebView;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.json.JSONObject;

public class CordovaApp extends CordovaActivity
{
	public static Context mContext;
	public CordovaWebView webView;
	/**
	 * In-memory copy of the background preference that onPause and onResume write.
	 */
	public static boolean isBackground = false;
	private String myOrientation = "undefined";
	/**
	 * False on a fresh instance; set true by onNewIntent and never reset here. It decides whether
	 * onResume delays its ShowAlert call.
	 */
	private boolean fromKilled;
	private OrientationEventListener oel;
	public static CordovaWebView cordovaAppView;

	@Override
	protected void onPause()
	{
		// Committed before super.onPause, so BeaconServ sees the app as backgrounded and switches
		// to notifications.
		isBackground = true;
		SharedPreferences pref = getSharedPreferences("IsBackground", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = pref.edit();
		edit.putBoolean("background", true);
		edit.commit();
		super.onPause();

	}

	@Override
	protected void onResume() 
	{  
		try
		{              
		
			isBackground = false;
			super.onResume();

			SharedPreferences pref = getSharedPreferences("IsBackground", Context.MODE_PRIVATE);
			SharedPreferences.Editor edit = pref.edit();
			// Cleared on resume, so BeaconServ goes back to local broadcasts.
			edit.putBoolean("background", false);
			edit.commit();

			Intent i = getIntent();
				Log.i("TAG", "resumed 1");
				// Source is present only when a campaign notification opened the activity; it is
				// cleared below so that later resumes with the same intent skip the alert.
				String Source = i.getStringExtra("Source");
				if (Source != null&&Source!="") {
					
					Log.i("TAG", "resumed");
					i.putExtra("Source","");
					 
					// Apostrophes become hyphens in both prompts; a missing prompt throws
					// NullPointerException, caught at the end, and no alert is shown.
					String AppPrompt = i.getStringExtra("AppPrompt").replaceAll("'", "-");
					String DestinationType = i.getStringExtra("DestinationType");
					String GameLabel = i.getStringExtra("GameLabel");
					 
					String ImageURL = i.getStringExtra("ImageURL");
					  
					String DestinationParameter= i.getStringExtra("DestinationParameter");
					String IsGameEnabled= i.getStringExtra("IsGameEnabled");
					String Place= i.getStringExtra("Place");
					String DetailsButton= i.getStringExtra("DetailsButton");
					String CancelButton= i.getStringExtra("CancelButton");
					String CampaignName= i.getStringExtra("CampaignName");
					String OSPrompt = i.getStringExtra("OSPrompt").replaceAll("'", "-");
					String Id= i.getStringExtra("Id");
					String Latitude= i.getStringExtra("Latitude");
					String Longitude= i.getStringExtra("Longitude");
					String Minor = i.getStringExtra("Minor");
					String Major = i.getStringExtra("Major");
					
					// Seventeen arguments in the order ShowAlert expects, each turned into a
					// quoted literal by jsString; the receiver below builds the identical call.
					final String urlcordova = "javascript:ShowAlert(" + jsString(AppPrompt) + "," + jsString(DestinationType) + "," + jsString(ImageURL) + "," + jsString(DestinationParameter) + "," + jsString(Place) + "," + jsString(GameLabel) 
							+ "," + jsString(IsGameEnabled) + "," + jsString(DetailsButton) + "," + jsString(CancelButton) + "," + jsString(CampaignName) + "," + jsString(Id) + "," + jsString(OSPrompt) + "," + jsString(Source) + "," + jsString(Latitude) + "," + jsString(Longitude) + "," + jsString(Major) + "," + jsString(Minor) + ")";

					
					// On a fresh instance the page only began loading in onCreate, so the call
					// waits 10 seconds on the main thread; after onNewIntent it runs at once.
					if(!fromKilled)
					{  
						new Handler(Looper.getMainLooper()).postDelayed(new Runnable() 
						{
			
							public void run() 
							{        
								try
								{
		           					appView.loadUrl(urlcordova);
		           				} 
								catch (Exception e) { e.printStackTrace(); }
                       		}
			
							
                   		}, 10 * 1000);	
						
						
					}   
					else 
					{
							appView.loadUrl(urlcordova);
					}  
									
				} 
				
		} 
		catch (Exception e){ e.printStackTrace(); }              
	
	}

	 
	@Override
	protected void onNewIntent(Intent intent) 
	{
		super.onNewIntent(intent);        
		// Makes the onResume that follows read the notification's extras rather than the old
		// intent.
		setIntent(intent);        
		fromKilled = true;  
	}
	
	
	/**
	 * Foreground path: BeaconServ's enter_region broadcast carries the same fields as the
	 * notification intent and becomes the same ShowAlert call immediately.
	 */
	private BroadcastReceiver mRegionEnterReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// A missing AppPrompt or OSPrompt throws here, before the try below, which guards only
			// loadUrl.
			String AppPrompt = intent.getStringExtra("AppPrompt").replaceAll("'", "-");
			String DestinationType = intent.getStringExtra("DestinationType");
			String GameLabel = intent.getStringExtra("GameLabel");
			String Source = intent.getStringExtra("Source");
			String ImageURL= intent.getStringExtra("ImageURL");
			String DestinationParameter= intent.getStringExtra("DestinationParameter");
			String IsGameEnabled= intent.getStringExtra("IsGameEnabled");
			String Place= intent.getStringExtra("Place");
			String DetailsButton= intent.getStringExtra("DetailsButton");
			String CancelButton= intent.getStringExtra("CancelButton");
			String CampaignName= intent.getStringExtra("CampaignName");
			String OSPrompt= intent.getStringExtra("OSPrompt").replaceAll("'", "-");
			String Id= intent.getStringExtra("Id");
			String Latitude= intent.getStringExtra("Latitude");
			String Longitude= intent.getStringExtra("Longitude");
			String Minor = intent.getStringExtra("Minor");
			String Major = intent.getStringExtra("Major");

			final String url = "javascript:ShowAlert(" + jsString(AppPrompt) + "," + jsString(DestinationType) + "," + jsString(ImageURL) + "," + jsString(DestinationParameter)
					+ "," + jsString(Place) + "," + jsString(GameLabel) + "," + jsString(IsGameEnabled) + "," + jsString(DetailsButton) + "," + jsString(CancelButton) + "," + jsString(CampaignName) + "," 
					+ jsString(Id) + "," + jsString(OSPrompt) + "," + jsString(Source) + "," + jsString(Latitude) + "," + jsString(Longitude) + "," + jsString(Major) + "," + jsString(Minor) + ")";
			  
			try 
			{
				appView.loadUrl(url);
				
			} 
			catch (Exception e) { e.printStackTrace();}
			
			
		}
	};
	
	
	 

	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		 
			// init sets up appView, which the code below depends on.
			super.init();
		mContext = this;
		
		
		
		WebView wv = (WebView)appView.getEngine().getView();
		((MainApplication) getApplication()).setAppView(wv); 
		
	    wv.getSettings().setJavaScriptEnabled(true);
		
	    
		// Extra-large screens get the tablet page locked to landscape; every other size gets the
		// phone page locked to portrait.
		if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE)
		{
			super.loadUrl("file:///android_asset/www/tablet.html");
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		else
		{
			super.loadUrl("file:///android_asset/www/index.html");
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		// Each onCreate sends a start command, but BeaconServ binds to the beacon library only on
		// its first.
		startService(new Intent(this, BeaconServ.class));

		oel = new OrientationEventListener(this) {
			public void onOrientationChanged(int orientation) {
				// A negative angle means the orientation is unknown, for example when the device
				// lies flat.
				if (orientation < 0)
					return;

				String newOrientation = "";

				// The buckets leave 30-degree gaps, and an angle in a gap gives an empty string
				// that is ignored below. For example, 75 reports 90, 270 reports -90 and 45
				// changes nothing.
				if (orientation > 330 || orientation < 30)
					newOrientation = "portrait-top";

				if (orientation > 60 && orientation < 120)
					newOrientation = "landscape-right";

				if (orientation > 150 && orientation < 210)
					newOrientation = "portrait-bottom";

				if (orientation > 240 && orientation < 300)
					newOrientation = "landscape-left";
				
				// Only changes are sent to the page, as 0, 90, 180 or -90 degrees.
				if ((!myOrientation.equals(newOrientation) && (!newOrientation.equals("")))) 
				{
					 
					myOrientation = newOrientation;

					if (newOrientation.equals("portrait-top"))
						appView.loadUrl("javascript:deviceOrientationChanged(0);");
					 
					if (newOrientation.equals("landscape-right"))
						appView.loadUrl("javascript:deviceOrientationChanged(90);");
					 
					if (newOrientation.equals("portrait-bottom"))
						appView.loadUrl("javascript:deviceOrientationChanged(180);");
					 
					if (newOrientation.equals("landscape-left"))
						appView.loadUrl("javascript:deviceOrientationChanged(-90);");
					 
				}
			}
		};

		oel.enable();
		
		// Page scripts reach this WebAppInterface instance through the global name mainApp.
		wv.addJavascriptInterface(new WebAppInterface(this), "mainApp");
	
		 
			LocalBroadcastManager.getInstance(this).registerReceiver(
					mRegionEnterReceiver, new IntentFilter("enter_region"));
	
		 
		Log.i("cordovaApp", "on create called");
		 
		
	}

	@Override
    public void onDestroy(){
		 
		// Stops the broadcast and orientation callbacks before the activity is torn down.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mRegionEnterReceiver);
		oel.disable();
        super.onDestroy();
    }

	public Activity getActivity()
	{
		return CordovaApp.this;
	}

	private static String jsString(String value)
	{
		return JSONObject.quote(String.valueOf(value)).replace("%", "\\u0025");
	}
  

}
