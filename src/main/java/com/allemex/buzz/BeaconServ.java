/*
 * Runs as a started service that keeps campaign JSON fresh and matches ranged iBeacons against it
 * to show campaign prompts. Once bound to the beacon library, it runs a ResponseSync every 24
 * minutes with an API URL read from an asset. responseHandle starts monitoring for beacon
 * campaigns and stores the JSON in a static field. Each ranging callback looks up every visible
 * beacon in that JSON and applies three checks: a 24-hour cooldown per beacon kept in shared
 * preferences, an EndRange distance check, and a count of three in-range sightings. Only then does
 * it show the campaign, as a notification or as a local broadcast to CordovaApp.
 */
package com.allemex.buzz;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.allemex.buzz.ideahome.R;
import com.radiusnetworks.ibeacon.IBeacon;
import com.radiusnetworks.ibeacon.IBeaconConsumer;
import com.radiusnetworks.ibeacon.IBeaconManager;
import com.radiusnetworks.ibeacon.MonitorNotifier;
import com.radiusnetworks.ibeacon.RangeNotifier;
import com.radiusnetworks.ibeacon.Region;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BeaconServ extends Service implements IBeaconConsumer,ResponseHandler
{

	/**
	 * Exact AdType value that marks a campaign as a beacon campaign; only entries with this value
	 * get their own monitored region in parseAndSetBeacons.
	 */
	private static final String BEACON = "Beamly Beacon";

	/** Name Radius Network Class */
	private IBeaconManager iBeaconManager;

	/**
	 * UUID_Major_Minor key with what count we see
	 */
	private HashMap<String, String> deviceDetectionFrequency;
	
	/** beacons found in the last ranging callback */
	private ArrayList<IBeacon> rangedBeacons;

	/** this service, used as response handler for the sync task */
	private BeaconServ mContext;

	/** Bluetooth adapter (unused) */
	private BluetoothAdapter mBluetoothAdapter;

	CordovaApp cordovaApp = new CordovaApp();
	Activity activity = cordovaApp.getActivity();

	/** To delay display message */
	Handler handler = new Handler();
	 /**
	  * Latest campaign response. It is static, so it outlives this service instance within the
	  * process; ranging does nothing while it is null, that is, until the first response is
	  * stored.
	  */
	 private static String campaignsJson;

	/**
	 * Creates the collections and gets the manager for this service; binding is deferred to
	 * onStartCommand.
	 */
	public BeaconServ()
	{
		rangedBeacons = new ArrayList<IBeacon>();
		deviceDetectionFrequency = new HashMap<String, String>();
		iBeaconManager = IBeaconManager.getInstanceForApplication(this);
	}
	/**
	 * Returning null means the service can only be started, not bound; CordovaApp starts it with
	 * startService.
	 */
	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	/**
	 * Binds to the beacon library only on the first start command, because mContext is null until
	 * then and is set right after; later startService calls just fall through to super.
	 */
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (mContext == null)
			iBeaconManager.bind(this);
		mContext = this;

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Called once the binding made in onStartCommand connects; schedules the refresh timer,
	 * installs both notifiers and starts ranging and monitoring.
	 */
	@Override
	public void onIBeaconServiceConnect()
	{
		Timer timer=new Timer();
		// Runs at once, then every 1,440,000 ms (24 minutes) on the timer's own thread. Each run
		// takes the App.ApiUrl string from the first element of the JSON array in the asset
		// credentialData.json and executes a ResponseSync with it.
		timer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run()
			{
				Log.i("TAG", "getting data");
				try {
					InputStream is = getAssets().open("credentialData.json");

					int size = is.available();

					byte[] buffer = new byte[size];

					is.read(buffer);
					
					is.close();
					String jsonData = new String(buffer, "UTF-8");

					JSONArray appCredentials = new JSONArray(jsonData);
					JSONObject object = appCredentials.getJSONObject(0);
					
					// mContext was set in onStartCommand before binding, so it is this service
					// here, handed over as the ResponseHandler whose responseHandle stores the
					// campaigns.
					ResponseSync service = new ResponseSync(mContext,  getApplicationContext());

					service.execute(object.getString("App.ApiUrl"));
				} catch (UnsupportedEncodingException e) {
				
					// Failures are only logged; campaignsJson keeps its previous value and the
					// next timer tick tries again.
					e.printStackTrace();
				} catch (IOException e) {
					
					e.printStackTrace();
				} catch (JSONException e)
				{
					e.printStackTrace();
				} 
			
			}
		}, 0, 1440000L);
		
		
	
		iBeaconManager.setRangeNotifier(new RangeNotifier()
		{
			@Override
			public void didRangeBeaconsInRegion(Collection<IBeacon> iBeacons, Region region)
			{
				try
				{

					Log.i("TAG", "didRangeBeaconsInRegion Called");
					// Replaced on each callback, so the list only ever holds the latest sighting
					// set.
					rangedBeacons.clear();
					rangedBeacons.addAll(iBeacons);
					if (rangedBeacons.size() > 0 && campaignsJson!=null)
					{
						// The whole campaign JSON is parsed again on every callback; a missing
						// data array throws JSONException, caught at the end, which skips the
						// whole batch.
						JSONArray dataForBeacon=new JSONObject(campaignsJson).getJSONArray("data");
						 
						
						// Holds the matched entry; it is read only when matchedBeacon is set,
						// which happens in the same step as its assignment.
						JSONObject currJsonobject = new JSONObject();
						
						for (int i = 0; i < rangedBeacons.size(); i++)
						{
							IBeacon iBeacon = rangedBeacons.get(i);
							IBeacon matchedBeacon = null;
							// Takes the first campaign whose lowercased UUID equals the beacon's
							// UUID string and whose Major and Minor parse to the beacon's values.
							// A non-numeric Major or Minor throws NumberFormatException, which the
							// JSONException catch below does not handle.
							for (int j = 0; j < dataForBeacon.length(); j++)
							{
								JSONObject tempCampaignJsonobject = dataForBeacon.getJSONObject(j);
								if (tempCampaignJsonobject.getString("UUID").toLowerCase().equals(iBeacon.getProximityUuid())
										&& Integer.parseInt(tempCampaignJsonobject.getString("Major")) == iBeacon.getMajor()
										&& Integer.parseInt(tempCampaignJsonobject.getString("Minor")) == iBeacon.getMinor())
								{
									 
									matchedBeacon = iBeacon;
									currJsonobject = dataForBeacon.getJSONObject(j);
									
									break;
								}
							}

							if (matchedBeacon != null)
							{
								SharedPreferences pref = getSharedPreferences("Beacon", Context.MODE_PRIVATE);
								SharedPreferences.Editor edit = pref.edit();
								Date currentDate = new Date();

								// The key uuid_major_minor in the Beacon preferences holds
								// Date.toString() of the last time this beacon's campaign fired;
								// it is empty if the campaign never fired.
								String lastDetectionDate = pref.getString(iBeacon.getProximityUuid() + "_" + iBeacon.getMajor() + "_" + iBeacon.getMinor(),
										"");
								// Starts above the 24-hour limit, so a beacon with no stored date,
								// or with a date that fails to parse, is not held back.
								long difference_In_Hour = 25;

								try
								{
									// This pattern in the US locale matches the output of
									// Date.toString(), which is how the date is written below.
									SimpleDateFormat formatter = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US);
									Date lastDate = null;

									if (lastDetectionDate != "")
									{
										lastDate = formatter.parse(lastDetectionDate);
									}
									if (lastDate != null)
									{
										long diff = currentDate.getTime() - lastDate.getTime();
										// Whole hours, truncated: 23 h 59 min gives 23 and the
										// beacon is still skipped, while 24 h 0 min gives 24 and
										// it passes.
										difference_In_Hour = Math.abs(diff / (1000 * 60 * 60));
									}

									Log.i("difference", "" + difference_In_Hour);
								} catch (Exception e)
								{
									e.printStackTrace();
								}

								if (lastDetectionDate != "" && lastDetectionDate != null)
								{
									// Cooldown: after firing, a beacon is ignored for 24 hours.
									if (difference_In_Hour < 24)
									{
										continue;
									}
								}

								// Only in-range sightings advance the counter below; an
								// out-of-range sighting neither counts nor resets it.
								if (IsBeaconInRange(matchedBeacon, currJsonobject) == 1)
								{
									
									// Fires on the third in-range sighting outside the cooldown.
									// Counts go 1, 2, 3, then the key is reset so the cycle
									// restarts at 1. Counts live in memory only.
									if (deviceDetectionCount(iBeacon.getProximityUuid() + "_" + iBeacon.getMajor() + "_" + iBeacon.getMinor()) == 3)
									{
										 
										resetDeviceDetectionCount(iBeacon.getProximityUuid() + "_" + iBeacon.getMajor() + "_" + iBeacon.getMinor());

										// The timestamp is committed before the campaign is shown
										// or delayed, so the 24-hour cooldown starts even if
										// showCampaign then fails.
										edit.putString(iBeacon.getProximityUuid() + "_" + iBeacon.getMajor() + "_" + iBeacon.getMinor(),
												currentDate.toString());
										edit.commit();

										// optString returns null only when the Delay key is
										// absent, and then the campaign is shown at once.
										if (currJsonobject.optString("Delay", null) != null)
										{
											Log.i("TAG", "Delay is:" + currJsonobject.getString("Delay"));
											int DelayTime = 1;
											String delay = currJsonobject.getString("Delay");

											try
											{
												// Delay is in seconds. "None" becomes 1, "5" gives
												// 5000 ms, and a non-numeric value keeps the default
												// of 1.
												if ("None".equals(delay))
													delay = "1";
												DelayTime = Integer.parseInt(delay);
											} catch (NumberFormatException e)
											{

												Log.i("TAG", "Delay Catch");
											}

											{
												// Copied into a final local so the delayed Runnable
												// can capture it; the handler runs it on the looper
												// of the thread that constructed this service.
												final JSONObject JobjectData = currJsonobject;
												handler.postDelayed(new Runnable() {
													public void run() {
														Log.i("TAG", "JsCallfunction");

														showCampaign(JobjectData);
													}
												}, (DelayTime * 1000));
											}

										} else
										{
											showCampaign(currJsonobject);
										}

									}
								}
							}

						}
					}
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			}
		});

		// Monitoring callbacks only log; all campaign logic runs from ranging.
		iBeaconManager.setMonitorNotifier(new MonitorNotifier() {

			@Override
			public void didExitRegion(Region region)
			{
				Log.d("app.java", "didExitRegion");
			}

			@Override
			public void didEnterRegion(Region region)
			{
				Log.i("TAG", "did enter main app");

			}

			@Override
			public void didDetermineStateForRegion(int state, Region region)
			{

				Log.e("TAG", "didDetermineStateForRegionJordan===");

			}

		});

		try
		{
			// The UUID, major and minor are left null, so ranging is not narrowed to any beacon ID
			// and all visible beacons reach the range notifier.
			iBeaconManager.startRangingBeaconsInRegion(new Region("myRangingUniqueId", null, null, null));
		} catch (RemoteException e) {
			e.printStackTrace();
		}

		try
		{
			// Monitors the same unrestricted region; parseAndSetBeacons adds one narrower region
			// per beacon campaign.
			iBeaconManager.startMonitoringBeaconsInRegion(new Region("myMonitoringUniqueId", null, null, null));
		} catch (RemoteException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Log-distance estimate 10^((txPower - rssi) / 20), used only for logging. For example,
	 * txPower -59 and rssi -79 give 10^1 = 10.
	 */
	double getDistance(int rssi, int txPower)
	{
		return Math.pow(10d, ((double) txPower - rssi) / (10 * 2));
	}

	/**
	 * Ratio estimate that IsBeaconInRange compares with EndRange. With txPower -59, rssi -59 gives
	 * ratio 1.0 and 0.89976 + 0.111 ≈ 1.01, while rssi -50 gives a ratio of about 0.85 and 0.85^10
	 * ≈ 0.19. rssi 0 returns -1, which passes any EndRange of zero or more.
	 */
	public double calculateDistance(int rssi, int txPower)
	{
		if (rssi == 0) {
			return -1.0; // if we cannot determine distance, return -1.
		}

		double ratio = rssi * 1.0 / txPower;
		if (ratio < 1.0)
		{
			return Math.pow(ratio, 10);
		} else {
			double accuracy = (0.89976) * Math.pow(ratio, 7.7095) + 0.111;
			return accuracy;
		}
	}

	/**
	 * Chooses by the background flag that CordovaApp writes on pause and resume. In the background
	 * it posts a notification whose tap opens CordovaApp with the campaign as extras; otherwise it
	 * sends an enter_region local broadcast to CordovaApp's receiver. Any missing field throws
	 * JSONException and nothing is shown.
	 */
	private void showCampaign(JSONObject JobjectData) {

		try
		{
			SharedPreferences pref = getSharedPreferences("IsBackground", Context.MODE_PRIVATE);
			Log.i("background==", "" + pref.getBoolean("background", false));

			if (pref.getBoolean("background", false))
			{

				Log.i("TAG", "background");

				Intent intent = new Intent(getApplicationContext(), CordovaApp.class);
				// DataBeacon is set only on the notification path.
				intent.putExtra("DataBeacon", "true");
				intent.putExtra("CampaignName", JobjectData.getString("CampaignName"));
				intent.putExtra("AppPrompt", JobjectData.getString("AppPrompt"));
				intent.putExtra("OSPrompt", JobjectData.getString("OSPrompt"));
				intent.putExtra("DestinationType", JobjectData.getString("DestinationType"));
				intent.putExtra("IsGameEnabled", JobjectData.getString("IsGameEnabled"));
				intent.putExtra("Place", JobjectData.getString("Place"));
				intent.putExtra("ImageURL", JobjectData.getString("ImageURL"));
				intent.putExtra("DestinationParameter", JobjectData.getString("DestinationParameter"));
				intent.putExtra("DetailsButton", JobjectData.getString("DetailsButton"));
				intent.putExtra("CancelButton", JobjectData.getString("CancelButton"));
				intent.putExtra("Id", JobjectData.getString("Id"));
				intent.putExtra("GameLabel", JobjectData.getString("GameLabel"));
				intent.putExtra("Latitude", JobjectData.getString("Latitude"));
				intent.putExtra("Longitude", JobjectData.getString("Longitude"));
				intent.putExtra("Major", JobjectData.getString("Major"));
				intent.putExtra("Minor", JobjectData.getString("Minor"));

				// Source is location for Geofence ads and beacon for every other AdType.
				if ("Geofence".equals(JobjectData.getString("AdType")))
				{
					intent.putExtra("Source", "location");
				} else
				{
					intent.putExtra("Source", "beacon");
				}

				// Request code 0 with FLAG_CANCEL_CURRENT cancels the earlier pending intent, so
				// only the newest notification's extras stay valid.
				PendingIntent pIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

				NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(getApplicationContext())
						.setSmallIcon(R.drawable.ic_launcher)
						.setContentTitle(getApplication().getApplicationInfo().nonLocalizedLabel)
						.setContentText(JobjectData.getString("OSPrompt")).setContentIntent(pIntent)
						.setSound(Uri.parse("android.resource://" + "com.allemex.buzz" + "/" + R.raw.notification1))
						.setAutoCancel(true);

				NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

				// Fixed id 123, so each campaign notification replaces the one shown before.
				notificationManager.notify(123, mBuilder.build());

				Log.i("TAG", "background end");

			} else
			{

				Intent intent = new Intent("enter_region");

				intent.putExtra("CampaignName", JobjectData.getString("CampaignName"));
				intent.putExtra("AppPrompt", JobjectData.getString("AppPrompt"));
				intent.putExtra("OSPrompt", JobjectData.getString("OSPrompt"));
				intent.putExtra("DestinationType", JobjectData.getString("DestinationType"));
				intent.putExtra("IsGameEnabled", JobjectData.getString("IsGameEnabled"));
				intent.putExtra("Place", JobjectData.getString("Place"));
				intent.putExtra("ImageURL", JobjectData.getString("ImageURL"));
				intent.putExtra("DetailsButton", JobjectData.getString("DetailsButton"));
				intent.putExtra("CancelButton", JobjectData.getString("CancelButton"));
				intent.putExtra("Id", JobjectData.getString("Id"));
				intent.putExtra("DestinationParameter", JobjectData.getString("DestinationParameter"));
				intent.putExtra("GameLabel", JobjectData.getString("GameLabel"));
				intent.putExtra("Latitude", JobjectData.getString("Latitude"));
				intent.putExtra("Longitude", JobjectData.getString("Longitude"));
				intent.putExtra("Major", JobjectData.getString("Major"));
				intent.putExtra("Minor", JobjectData.getString("Minor"));

				if ("Geofence".equals(JobjectData.getString("AdType")))
				{
					intent.putExtra("Source", "location");
				} else
				{
					intent.putExtra("Source", "beacon");
				}

				// CordovaApp registers for enter_region in onCreate and turns this into a
				// ShowAlert call.
				LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Check for beacon in its range or not
	 * 
	 * @param iBeacon
	 * @param currJsonobject
	 * @return 1 if it is within the campaign's EndRange, else 0
	 */
	public int IsBeaconInRange(IBeacon iBeacon, JSONObject currJsonobject)
	{
		try
		{

			// A missing EndRange throws JSONException, caught below, and the method returns 1, so
			// campaigns without EndRange count as in range. A non-numeric value throws
			// NumberFormatException to the caller.
			String endRange = currJsonobject.getString("EndRange");
			if (endRange != null)
			{
				int maxDistance = Integer.parseInt(endRange);

				Log.i("TAG", "Distance using getDistance:" + getDistance(iBeacon.getRssi(), iBeacon.getTxPower()));

				Log.i("TAG", "Distance using calculateDistance:" + calculateDistance(iBeacon.getRssi(), iBeacon.getTxPower()));

				Log.i("TAG", "Distance using getAccuracy:" + iBeacon.getAccuracy());

				// Only calculateDistance decides; the other two estimates are just logged. For
				// example, EndRange 2 accepts the 1.01 estimate for an rssi equal to txPower.
				if (calculateDistance(iBeacon.getRssi(), iBeacon.getTxPower()) <= maxDistance)
				{
					return 1;
				}
				return 0;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return 1;
	}

	/**
	 * Increment device detection count for perticular uuid,major,minor
	 * key
	 * 
	 * @param key
	 *            uuid_major_minor
	 * @return device detection count
	 */
	private int deviceDetectionCount(String key)
	{
		if (deviceDetectionFrequency == null)
			deviceDetectionFrequency = new HashMap<String, String>();

		String currentValue = deviceDetectionFrequency.get(key);
		// Counts are stored as decimal strings; an absent key starts at 1, so successive calls
		// return 1, 2, 3 and so on.
		int newValue = (currentValue == null) ? 1 : Integer.parseInt(currentValue) + 1;
		deviceDetectionFrequency.put(key, String.valueOf(newValue));

		return newValue;
	}

	/**
	 * Reset the device detection count after 3 frequency
	 * 
	 * @param key
	 *            uuid_major_minor
	 */
	private void resetDeviceDetectionCount(String key)
	{
		// Removing the key makes the next count start again at 1.
		if (deviceDetectionFrequency != null)
			deviceDetectionFrequency.remove(key);
	}
	
	
	/**
	 * Starts monitoring for the response's beacon campaigns, then stores the response for the
	 * range notifier; a null response is skipped by parseAndSetBeacons but still stored, which
	 * makes ranging idle again.
	 */
	@Override
	public void responseHandle(String response) {
		parseAndSetBeacons(response);
		campaignsJson=response;
	}

	/**
	 * Registers one monitored region per beacon campaign, using CampaignName as its ID together
	 * with the lowercased UUID and the parsed Major and Minor. A missing data key yields an empty
	 * string, which JSONArray rejects. That or any other JSONException or RemoteException ends the
	 * loop, so later campaigns stay unregistered. This runs on every refresh.
	 */
	void parseAndSetBeacons(String jsonString) {
		if (null != jsonString) {
			try {
				JSONObject jsnobject = new JSONObject(jsonString);
				JSONArray campaignArray = new JSONArray(jsnobject.optString("data"));

				for (int i = 0; i < campaignArray.length(); i++) {
					JSONObject camp = campaignArray.getJSONObject(i);
					
					// These three checks only log the campaign identifiers.
					if(camp.has("UUID"))
					{
						Log.i("UUID:", camp.getString("UUID"));
					}
					
					if(camp.has("Major"))
					{
						Log.i("Major:", camp.getString("Major"));
					}
					
					if(camp.has("Minor"))
					{
						Log.i("Minor:", camp.getString("Minor"));
					}
					
					if (TextUtils.equals(camp.getString("AdType"), BEACON)) {

						iBeaconManager.startMonitoringBeaconsInRegion(new Region(camp.getString("CampaignName"), camp.getString("UUID").toLowerCase(), Integer
								.parseInt(camp.getString("Major")), Integer.parseInt(camp.getString("Minor"))));
					}
				}
				
				Log.i("TAG", "Registerd in service");
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (RemoteException e) {
			}
		}
	}	
	
	
}
