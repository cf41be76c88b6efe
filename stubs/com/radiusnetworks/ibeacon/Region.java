// Stand-in for the iBeacon library's Region, which no registry serves: the beacons to range, by
// UUID and optional major and minor.
package com.radiusnetworks.ibeacon;

public class Region {
    private final String proximityUuid;
    private final Integer major;
    private final Integer minor;

    public Region(String uniqueId, String proximityUuid, Integer major, Integer minor) {
        this.proximityUuid = proximityUuid;
        this.major = major;
        this.minor = minor;
    }

    public String getProximityUuid() {
        return proximityUuid;
    }

    /** UUID without regard to case; a null major or minor matches any. */
    boolean matches(IBeacon beacon) {
        return (proximityUuid == null || proximityUuid.equalsIgnoreCase(beacon.getProximityUuid()))
                && (major == null || major == beacon.getMajor())
                && (minor == null || minor == beacon.getMinor());
    }
}
