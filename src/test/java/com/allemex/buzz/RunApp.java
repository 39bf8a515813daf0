/*
 * Drives the app under Robolectric the way Android would. start enables Bluetooth, adds an
 * accelerometer and launches the activity; play turns one event line into a lifecycle move, a
 * sensor event, a sighting, a tap or a wait; report gathers new WebView loads and notifications
 * into urls and notifications. Tests build a RunApp and call start and play directly, while run
 * does the same from an events file. The activity, the single BeaconServ controller and the
 * stopped flag are shared state that the events read and change, and start must come before any
 * play.
 */
package com.allemex.buzz;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.webkit.WebView;

import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start: runs Buzz under Robolectric, its host here, as Android would, and plays the events
 * of the file -Devents=FILE, one a line (README). It prints each URL that the WebView loads and
 * each notification posted.
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp
{
	Application app;
	/**
	 * Null after quit until a tap or start launches the activity again.
	 */
	ActivityController<CordovaApp> activity;
	/**
	 * Built from the first started service intent and kept across relaunches, so later starts only
	 * send it new commands.
	 */
	ServiceController<BeaconServ> service;
	/**
	 * Each startCommand gets the next id: 1, 2, and so on.
	 */
	private int startId;
	/**
	 * stopped is true while the activity sits stopped after home; echo prints loads and
	 * notifications and is set only by run.
	 */
	private boolean stopped, echo;
	private BluetoothAdapter adapter;
	private SensorManager sensors;
	/**
	 * Every URL the WebView loaded, in order, one entry for each report that saw a new load.
	 */
	final List<String> urls = new ArrayList<>();
	final List<Notification> notifications = new ArrayList<>();

	@Test
	public void run() throws Exception
	{
		echo = true;
		ShadowLog.stream = System.out;
		List<String> events = new ArrayList<>();
		// The path comes from -Devents; text after # and blank lines are dropped.
		for (String line : Files.readAllLines(Paths.get(System.getProperty("events"))))
			if (!(line = line.replaceFirst("#.*", "").trim()).isEmpty())
				events.add(line);
		// A first line "screen xlarge" sets the qualifiers to "xlarge" (the 7 characters of
		// "screen " are cut off) before the app starts.
		if (!events.isEmpty() && events.get(0).startsWith("screen "))
			RuntimeEnvironment.setQualifiers(events.remove(0).substring(7));
		start();
		for (String event : events)
			play(event);
	}

	/** Turns the radio on, gives the device an accelerometer and opens the app from the launcher. */
	void start()
	{
		app = RuntimeEnvironment.getApplication();
		adapter = BluetoothAdapter.getDefaultAdapter();
		// The adapter has to be enabled for the LE scan to start.
		shadowOf(adapter).setEnabled(true);
		sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		// Registers an accelerometer, so getDefaultSensor finds one and tilt events have a sensor
		// to come from.
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
	}

	/** Creates the activity for this intent, finishes loading its page and starts the services it asked for. */
	private void launch(Intent intent)
	{
		// setup runs create, start, postCreate, resume and visible, leaving the activity resumed.
		activity = Robolectric.buildActivity(CordovaApp.class, intent.setClass(app, CordovaApp.class)).setup();
		stopped = false;
		WebView page = webView();
		// The shadow WebView only records loaded URLs, so the client's page callbacks are fired
		// here by hand with that URL.
		shadowOf(page).getWebViewClient().onPageStarted(page, shadowOf(page).getLastLoadedUrl(), null);
		shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
		// Drains the queue of services started so far; each one goes to the single BeaconServ
		// controller, which is created the first time.
		for (Intent started; (started = shadowOf(app).getNextStartedService()) != null;)
		{
			if (service == null)
				service = Robolectric.buildService(BeaconServ.class, started).create();
			service.startCommand(0, ++startId);
		}
		// Records the page URL loaded during the launch.
		report();
	}

	WebView webView()
	{
		// Looks up the view with id 100 in the current activity, so it needs a live activity.
		return activity.get().findViewById(100);
	}

	void play(String event) throws InterruptedException
	{
		// The event line is split on whitespace: word[0] picks the event and the remaining words
		// are its arguments.
		String[] word = event.split("\\s+");
		try
		{
			switch (word[0])
			{
			case "wait":
				// Each tick is 20 ms of real sleep and then 100 ms of main looper time, so "wait
				// 0.2" runs 2 ticks and moves the clock on by 200 ms.
				for (int tick = 0; tick < Double.parseDouble(word[1]) * 10; tick++)
				{
					Thread.sleep(20); // background work gets done
					// Runs every main-thread task that falls due within the next 100 ms, posted
					// delays included.
					shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
					// Reporting on every tick keeps loads from different ticks apart; two loads
					// within one tick keep only the later one.
					report();
				}
				return;
			case "tilt":
				// Gravity's 9.81 is split between x = -9.81·sin and y = 9.81·cos; 90° gives
				// (-9.81, 0).
				double angle = Math.toRadians(Double.parseDouble(word[1]));
				shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
						.setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER))
						.setValues(new float[] { (float) (-9.81 * Math.sin(angle)), (float) (9.81 * Math.cos(angle)), 0 }).build());
				break;
			case "home":
				// Pauses and stops the activity without destroying it, leaving it in the
				// background.
				activity.pause().stop();
				stopped = true;
				break;
			case "open":
				activity.restart().resume();
				stopped = false;
				break;
			case "quit":
				// Only a running activity is paused and stopped first; after home it is already
				// stopped.
				if (!stopped)
					activity.pause().stop();
				activity.destroy();
				// With no activity, report skips the WebView and the next tap launches the
				// activity anew.
				activity = null;
				break;
			case "beacon":
				// The arguments are UUID, major, minor, tx power and RSSI, in that order.
				hear(word[1], Integer.parseInt(word[2]), Integer.parseInt(word[3]), Integer.parseInt(word[4]), Integer.parseInt(word[5]));
				break;
			case "tap":
				// Always the latest notification's content intent; with none posted, this throws
				// IndexOutOfBoundsException and the event is reported as unreadable.
				Intent intent = shadowOf(notifications.get(notifications.size() - 1).contentIntent).getSavedIntent();
				if (activity == null)
				{
					launch(intent);
					break;
				}
				// The new intent is delivered to a paused activity: a running one is paused first,
				// a stopped one is restarted afterwards, and then it resumes.
				if (!stopped)
					activity.pause();
				activity.newIntent(intent);
				if (stopped)
					activity.restart();
				activity.resume();
				stopped = false;
				break;
			default:
				throw new IllegalArgumentException();
			}
			// wait never reaches this line, because it reports on each tick and returns.
			report();
		} catch (IllegalArgumentException | IndexOutOfBoundsException e)
		{
			// A bad number, a missing word or an unknown event name all end up here; this event is
			// skipped and the rest still play.
			System.out.println("can't read event: " + event);
		}
	}

	/** The radio hears one iBeacon advertisement. */
	void hear(String uuid, int major, int minor, int txPower, int rssi)
	{
		// Delivers the advertisement to every LE scan callback registered right now, all with the
		// same device and RSSI.
		for (BluetoothAdapter.LeScanCallback callback : shadowOf(adapter).getLeScanCallbacks())
			callback.onLeScan(adapter.getRemoteDevice("00:11:22:33:44:55"), rssi, record(uuid, major, minor, txPower));
	}

	/** The scan record of an iBeacon advertisement. */
	static byte[] record(String uuid, int major, int minor, int txPower)
	{
		UUID id = UUID.fromString(uuid);
		// 9 header bytes, 16 for the UUID, 2 each for major and minor and 1 for tx power make up
		// the 30 bytes. The values are written big-endian, ByteBuffer's default, and
		// IBeacon.fromScanData finds its 4C 00 02 15 marker inside the header. Major and minor
		// above 32767 become negative shorts but read back unsigned, and tx power keeps its sign
		// in its single byte.
		return ByteBuffer.allocate(30).put(new byte[] { 2, 1, 6, 0x1a, (byte) 0xff, 0x4c, 0, 2, 0x15 })
				.putLong(id.getMostSignificantBits()).putLong(id.getLeastSignificantBits())
				.putShort((short) major).putShort((short) minor).put((byte) txPower).array();
	}

	/** Notes (and prints) what the WebView loaded and the notifications posted since the last look. */
	private void report()
	{
		// After quit there is no page to look at, only notifications.
		String url = activity == null ? null : shadowOf(webView()).getLastLoadedUrl();
		if (url != null)
		{
			urls.add(url);
			// Clears the shadow's lastUrl field, so the same load is not recorded again at the
			// next look.
			ReflectionHelpers.setField(shadowOf(webView()), "lastUrl", null);
			if (echo)
				System.out.println("WebView loads " + url);
		}
		// The manager lists all active notifications; the contains check records each posted one
		// only once.
		for (Notification posted : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications())
			if (!notifications.contains(posted))
			{
				notifications.add(posted);
				if (echo)
					System.out.println("notification: " + posted.extras.getCharSequence(Notification.EXTRA_TITLE) + ": "
							+ posted.extras.getCharSequence(Notification.EXTRA_TEXT) + " (Source "
							+ shadowOf(posted.contentIntent).getSavedIntent().getStringExtra("Source") + ")");
			}
	}
}
