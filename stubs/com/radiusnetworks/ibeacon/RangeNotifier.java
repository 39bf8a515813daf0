// Stand-in for the Radius Networks iBeacon library, which no registry serves: only what Buzz calls.
package com.radiusnetworks.ibeacon;

import java.util.Collection;

public interface RangeNotifier {
	void didRangeBeaconsInRegion(Collection<IBeacon> iBeacons, Region region);
}
