// Stand-in for the Radius Networks iBeacon library, which no registry serves: only what Buzz calls.
package com.radiusnetworks.ibeacon;

/** One iBeacon advertisement as heard by the radio. */
public class IBeacon {
	private final String proximityUuid;
	private final int major, minor, txPower, rssi;

	private IBeacon(String proximityUuid, int major, int minor, int txPower, int rssi) {
		this.proximityUuid = proximityUuid;
		this.major = major;
		this.minor = minor;
		this.txPower = txPower;
		this.rssi = rssi;
	}

	/** Reads Apple's iBeacon data (4C 00 02 15, UUID, major, minor, tx power) out of a scan record; null if it has none. */
	static IBeacon fromScanData(byte[] scanData, int rssi) {
		for (int i = 0; i + 25 <= scanData.length; i++) {
			if (scanData[i] == 0x4c && scanData[i + 1] == 0 && scanData[i + 2] == 2 && scanData[i + 3] == 0x15) {
				StringBuilder uuid = new StringBuilder();
				for (int j = 0; j < 16; j++) {
					if (j == 4 || j == 6 || j == 8 || j == 10)
						uuid.append('-');
					uuid.append(String.format("%02x", scanData[i + 4 + j]));
				}
				return new IBeacon(uuid.toString(), unsigned16(scanData, i + 20), unsigned16(scanData, i + 22), scanData[i + 24], rssi);
			}
		}
		return null;
	}

	private static int unsigned16(byte[] data, int at) {
		return (data[at] & 0xff) << 8 | data[at + 1] & 0xff;
	}

	public String getProximityUuid() {
		return proximityUuid;
	}

	public int getMajor() {
		return major;
	}

	public int getMinor() {
		return minor;
	}

	public int getRssi() {
		return rssi;
	}

	public int getTxPower() {
		return txPower;
	}

	/** Metres away, from the signal's loss since one metre (tx power). */
	public double getAccuracy() {
		// Plain log distance, unlike the library's fitted curve: -59 and -90 give about 35 m.
		return Math.pow(10d, (txPower - rssi) / 20d);
	}
}
