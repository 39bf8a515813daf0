// Stand-in for the Radius Networks iBeacon library, which no registry serves: only what Buzz calls.
// It ranges and monitors through Android's Bluetooth LE scan.
package com.radiusnetworks.ibeacon;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class IBeaconManager {
	private static IBeaconManager instance;
	private final Map<String, Region> rangedRegions = new LinkedHashMap<>();
	private final Map<String, Region> monitoredRegions = new LinkedHashMap<>();
	private final Set<String> enteredRegions = new HashSet<>();
	private RangeNotifier rangeNotifier;
	private MonitorNotifier monitorNotifier;
	private final BluetoothAdapter.LeScanCallback scanCallback = (device, rssi, scanRecord) -> {
		IBeacon beacon = IBeacon.fromScanData(scanRecord, rssi);
		if (beacon != null)
			heard(beacon);
	};

	/** Touches no context: the caller may not have one yet. */
	public static IBeaconManager getInstanceForApplication(Context context) {
		if (instance == null)
			instance = new IBeaconManager();
		return instance;
	}

	/** Connects the consumer once the caller's turn on the main thread is over, as a bound service would. */
	public void bind(IBeaconConsumer consumer) {
		new Handler(Looper.getMainLooper()).post(consumer::onIBeaconServiceConnect);
	}

	public void setRangeNotifier(RangeNotifier notifier) {
		rangeNotifier = notifier;
	}

	public void setMonitorNotifier(MonitorNotifier notifier) {
		monitorNotifier = notifier;
	}

	public void startRangingBeaconsInRegion(Region region) throws RemoteException {
		rangedRegions.put(region.uniqueId, region);
		scan();
	}

	public void startMonitoringBeaconsInRegion(Region region) throws RemoteException {
		monitoredRegions.put(region.uniqueId, region);
		Log.i("IBeaconManager", "monitoring region " + region.uniqueId);
		scan();
	}

	private void scan() {
		BluetoothAdapter.getDefaultAdapter().startLeScan(scanCallback);
	}

	private void heard(IBeacon beacon) {
		// Ranges each advertisement alone and never exits a region; the library batches each scan
		// cycle and reports exits.
		for (Region region : rangedRegions.values())
			if (region.matches(beacon))
				rangeNotifier.didRangeBeaconsInRegion(Collections.singletonList(beacon), region);
		for (Region region : monitoredRegions.values())
			if (region.matches(beacon) && enteredRegions.add(region.uniqueId)) {
				monitorNotifier.didEnterRegion(region);
				monitorNotifier.didDetermineStateForRegion(1, region); // inside
			}
	}
}
