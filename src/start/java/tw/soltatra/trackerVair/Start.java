/*
 * Runs MainActivity under Robolectric as a scripted session. launch builds the launcher's intent
 * on a device with BLE on, and run then feeds each line of the actions file to act, echoing the
 * log lines added since the last echo. act sends URLs to the page's WebViewClient, words to
 * lifecycle calls, "adv" to hear and "signin" to the pending activity result, then runs a second
 * of the main looper. hear gives each heard device a GATT connection that answer plays as a
 * beacon, recording every write in writes. The tests reuse launch, act, hear and fired, and launch
 * resets the shared static state, so it must come first.
 */
package tw.soltatra.trackerVair;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothStatusCodes;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: runs the app as a phone's launcher does, in Robolectric, and then the actions of the
 * file named by -Dactions, one a line (see the README). -Dlink gives the intent's data.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    /**
     * Follows a 16-bit short ID to form a full UUID, so fff0 gives
     * 0000fff0-0000-1000-8000-00805f9b34fb, the Bluetooth base UUID.
     */
    public static final String BASE = "-0000-1000-8000-00805f9b34fb";
    /**
     * With this suffix answer also offers ff01 and ff02, and BeaconTest expects writes to them.
     */
    public static final String BASE2 = "-0000-11e4-8c21-0800200c9a66";
    /** What each write to a SPOT Beacon carried: "fff1=0A1B". */
    public static final List<String> writes = new ArrayList<>();
    /** The base UUID of the SPOT Beacons heard next. */
    public static String spotBase = BASE;
    /**
     * Index in ShadowLog's list of the next line print echoes; launch sets it to the list's size,
     * so lines from before the launch are not printed.
     */
    private static int printed;

    @Test
    public void run() throws Exception {
        ActivityController<MainActivity> app = launch(System.getProperty("link"));
        print();
        String actions = System.getProperty("actions");
        // A missing -Dactions runs no actions; the file is read whole, blank lines are skipped and
        // the rest are trimmed.
        for (String action : actions == null ? new ArrayList<String>() : Files.readAllLines(Paths.get(actions))) {
            if (action.isBlank())
                continue;
            System.out.println("> " + action);
            act(app, action.trim());
            print();
        }
    }

    /** Turns on BLE and the adapter, then starts the launcher's activity through create, start and resume. */
    public static ActivityController<MainActivity> launch(String link) throws ClassNotFoundException {
        // Statics outlive a launch, so without this an earlier session's writes and base would
        // carry into this one.
        writes.clear();
        spotBase = BASE;
        printed = ShadowLog.getLogs().size();
        Application application = RuntimeEnvironment.getApplication();
        // Without this feature BeaconTest expects status -1 and no scan, which it gets by building
        // the activity without launch.
        shadowOf(application.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(adapter()).setEnabled(true);
        Intent intent = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
        // An empty -Dlink counts as no link.
        if (link != null && !link.isEmpty())
            intent.setData(Uri.parse(link));
        @SuppressWarnings("unchecked")
        Class<MainActivity> activity = (Class<MainActivity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(activity, intent).create().start().resume();
    }

    public static BluetoothAdapter adapter() {
        return ((BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    /** Carries out one action, then lets the main looper run a second of app time. */
    public static void act(ActivityController<MainActivity> app, String action) {
        MainActivity activity = app.get();
        String[] words = action.split(" ");
        // Checked first, so a URL is never split into words; an adv name containing :// would be
        // taken as a URL.
        if (action.contains("://")) {
            shadowOf(activity.webView).getWebViewClient().shouldOverrideUrlLoading(activity.webView, action);
        } else if (action.equals("back")) {
            activity.onBackPressed();
        } else if (action.equals("pause")) {
            app.pause();
        } else if (action.equals("resume")) {
            app.resume();
        } else if (action.equals("rotate")) {
            Configuration config = new Configuration(activity.getResources().getConfiguration());
            config.orientation = config.orientation == Configuration.ORIENTATION_LANDSCAPE
                    ? Configuration.ORIENTATION_PORTRAIT : Configuration.ORIENTATION_LANDSCAPE;
            app.configurationChange(config);
        } else if (words[0].equals("adv")) {
            int n = words.length;
            // Names may hold spaces, because the last three words are address, RSSI and record.
            // For "adv SPOT Beacon AA:BB:CC:DD:EE:01 -70 0201060303F0FF" the name runs from index
            // 4 up to " AA:BB:CC:DD:EE:01 ", giving "SPOT Beacon".
            String name = action.substring(4, action.lastIndexOf(" " + words[n - 3] + " "));
            hear(name, words[n - 3], Integer.parseInt(words[n - 2]), hex(words[n - 1]));
        } else if (words[0].equals("signin")) {
            Intent data = new Intent();
            if (!words[1].equals("cancel")) {
                for (String field : action.substring(7).split(","))
                    data.putExtra(field.substring(0, field.indexOf('=')), field.substring(field.indexOf('=') + 1));
            }
            // Answers the latest activity started for a result, so a signin with none pending
            // fails; cancel sends RESULT_CANCELED with empty data.
            shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                    words[1].equals("cancel") ? Activity.RESULT_CANCELED : Activity.RESULT_OK, data);
        } else {
            throw new IllegalArgumentException("unknown action: " + action);
        }
        // Runs tasks posted now or due within the second, such as answer's posted connect and
        // write callbacks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** The scripts that the app has run in the page, in order. */
    public static List<String> fired() {
        // Relies on the app logging each script it runs under the tag MainActivity with the
        // 8-character prefix "fireJs: ".
        List<String> scripts = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MainActivity")) {
            if (item.msg.startsWith("fireJs: "))
                scripts.add(item.msg.substring(8));
        }
        return scripts;
    }

    private static void print() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
        for (; printed < logs.size(); printed++)
            System.out.println(logs.get(printed).tag + ": " + logs.get(printed).msg);
    }

    /**
     * Two hex digits make a byte, so "0A1B" gives {0x0A, 0x1B} and "FF" wraps to -1; an odd last
     * digit is dropped.
     */
    public static byte[] hex(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++)
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        return bytes;
    }

    /**
     * The radio hears an advertisement and hands it to every LE scan running. A device so heard
     * answers a GATT connection as a SPOT Beacon: it offers the FFF0 service and answers each
     * write later on the main looper, refusing another while one is pending, as a phone does.
     */
    public static void hear(String name, String address, int rssi, byte[] record) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        // spotBase is read when the app connects, not when the device is heard, so setting it any
        // time before the connection takes effect.
        shadowOf(device).setGattConnectionInterceptor(gatt -> answer(gatt, address, spotBase));
        // A phone hands on the whole 62-byte record, zeros after the advertised data.
        byte[] padded = Arrays.copyOf(record, Math.max(62, record.length));
        // Copied first, so a callback that stops its scan while being called doesn't change the
        // list being iterated.
        for (BluetoothAdapter.LeScanCallback scan : new ArrayList<>(shadowOf(adapter()).getLeScanCallbacks()))
            scan.onLeScan(device, rssi, padded);
    }

    private static void answer(BluetoothGatt gatt, String address, String base) {
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        Handler main = new Handler(Looper.getMainLooper());
        BluetoothGattService service = new BluetoothGattService(UUID.fromString("0000fff0" + base),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        // With BASE only the seven fff characteristics are offered; with BASE2 all nine are.
        for (String c : "fff1 fff2 fff3 fff4 fff6 fff7 fff8 ff01 ff02".split(" ")) {
            if (base.equals(BASE2) || c.startsWith("fff"))
                service.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString("0000" + c + base),
                        BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        }
        shadow.addDiscoverableService(service);
        // Read before setGattCallback replaces it; the wrapper passes connection and discovery
        // events through unchanged.
        BluetoothGattCallback app = shadow.getGattCallback();
        shadow.setGattCallback(new BluetoothGattCallback() {
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                app.onConnectionStateChange(g, status, newState);
            }

            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                // Characters 4 to 8 of the UUID are the short ID, so 0000fff1-... is recorded as
                // "fff1=" followed by the value in hex.
                String write = c.getUuid().toString().substring(4, 8) + "="
                        + MainActivity.bytesToHex(c.getValue(), 0, c.getValue().length - 1);
                writes.add(write);
                Log.i("SPOT Beacon", address + " written: " + write);
                // Until the posted task runs, a further write gets the busy code. The task
                // restores SUCCESS before calling the app, so a write the app makes from its
                // callback goes through.
                shadow.setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_GATT_WRITE_REQUEST_BUSY);
                main.post(() -> {
                    shadow.setWriteCharacteristicResult(BluetoothStatusCodes.SUCCESS);
                    app.onCharacteristicWrite(g, c, status);
                });
            }
        });
        // Connecting is posted, and skipped if the app closed this GATT first;
        // setBLEPeripheralWritesTheSettingsInTurn relies on this.
        main.post(() -> {
            if (!shadow.isClosed())
                gatt.connect();
        });
    }
}
