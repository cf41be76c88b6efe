// Stand-in for the iBeacon library's IBeaconConsumer, which no registry serves.
package com.radiusnetworks.ibeacon;

public interface IBeaconConsumer {
    void onIBeaconServiceConnect();
}
