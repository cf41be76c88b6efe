// Stand-in for the iBeacon library's IBeaconManager, which no registry serves: it scans on the
// phone's own Bluetooth adapter and ranges the regions about once a second on the main looper.
package com.radiusnetworks.ibeacon;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class IBeaconManager {
    private static final long RANGING_PERIOD_MILLIS = 1000;
    private static IBeaconManager instance;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Set<Region> rangedRegions = new LinkedHashSet<>();
    /** The beacons heard in this cycle, by UUID, major and minor. */
    private final Map<String, IBeacon> heard = new LinkedHashMap<>();
    private RangeNotifier rangeNotifier;
    private boolean bound;

    private final BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            final IBeacon beacon = IBeacon.fromScanRecord(scanRecord, rssi);
            if (beacon != null) {
                handler.post(new Runnable() {
                    public void run() {
                        heard.put(beacon.getProximityUuid() + "/" + beacon.getMajor() + "/" + beacon.getMinor(), beacon);
                    }
                });
            }
        }
    };

    private final Runnable rangingCycle = new Runnable() {
        public void run() {
            for (Region region : new ArrayList<>(rangedRegions)) {
                Collection<IBeacon> inRegion = new ArrayList<>();
                for (IBeacon beacon : heard.values()) {
                    if (region.matches(beacon))
                        inRegion.add(beacon);
                }
                if (rangeNotifier != null && bound)
                    rangeNotifier.didRangeBeaconsInRegion(inRegion, region);
            }
            heard.clear();
            if (bound)
                handler.postDelayed(this, RANGING_PERIOD_MILLIS);
        }
    };

    private IBeaconManager(Context context) {
        this.context = context;
    }

    public static synchronized IBeaconManager getInstanceForApplication(Context context) {
        if (instance == null || instance.context != context.getApplicationContext())
            instance = new IBeaconManager(context.getApplicationContext());
        return instance;
    }

    private BluetoothAdapter adapter() {
        return ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    public void bind(IBeaconConsumer consumer) {
        if (!bound) {
            bound = true;
            adapter().startLeScan(scanCallback);
            handler.postDelayed(rangingCycle, RANGING_PERIOD_MILLIS);
        }
        // Unlike the library, which calls onIBeaconServiceConnect only once its ranging service
        // has connected, this stub calls it at once, from inside bind.
        consumer.onIBeaconServiceConnect();
    }

    /**
     * The consumer argument is ignored: unlike the library, which tracks each bound consumer, this
     * stops scanning and ranging and forgets every region for all callers.
     */
    public void unBind(IBeaconConsumer consumer) {
        bound = false;
        adapter().stopLeScan(scanCallback);
        handler.removeCallbacks(rangingCycle);
        rangedRegions.clear();
        heard.clear();
    }

    public void setRangeNotifier(RangeNotifier notifier) {
        rangeNotifier = notifier;
    }

    /**
     * This never throws, even before bind, whereas the library throws RemoteException when it is
     * not bound to its service.
     */
    public void startRangingBeaconsInRegion(Region region) throws RemoteException {
        rangedRegions.add(region);
    }
}
