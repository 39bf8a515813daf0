/*
 * Checks the campaign fetch the app makes on start: while CampaignApi serves campaigns, the app
 * asks once and monitors only some of the regions; with no server, the failure is logged and heard
 * beacons load nothing.
 */
package com.allemex.buzz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CampaignSyncTest
{
	private final RunApp app = new RunApp();

	@Test
	public void startFetchesCampaignsAndMonitorsBeamlyBeacons() throws Exception
	{
		try (CampaignApi api = new CampaignApi(CampaignApi.campaigns()))
		{
			app.start();
			CampaignApi.waitForLog(app, "Registerd in service");
			// Exactly one request happened during start and registration.
			assertEquals(1, api.gets);
		}
		// IBeaconManager logs "monitoring region " plus the region's uniqueId for each region it
		// monitors, so these two checks show which campaigns became regions.
		assertTrue(CampaignApi.logged("monitoring region Ideahome welcome"));
		assertFalse(CampaignApi.logged("monitoring region Ideahome parking"));
	}

	@Test
	public void failedFetchIsLoggedAndLeavesNoCampaigns() throws Exception
	{
		app.start();
		// No CampaignApi runs here, so the fetch fails with an IOException, which ResponseSync
		// logs.
		CampaignApi.waitForLog(app, "campaign sync failed");
		app.play("wait 1");
		for (int i = 0; i < 3; i++)
			app.hear("f7826da6-4fa2-4e98-8024-bc5b71e0893e", 100, 1, -59, -65);
		app.play("wait 2");
		// Only the index page load is recorded, so no alert followed the three sightings.
		assertEquals(1, app.urls.size());
	}
}
