package com.allemex.buzz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;

import java.util.Date;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BeaconAlertTest
{
	private static final String UUID = "f7826da6-4fa2-4e98-8024-bc5b71e0893e";
	private static final String WELCOME = "javascript:ShowAlert(\"Welcome to Ideahome-s store!\",\"url\",\"http:\\/\\/localhost:8765\\/offer.svg\","
			+ "\"http:\\/\\/localhost:8765\\/offer.svg\",\"Ideahome store\",\"\",\"false\",\"Details\",\"Cancel\",\"Ideahome welcome\",\"1\","
			+ "\"You-re near Ideahome\",\"beacon\",\"0\",\"0\",\"100\",\"1\")";
	private final RunApp app = new RunApp();
	private CampaignApi api;

	/** Opens the app with these campaigns served and waits for them. */
	private void start(String campaigns) throws Exception
	{
		api = new CampaignApi(campaigns);
		app.start();
		CampaignApi.waitForLog(app, "Registerd in service");
	}

	@After
	public void stopApi()
	{
		api.close();
	}

	private void hear(int minor, int times)
	{
		for (int i = 0; i < times; i++)
			app.hear(UUID, 100, minor, -59, -65);
	}

	private long alerts()
	{
		return app.urls.stream().filter(url -> url.startsWith("javascript:ShowAlert(")).count();
	}

	@Test
	public void thirdSightingInForegroundShowsTheAlertAfterItsDelay() throws Exception
	{
		start(CampaignApi.campaigns());
		app.play("home");
		app.play("open");
		hear(1, 3);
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
		app.play("home");
		hear(2, 3);
		app.play("wait 1.9");
		assertTrue(app.notifications.isEmpty());
		app.play("wait 0.2");
		Notification posted = app.notifications.get(0);
		assertEquals("Buzz", posted.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Free parking at Ideahome", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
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
		app.play("quit");
		app.play("tap");
		app.play("wait 9.9");
		assertEquals(0, alerts());
		app.play("wait 0.2");
		assertEquals(WELCOME, app.urls.get(app.urls.size() - 1));
	}

	@Test
	public void fewerThanThreeSightingsOrAnUnknownBeaconShowNothing() throws Exception
	{
		start(CampaignApi.campaigns());
		hear(1, 2);
		hear(9, 3);
		app.play("wait 3");
		assertEquals(0, alerts());
	}

	@Test
	public void aCampaignFiresOnceIn24Hours() throws Exception
	{
		start(CampaignApi.campaigns());
		hear(1, 3);
		app.play("wait 1.1");
		hear(1, 3);
		app.play("wait 1.1");
		assertEquals(1, alerts());
		app.app.getSharedPreferences("Beacon", Context.MODE_PRIVATE).edit()
				.putString(UUID + "_100_1", new Date(System.currentTimeMillis() - 25 * 3600 * 1000L).toString()).commit();
		hear(1, 3);
		app.play("wait 1.1");
		assertEquals(2, alerts());
	}

	@Test
	public void unreadableDelayWaitsOneSecondAndGeofenceTellsLocation() throws Exception
	{
		start(CampaignApi.campaigns().replace("\"Delay\": \"2\"", "\"Delay\": \"soon\""));
		hear(2, 3);
		app.play("wait 0.9");
		assertEquals(0, alerts());
		app.play("wait 0.2");
		assertTrue(app.urls.get(app.urls.size() - 1).contains("\"Free parking at Ideahome\",\"location\","));
	}
}
