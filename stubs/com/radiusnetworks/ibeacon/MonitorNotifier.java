// Stand-in for the Radius Networks iBeacon library, which no registry serves: only what Buzz calls.
package com.radiusnetworks.ibeacon;

public interface MonitorNotifier {
	void didEnterRegion(Region region);

	void didExitRegion(Region region);

	void didDetermineStateForRegion(int state, Region region);
}
