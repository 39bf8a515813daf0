// Stand-in for the Radius Networks iBeacon library, which no registry serves: only what Buzz calls.
package com.radiusnetworks.ibeacon;

/** The beacons with this UUID, major and minor; null matches any. Known by its uniqueId. */
public class Region {
	final String uniqueId;
	private final String proximityUuid;
	private final Integer major, minor;

	public Region(String uniqueId, String proximityUuid, Integer major, Integer minor) {
		this.uniqueId = uniqueId;
		this.proximityUuid = proximityUuid;
		this.major = major;
		this.minor = minor;
	}

	boolean matches(IBeacon beacon) {
		return (proximityUuid == null || proximityUuid.equals(beacon.getProximityUuid()))
				&& (major == null || major == beacon.getMajor())
				&& (minor == null || minor == beacon.getMinor());
	}
}
