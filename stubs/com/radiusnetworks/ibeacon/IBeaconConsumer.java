// Stand-in for the Radius Networks iBeacon library, which no registry serves: only what Buzz calls.
package com.radiusnetworks.ibeacon;

public interface IBeaconConsumer {
	void onIBeaconServiceConnect();
}
