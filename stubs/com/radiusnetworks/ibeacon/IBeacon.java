// Stand-in for the iBeacon library's IBeacon, which no registry serves: one beacon read from an
// advertisement's iBeacon data.
package com.radiusnetworks.ibeacon;

import java.util.Locale;

public class IBeacon {
    public static final int PROXIMITY_UNKNOWN = 0;
    public static final int PROXIMITY_IMMEDIATE = 1;
    public static final int PROXIMITY_NEAR = 2;
    public static final int PROXIMITY_FAR = 3;

    private final String proximityUuid;
    private final int major;
    private final int minor;
    private final int proximity;

    IBeacon(String proximityUuid, int major, int minor, int proximity) {
        this.proximityUuid = proximityUuid;
        this.major = major;
        this.minor = minor;
        this.proximity = proximity;
    }

    /**
     * Reads the iBeacon data (0x02 0x15, a 16-byte UUID, a 2-byte major, a 2-byte minor, a signed
     * measured power) from a scan record; null when the record carries none.
     */
    static IBeacon fromScanRecord(byte[] record, int rssi) {
        for (int i = 0; record != null && i + 22 < record.length; i++) {
            if (record[i] != 0x02 || record[i + 1] != 0x15)
                continue;
            StringBuilder hex = new StringBuilder();
            for (int k = 0; k < 16; k++) {
                hex.append(String.format(Locale.US, "%02x", record[i + 2 + k] & 0xFF));
                if (k == 3 || k == 5 || k == 7 || k == 9)
                    hex.append('-');
            }
            int major = ((record[i + 18] & 0xFF) << 8) | (record[i + 19] & 0xFF);
            int minor = ((record[i + 20] & 0xFF) << 8) | (record[i + 21] & 0xFF);
            return new IBeacon(hex.toString(), major, minor, proximityOf(rssi, record[i + 22]));
        }
        return null;
    }

    /** The distance estimated from the RSSI against the power measured at one metre. */
    static int proximityOf(int rssi, int measuredPower) {
        if (rssi == 0 || measuredPower == 0)
            return PROXIMITY_UNKNOWN;
        double metres = Math.pow(10.0, (measuredPower - rssi) / 20.0);
        if (metres < 0.5)
            return PROXIMITY_IMMEDIATE;
        return metres <= 4.0 ? PROXIMITY_NEAR : PROXIMITY_FAR;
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

    public int getProximity() {
        return proximity;
    }
}
