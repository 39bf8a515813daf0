/*
 * Plays beacon sightings, lifecycle moves and waits against campaigns served by CampaignApi, then
 * checks which ShowAlert calls the WebView loads and which notifications are posted. Every test
 * first serves the campaigns and waits for the app's registration log, and stopApi shuts the
 * server after each test. Sightings arrive in two ways: one advertisement at a time through the LE
 * scan callback, or as a whole ranging cycle pushed straight into the beacon manager's range
 * notifier.
 */
package com.allemex.buzz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.webkit.WebView;

import com.radiusnetworks.ibeacon.IBeacon;
import com.radiusnetworks.ibeacon.IBeaconManager;
import com.radiusnetworks.ibeacon.RangeNotifier;
import com.radiusnetworks.ibeacon.Region;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class BeaconAlertTest
{
	private static final String UUID = "f7826da6-4fa2-4e98-8024-bc5b71e0893e";
	/**
	 * The full call expected for the campaign on minor 1, compared verbatim with the last loaded
	 * URL.
	 */
	private static final String WELCOME = "javascript:ShowAlert(\"Welcome to Ideahome-s store!\",\"url\",\"http:\\/\\/localhost:8765\\/offer.svg\","
			+ "\"http:\\/\\/localhost:8765\\/offer.svg\",\"Ideahome store\",\"\",\"false\",\"Details\",\"Cancel\",\"Ideahome welcome\",\"1\","
			+ "\"You-re near Ideahome\",\"beacon\",\"0\",\"0\",\"100\",\"1\")";
	private final RunApp app = new RunApp();
	/**
	 * Set by start, which every test calls first, so stopApi always has a server to close.
	 */
	private CampaignApi api;

	/** Opens the app with these campaigns served and waits for them. */
	private void start(String campaigns) throws Exception
	{
		api = new CampaignApi(campaigns);
		app.start();
		// Allows up to 10 s of app time; if the log never comes, the test fails with "never
		// logged".
		CampaignApi.waitForLog(app, "Registerd in service");
	}

	@After
	public void stopApi()
	{
		api.close();
	}

	/**
	 * Each call is one advertisement at tx power -59 and RSSI -65, which IBeacon.getAccuracy puts
	 * at 10^(6/20), about 2 m.
	 */
	private void hear(int minor, int times)
	{
		for (int i = 0; i < times; i++)
			app.hear(UUID, 100, minor, -59, -65);
	}

	/** One ranging cycle that heard these beacons together, as the iBeacon library reports them. */
	private void range(int... minors)
	{
		List<IBeacon> beacons = new ArrayList<>();
		// fromScanData is package-private, so it is called by reflection; it parses the same
		// 30-byte record that RunApp.record builds.
		for (int minor : minors)
			beacons.add(ReflectionHelpers.callStaticMethod(IBeacon.class, "fromScanData",
					ClassParameter.from(byte[].class, RunApp.record(UUID, 100, minor, -59)), ClassParameter.from(int.class, -65)));
		// The manager's rangeNotifier field is private and is set by the app; calling it directly
		// hands over all beacons in one collection, whereas a single heard advertisement arrives
		// as a one-beacon list.
		RangeNotifier ranging = ReflectionHelpers.getField(IBeaconManager.getInstanceForApplication(null), "rangeNotifier");
		// A region whose UUID, major and minor are all null matches every beacon.
		ranging.didRangeBeaconsInRegion(beacons, new Region("myRangingUniqueId", null, null, null));
	}

	private long alerts()
	{
		// Counts every ShowAlert call the page has received since start, whatever campaign it came
		// from.
		return app.urls.stream().filter(url -> url.startsWith("javascript:ShowAlert(")).count();
	}

	@Test
	public void thirdSightingInForegroundShowsTheAlertAfterItsDelay() throws Exception
	{
		start(CampaignApi.campaigns());
		app.play("home");
		// Going home and then opening again leaves the activity resumed, so the alert goes to the
		// page and not to a notification.
		app.play("open");
		hear(1, 3);
		// There is no alert after 0.9 s but there is one after 1.1 s, so this campaign's delay
		// lies between the two.
		app.play("wait 0.9");
		assertEquals(0, alerts());
		app.play("wait 0.2");
		assertEquals(WELCOME, app.urls.get(app.urls.size() - 1));
		assertTrue(app.notifications.isEmpty());
	}

	@Test
	public void inBackgroundANotificationCarriesTheAlertToTheTappedPage() throws Exception
	{
		start(CampaignApi.campaigns());
		// Left stopped in the background: after three sightings of minor 2, a notification appears
		// between 1.9 s and 2.1 s, and nothing reaches the page until the notification is tapped.
		app.play("home");
		hear(2, 3);
		app.play("wait 1.9");
		assertTrue(app.notifications.isEmpty());
		app.play("wait 0.2");
		Notification posted = app.notifications.get(0);
		assertEquals("Buzz", posted.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Free parking at Ideahome", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// The content intent's Source extra is "location", the same source the alert carries after
		// the tap.
		assertEquals("location", shadowOf(posted.contentIntent).getSavedIntent().getStringExtra("Source"));
		assertEquals(0, alerts());
		app.play("tap");
		String alert = app.urls.get(app.urls.size() - 1);
		assertTrue(alert, alert.startsWith("javascript:ShowAlert(\"Park for free today\",") && alert.contains("\"location\",\"48.8566\""));
	}

	@Test
	public void tapAfterQuitShowsTheAlertTenSecondsAfterTheAppOpens() throws Exception
	{
		start(CampaignApi.campaigns());
		app.play("home");
		hear(1, 3);
		app.play("wait 1.1");
		// After quit there is no activity, so the tap in RunApp launches a fresh one from the
		// notification's intent.
		app.play("quit");
		app.play("tap");
		// 9.9 s after the relaunch the page still shows nothing, and at 10.1 s it shows the
		// welcome alert.
		app.play("wait 9.9");
		assertEquals(0, alerts());
		app.play("wait 0.2");
		assertEquals(WELCOME, app.urls.get(app.urls.size() - 1));
	}

	@Test
	public void fewerThanThreeSightingsInRangeOrAnUnknownBeaconShowNothing() throws Exception
	{
		start(CampaignApi.campaigns());
		hear(1, 2);
		// Same minor but at RSSI -90 instead of -65, so the distance worked out from tx power -59
		// is far larger; minor 9 belongs to no campaign.
		app.hear(UUID, 100, 1, -59, -90); // about 23 m away, past the campaign's EndRange of 10
		hear(9, 3);
		app.play("wait 3");
		assertEquals(0, alerts());
	}

	@Test
	public void eachBeaconOfAScanIsCheckedOnItsOwn() throws Exception
	{
		start(CampaignApi.campaigns());
		// Fires the minor 1 campaign first, so its 24-hour rule is already in force for the
		// ranging cycles below.
		hear(1, 3);
		app.play("wait 1.1");
		for (int i = 0; i < 3; i++)
			range(1, 9, 2); // the welcome beacon, fired within 24 hours, then an unknown one, then the parking's
		app.play("wait 2.1");
		// One alert comes from the first minor 1 firing and one from the parking campaign; the
		// repeated minor 1 and the unknown minor add none.
		assertEquals(2, alerts());
		assertTrue(app.urls.get(app.urls.size() - 1).startsWith("javascript:ShowAlert(\"Park for free today\","));
	}

	@Test
	public void aClosedPageGetsNoMoreAlertsOrTilts() throws Exception
	{
		start(CampaignApi.campaigns());
		// Kept so the test can check, after the quit, that this page received nothing more.
		WebView closed = app.webView();
		app.play("quit");
		app.start();
		app.play("tilt 90");
		hear(1, 3);
		app.play("wait 1.1");
		assertEquals(1, alerts());
		// report clears the shadow's last URL after each look, so a page that has loaded nothing
		// since reads null, which String.valueOf turns into "null".
		String last = String.valueOf(shadowOf(closed).getLastLoadedUrl());
		assertFalse(last, last.startsWith("javascript:"));
	}

	@Test
	@Config(qualifiers = "fr")
	public void aCampaignFiresOnceIn24Hours() throws Exception
	{
		start(CampaignApi.campaigns());
		hear(1, 3);
		app.play("wait 1.1");
		hear(1, 3);
		app.play("wait 1.1");
		assertEquals(1, alerts());
		// Rewrites the stored fire time, under the key "<uuid>_<major>_<minor>", to 25 h ago
		// (90,000,000 ms), which is past the 24-hour window, so the third round fires again.
		app.app.getSharedPreferences("Beacon", Context.MODE_PRIVATE).edit()
				.putString(UUID + "_100_1", new Date(System.currentTimeMillis() - 25 * 3600 * 1000L).toString()).commit();
		hear(1, 3);
		app.play("wait 1.1");
		assertEquals(2, alerts());
	}

	@Test
	public void unreadableDelayWaitsOneSecondAndGeofenceTellsLocation() throws Exception
	{
		// Replaces the campaigns' delay of "2" with an unreadable value; the alert then appears
		// between 0.9 s and 1.1 s.
		start(CampaignApi.campaigns().replace("\"Delay\": \"2\"", "\"Delay\": \"soon\""));
		hear(2, 3);
		app.play("wait 0.9");
		assertEquals(0, alerts());
		app.play("wait 0.2");
		// There is no home step here, so the activity stays resumed and the geofence campaign goes
		// straight to the page with source "location".
		assertTrue(app.urls.get(app.urls.size() - 1).contains("\"Free parking at Ideahome\",\"location\","));
	}
}
