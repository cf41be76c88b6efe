/*
 * Checks beacon work: iBeacon ranging reported to the page, pausing and resuming detection,
 * counting, picking and writing SPOT Beacons over GATT, and BeaconDataUtil's comparison and
 * digest. Advertisements come from Start.hear, and the GATT side is Start.answer's beacon, whose
 * writes land in Start.writes. Expected scripts are read back through fired.
 */
package tw.soltatra.trackerVair;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tw.soltatra.trackerVair.Start.act;
import static tw.soltatra.trackerVair.Start.adapter;
import static tw.soltatra.trackerVair.Start.fired;
import static tw.soltatra.trackerVair.Start.launch;
import static tw.soltatra.trackerVair.Start.writes;

import android.bluetooth.BluetoothGatt;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 2, 3, 4, 10, 11 and 16, through MainActivity as the launcher starts it. */
@RunWith(RobolectricTestRunner.class)
public class BeaconTest {
    /**
     * Beacons with this UUID show in the page with the id prefix 0, and those with UUID1 with
     * 1001.
     */
    private static final String UUID0 = "E2C56DB5-DFFB-48D2-B060-D0F5A71096E0";
    private static final String UUID1 = "FE011DF0-46F7-11E4-916C-0800200C9A66";
    /**
     * Completed by the address's last digit, the RSSI and the record, so SPOT + "1 -70 ..." is a
     * SPOT Beacon at AA:BB:CC:DD:EE:01.
     */
    private static final String SPOT = "adv SPOT Beacon AA:BB:CC:DD:EE:0";

    /** The radio hears an iBeacon, measured power -59 at RSSI -65: near. */
    private static void hear(String uuid, int major, int minor) {
        // The address comes from major's low byte and minor, so 100 and 5 give 12:34:56:78:64:05.
        // The record is the flags, then iBeacon manufacturer data, with C5 as the measured power
        // -59.
        Start.hear("Tag", String.format("12:34:56:78:%02X:%02X", major & 0xFF, minor),
                -65, Start.hex(String.format("0201061AFF4C000215%s%04X%04XC5", uuid.replace("-", ""), major, minor)));
    }

    private static long count(String script) {
        return fired().stream().filter(script::equals).count();
    }

    @Test
    public void initNativeServiceStartsDetection() throws Exception {
        ActivityController<MainActivity> app = launch(null);
        act(app, "viaduct://initNativeService/100");
        assertTrue(fired().contains("beaconManager.init();"));
        assertFalse(shadowOf(adapter()).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void withoutBleTheStatusIsMinusOneAndNothingScans() throws Exception {
        // Built without launch, so BLE is neither declared nor turned on.
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        act(app, "viaduct://initNativeService/100");
        assertTrue(fired().contains("portaBeaconAPI.setBLEStatus(-1)"));
        assertTrue(shadowOf(adapter()).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void rangedBeaconsReachThePageSortedWithTheirDigest() throws Exception {
        ActivityController<MainActivity> app = launch(null);
        act(app, "viaduct://initNativeService/100");
        hear(UUID0, 1, 9);
        hear(UUID1, 100, 5);
        hear(UUID0, 2, 1);
        hear(UUID1, 200, 1);
        hear(UUID0, 2, 3);
        hear(UUID1, 100, 7);
        // An unknown command only gives the looper its second, letting ranging reach the page.
        act(app, "viaduct://noSuchCommand");
        // Five of the six heard beacons: grouped by UUID with UUID0 first, and within a UUID
        // sorted by major, then minor, descending; 1001-200-1 is not in the list.
        String data = "[{\"id\":\"0-2-3\",\"px\":2},{\"id\":\"0-2-1\",\"px\":2},{\"id\":\"0-1-9\",\"px\":2},"
                + "{\"id\":\"1001-100-7\",\"px\":2},{\"id\":\"1001-100-5\",\"px\":2}]";
        assertTrue(fired().contains("portaBeaconAPI.setBLEStatus(2)"));
        assertTrue(fired().contains("portaBeaconAPI.updateBeaconList({data:" + data + ",digest:\""
                + BeaconDataUtil.md5(data) + "\"});"));
        // Turning the adapter off changes the reported status from 2 to 1.
        shadowOf(adapter()).setEnabled(false);
        act(app, "viaduct://noSuchCommand");
        assertTrue(fired().contains("portaBeaconAPI.setBLEStatus(1)"));
    }

    @Test
    public void pauseStopsDetectionAndResumeStartsIt() throws Exception {
        ActivityController<MainActivity> app = launch(null);
        act(app, "viaduct://initNativeService/100");
        act(app, "pause");
        assertTrue(fired().contains("stopBLEMonitor();"));
        assertTrue(shadowOf(adapter()).getLeScanCallbacks().isEmpty());
        act(app, "resume");
        // Resume ran init again, so the script has now fired twice.
        assertEquals(2, count("beaconManager.init();"));
        assertFalse(shadowOf(adapter()).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void scanCountsSpotBeaconsOnceAndKeepsTheNearest() throws Exception {
        ActivityController<MainActivity> app = launch(null);
        act(app, "viaduct://scanBLEPeripheral");
        act(app, SPOT + "1 -70 0201060303F0FF");
        // The same address heard twice counts once. The next two are ignored: one for its name,
        // and one for advertising FF12 instead of FFF0 as its 16-bit service. So the count stays 1
        // through all four.
        act(app, SPOT + "1 -70 0201060303F0FF");
        act(app, "adv Other AA:BB:CC:DD:EE:02 -40 0201060303F0FF");
        act(app, SPOT + "3 -80 020106030312FF");
        assertEquals(4, count("updateCModeNum(1);"));
        // A 128-bit service list (type 07) holding FFF0 on the base UUID counts too, so :01, :04
        // and :05 make 3.
        act(app, SPOT + "4 -50 0201061107FB349B5F8000008000100000F0FF0000");
        act(app, SPOT + "5 -60 0201060303F0FF");
        assertTrue(fired().contains("updateCModeNum(3);"));
        act(app, "viaduct://stopBLEPeripheral");
        assertTrue(shadowOf(adapter()).getLeScanCallbacks().isEmpty());
        act(app, "viaduct://setBLEPeripheral/1000,5,1,0A1B");
        // The first write goes to :04, the strongest at -50 among the beacons counted.
        assertTrue(ShadowLog.getLogsForTag("SPOT Beacon").get(0).msg.startsWith("AA:BB:CC:DD:EE:04 "));
    }

    @Test
    public void setBLEPeripheralWritesTheSettingsInTurn() throws Exception {
        ActivityController<MainActivity> app = launch(null);
        act(app, "viaduct://scanBLEPeripheral");
        act(app, SPOT + "1 -70 0201060303F0FF");
        // Sent twice while the first connection is pending: that one is closed.
        MainActivity activity = app.get();
        // Sent without act, so the looper does not run and the first connection is still pending
        // when the second request arrives.
        shadowOf(activity.webView).getWebViewClient().shouldOverrideUrlLoading(activity.webView, "viaduct://setBLEPeripheral/1000,5,1,0A1B");
        BluetoothGatt first = ReflectionHelpers.getField(activity, "mBluetoothGatt");
        act(app, "viaduct://setBLEPeripheral/1000,5,1,0A1B");
        assertTrue(shadowOf(first).isClosed());
        // For the arguments 1000,5,1,0A1B: 0A1B goes to fff1, 1000 goes as 03E8 to fff2 and 5 as
        // 0005 to fff3, and the third argument 1 gives fff6=0064 and fff7=0600.
        assertEquals(Arrays.asList("fff1=0A1B", "fff2=03E8", "fff3=0005", "fff4=BA", "fff6=0064", "fff7=0600", "fff8=FFFF"), writes);
        assertEquals(Arrays.asList("beaconDataWriteDone(1);"), fired().subList(fired().size() - 1, fired().size()));
        writes.clear();
        Start.spotBase = Start.BASE2;
        act(app, "viaduct://scanBLEPeripheral");
        act(app, SPOT + "2 -70 0201060303F0FF");
        act(app, "viaduct://setBLEPeripheral/7,8,0,FF");
        // With 0 as the third argument, fff6 and fff7 change to 01F4 and 0000, and the BASE2
        // beacon also takes ff01 and ff02 before fff8.
        assertEquals(Arrays.asList("fff1=FF", "fff2=0007", "fff3=0008", "fff4=BA", "fff6=01F4", "fff7=0000", "ff01=00B4",
                "ff02=10", "fff8=FFFF"), writes);
        writes.clear();
        act(app, "viaduct://scanBLEPeripheral");
        act(app, SPOT + "2 -70 0201060303F0FF");
        act(app, "viaduct://setBLEPeripheral/7,8,0");
        // Without a fourth argument nothing is written.
        assertEquals(List.of(), writes);
    }

    @Test
    public void compareBeaconsIgnoresOrderButNotExtraFieldsOrOtherBeacons() throws Exception {
        JSONArray list = new JSONArray("[{\"id\":\"0-1-2\",\"px\":1},{\"id\":\"1001-100-5\",\"px\":2}]");
        // Order doesn't matter, but an extra field x or a different id does.
        assertTrue(BeaconDataUtil.compareBeacons(list, new JSONArray("[{\"id\":\"1001-100-5\",\"px\":2},{\"id\":\"0-1-2\",\"px\":1}]")));
        assertFalse(BeaconDataUtil.compareBeacons(list, new JSONArray("[{\"id\":\"1001-100-5\",\"px\":2},{\"id\":\"0-1-2\",\"px\":1,\"x\":0}]")));
        assertFalse(BeaconDataUtil.compareBeacons(list, new JSONArray("[{\"id\":\"1001-100-6\",\"px\":2},{\"id\":\"0-1-2\",\"px\":1}]")));
    }

    @Test
    public void md5IsTwoHexDigitsAByte() {
        // The digest of empty input contains a 00 byte, so this catches a hex form that drops
        // leading zeros.
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", BeaconDataUtil.md5(""));
    }
}
