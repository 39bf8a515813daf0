/*
 * Starts the app under Robolectric through RunApp and checks what a launcher start does: which
 * page the WebView loads, the screen orientation the activity asks for, that a Bluetooth LE scan
 * is running, and how tilts reach the page. JUnit builds a new test instance, and so a new RunApp,
 * for each test, so one test's recorded URLs never reach another.
 */
package com.allemex.buzz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.pm.ActivityInfo;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest
{
	private final RunApp app = new RunApp();

	@Test
	public void phoneOpensIndexInPortraitAndStartsTheBeaconService()
	{
		app.start();
		assertEquals(Arrays.asList("file:///android_asset/www/index.html"), app.urls);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, app.activity.get().getRequestedOrientation());
		// A non-empty list of LE scan callbacks on the default adapter shows that the beacon side
		// got as far as starting a scan.
		assertFalse(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
	}

	/**
	 * The xlarge qualifier gives Robolectric a tablet-sized screen, and that alone changes the
	 * page and the orientation.
	 */
	@Test
	@Config(qualifiers = "xlarge")
	public void tabletOpensTabletPageInLandscape()
	{
		app.start();
		assertEquals(Arrays.asList("file:///android_asset/www/tablet.html"), app.urls);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, app.activity.get().getRequestedOrientation());
	}

	@Test
	public void tiltTellsThePageEachNewOrientationOnce() throws InterruptedException
	{
		app.start();
		// RunApp turns each angle into accelerometer values x = -9.81·sin and y = 9.81·cos; 45°
		// sends (-6.94, 6.94), halfway between the 0° and 90° readings.
		for (String event : new String[] { "tilt 0", "tilt 0", "tilt 90", "tilt 45", "tilt 180", "tilt 270" })
			app.play(event);
		// The repeated 0 and the 45° tilt load nothing, and 270° reaches the page as -90.
		assertEquals(Arrays.asList("file:///android_asset/www/index.html", "javascript:deviceOrientationChanged(0);",
				"javascript:deviceOrientationChanged(90);", "javascript:deviceOrientationChanged(180);",
				"javascript:deviceOrientationChanged(-90);"), app.urls);
	}
}
