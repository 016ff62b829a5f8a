/*
 * Drives LaserMeterBle under Robolectric with a shadow adapter, scanner, GATT and RFCOMM socket.
 * Each Callback invocation becomes a short text event in one queue, so a test can compare the
 * exact sequence of reports. BLE work is stepped by hand on the looper captured in newBle, and
 * GATT callbacks are routed onto that looper through stack(). Classic serial events are awaited
 * with next() instead of drain(). setUp makes everything usable, and each test then takes one
 * piece away.
 */
package com.brimero.lasermeter;

import static com.brimero.all.HostFixtures.meterService;
import static com.brimero.all.HostFixtures.newestLooper;
import static com.brimero.all.HostFixtures.scanResult;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class LaserMeterBleTest {

    private static final String LE = "AA:BB:CC:DD:EE:01";
    private static final String CLASSIC = "00:11:22:33:44:55";
    /**
     * Both UUIDs are built on the Bluetooth base UUID, so the found-device callback in newBle
     * prints SERVICE as ffe0.
     */
    private static final UUID SERVICE = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    private static final UUID CHAR = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");

    /**
     * A blocking queue so next() can wait up to five seconds for one event, while drain() takes
     * whatever is already queued.
     */
    private final LinkedBlockingQueue<String> events = new LinkedBlockingQueue<>();
    private Application app;
    private Looper bleLooper;
    private BluetoothAdapter adapter;

    /**
     * LE feature present, adapter on, and scan and connect permissions granted, so each test
     * starts with nothing missing.
     */
    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
    }

    /**
     * adapterState() reports 4 with everything in place, 3 once the adapter is off, and 1 without
     * the LE feature. missingPermissions() lists only what was denied.
     */
    @Test
    public void adapterStateAndMissingPermissions() {
        LaserMeterBle ble = newBle();
        assertEquals(4, ble.adapterState());
        assertEquals(0, ble.missingPermissions().length);
        shadowOf(adapter).setEnabled(false);
        assertEquals(3, ble.adapterState());
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        assertArrayEquals(new String[]{Manifest.permission.BLUETOOTH_CONNECT}, ble.missingPermissions());
        // The LE feature is checked on a fresh instance built after the flag changes.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        assertEquals(1, newBle().adapterState());
    }

    /**
     * The bonded classic device is reported as soon as the scan starts, with rssi 0 and no UUIDs.
     * After that there is one report per LE device and name: the repeat of Meter at -50 is
     * dropped, and the new name Meter 2 is reported again.
     */
    @Test
    public void scanReportsEachDeviceOncePerNameAndBondedClassicDevices() {
        bondClassic(true);
        LaserMeterBle ble = newBle();
        ble.startScan();
        idle();
        // The shadow scanner holds the callback LaserMeterBle registered, and calling it directly
        // plays the stack delivering results.
        ScanCallback stack = shadowOf(scanner()).getScanCallbacks().iterator().next();
        stack.onScanResult(ScanSettings_ALL, scanResult(device(LE), "Meter", SERVICE, -60));
        stack.onScanResult(ScanSettings_ALL, scanResult(device(LE), "Meter", SERVICE, -50));
        stack.onScanResult(ScanSettings_ALL, scanResult(device(LE), "Meter 2", SERVICE, -50));
        idle();
        assertEquals(List.of(
                "found " + CLASSIC + " Meter SPP 0 [] false",
                "found " + LE + " Meter -60 [ffe0] false",
                "found " + LE + " Meter 2 -50 [ffe0] false"), drain());

        // The new scan reports the bonded device again. The LE device is absent because no result
        // has been fed to this scan.
        ble.stopScan();
        ble.startScan();
        idle();
        assertEquals(List.of("found " + CLASSIC + " Meter SPP 0 [] false"), drain());
    }

    /**
     * Five start/stop cycles use up the start budget, so the sixth start only yields an active
     * scan after 30 seconds of looper time.
     */
    @Test
    public void scanStartsBeyondTheBudgetWaitForTheWindowAndResumeWhenTheAdapterComesOn() {
        LaserMeterBle ble = newBle();
        for (int i = 0; i < 5; i++) {
            ble.startScan();
            ble.stopScan();
        }
        ble.startScan();
        idle();
        assertTrue(shadowOf(scanner()).getActiveScans().isEmpty());
        shadowOf(looper()).idleFor(Duration.ofSeconds(30));
        assertEquals(1, shadowOf(scanner()).getActiveScans().size());

        ble.stopScan();
        // With the adapter off, startScan reports adapter state 3. The later STATE_ON broadcast
        // must bring the scan back without another startScan call.
        shadowOf(adapter).setEnabled(false);
        ble.startScan();
        idle();
        assertEquals(List.of("adapter 3"), drain());
        shadowOf(adapter).setEnabled(true);
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        // The broadcast is delivered on the main looper, so that looper is idled first. The 30
        // seconds then give any held-back start time to run.
        ShadowLooper.idleMainLooper();
        shadowOf(looper()).idleFor(Duration.ofSeconds(30));
        assertEquals(List.of("adapter 4"), drain());
        assertEquals(1, shadowOf(scanner()).getActiveScans().size());
    }

    /**
     * Status 133 on a link that never came up is retried once, 600 ms later, on a new gatt, and a
     * second failure is reported as state 3. After the link came up, the same status is a plain
     * disconnect. disconnect() during the retry wait reports 0 and stops the pending retry, which
     * leaves four gatts in total.
     */
    @Test
    public void gattErrorBeforeTheLinkCameUpIsRetriedOnce() {
        LaserMeterBle ble = newBle();
        ble.connect(LE);
        idle();
        stack(0).onConnectionStateChange(gatt(0), 133, BluetoothProfile.STATE_DISCONNECTED);
        idle();
        assertEquals(List.of(), drain());
        shadowOf(looper()).idleFor(Duration.ofMillis(600));
        stack(1).onConnectionStateChange(gatt(1), 133, BluetoothProfile.STATE_DISCONNECTED);
        idle();
        assertEquals(List.of("state " + LE + " 3"), drain());
        // The original gatt plus exactly one retry.
        assertEquals(2, shadowOf(device(LE)).getBluetoothGatts().size());

        ble.connect(LE);
        idle();
        connectLe(2);
        stack(2).onConnectionStateChange(gatt(2), 133, BluetoothProfile.STATE_DISCONNECTED);
        idle();
        assertEquals(List.of("state " + LE + " 2", "state " + LE + " 0"), drain());

        ble.connect(LE);
        idle();
        stack(3).onConnectionStateChange(gatt(3), 133, BluetoothProfile.STATE_DISCONNECTED);
        idle();
        ble.disconnect(LE);
        shadowOf(looper()).idleFor(Duration.ofMillis(600));
        assertEquals(List.of("state " + LE + " 0"), drain());
        assertEquals(4, shadowOf(device(LE)).getBluetoothGatts().size());
    }

    /**
     * Operations queued before the link settles run one after another. Values are reported as
     * lowercase hex, and a read of a characteristic the service lacks is reported as a read
     * failure.
     */
    @Test
    public void gattOperationsRunInOrderWithValuesAsHex() {
        LaserMeterBle ble = newBle();
        ble.connect(LE);
        idle();
        BluetoothGattCharacteristic chr = connectLe(0);
        ble.subscribe(LE, SERVICE.toString(), CHAR.toString());
        ble.read(LE, SERVICE.toString(), CHAR.toString());
        // Mixed-case hex is accepted: 0AfF is written as bytes 0x0a 0xff.
        ble.write(LE, SERVICE.toString(), CHAR.toString(), "0AfF");
        ble.read(LE, SERVICE.toString(), "0000ffe9-0000-1000-8000-00805f9b34fb");
        idle();
        assertEquals(List.of(
                "state " + LE + " 2",
                "subscribed " + LE + " " + CHAR + " true",
                "value " + LE + " " + CHAR + " 012c",
                "read failed " + LE + " 0000ffe9-0000-1000-8000-00805f9b34fb"), drain());
        assertArrayEquals(new byte[]{0x0a, (byte) 0xff}, shadowOf(gatt(0)).getLatestWrittenBytes());

        // The odd-length abc is not written, so the last written bytes stay 0a ff. The notified
        // bytes 0x0c 0x80 are reported as 0c80.
        ble.write(LE, SERVICE.toString(), CHAR.toString(), "abc");
        stack(0).onCharacteristicChanged(gatt(0), chr, new byte[]{0x0c, (byte) 0x80});
        idle();
        assertArrayEquals(new byte[]{0x0a, (byte) 0xff}, shadowOf(gatt(0)).getLatestWrittenBytes());
        ble.disconnect(LE);
        idle();
        assertEquals(List.of("value " + LE + " " + CHAR + " 0c80", "state " + LE + " 0"), drain());
    }

    /**
     * A bonded classic device connects at once, and reads fail until data has arrived. Subscribe
     * matches the UUID regardless of case and reports it in lowercase, incoming bytes become
     * notifications, and read then returns the last value. Invalid hex is dropped, closing the
     * input ends the link, and an unbonded device gets state 3.
     */
    @Test
    public void bondedClassicDeviceTalksOverSerialPort() throws Exception {
        bondClassic(true);
        LaserMeterBle ble = newBle();
        ble.connect(CLASSIC);
        assertEquals("state " + CLASSIC + " 2", next());
        ble.read(CLASSIC, SERVICE.toString(), CHAR.toString());
        assertEquals("read failed " + CLASSIC + " " + CHAR, next());
        ble.subscribe(CLASSIC, SERVICE.toString(), CHAR.toString().toUpperCase());
        assertEquals("subscribed " + CLASSIC + " " + CHAR + " true", next());
        BluetoothSocket socket = device(CLASSIC).createRfcommSocketToServiceRecord(CHAR);
        // The ASCII text D=1.2 is the bytes 44 3d 31 2e 32, hence 443d312e32.
        shadowOf(socket).getInputStreamFeeder().write("D=1.2".getBytes(StandardCharsets.US_ASCII));
        assertEquals("value " + CLASSIC + " " + CHAR + " 443d312e32", next());
        ble.read(CLASSIC, SERVICE.toString(), CHAR.toString());
        assertEquals("value " + CLASSIC + " " + CHAR + " 443d312e32", next());
        // zz is not valid hex and sends nothing, so exactly the two bytes 0a ff reach the output
        // stream.
        ble.write(CLASSIC, SERVICE.toString(), CHAR.toString(), "zz");
        ble.write(CLASSIC, SERVICE.toString(), CHAR.toString(), "0aff");
        idle();
        byte[] sent = new byte[2];
        assertEquals(2, shadowOf(socket).getOutputStreamSink().read(sent));
        assertArrayEquals(new byte[]{0x0a, (byte) 0xff}, sent);
        shadowOf(socket).getInputStreamFeeder().close();
        assertEquals("state " + CLASSIC + " 0", next());

        bondClassic(false);
        ble.connect(CLASSIC);
        assertEquals("state " + CLASSIC + " 3", next());
    }

    /**
     * Passed as the callback type to onScanResult. 1 is the value of
     * ScanSettings.CALLBACK_TYPE_ALL_MATCHES.
     */
    private static final int ScanSettings_ALL = 1;

    private LaserMeterBle newBle() {
        LaserMeterBle ble = new LaserMeterBle(app, new LaserMeterBle.Callback() {
            @Override public void onAdapterState(int state) { events.add("adapter " + state); }
            @Override public void onDeviceFound(String id, String name, int rssi, String uuids, boolean connected) {
                // The base-UUID suffix is removed first and then every 0000, so
                // 0000ffe0-0000-1000-8000-00805f9b34fb prints as ffe0.
                events.add("found " + id + " " + name + " " + rssi + " [" + uuids.replace("-0000-1000-8000-00805f9b34fb", "").replace("0000", "") + "] " + connected);
            }
            @Override public void onConnectionState(String id, int state) { events.add("state " + id + " " + state); }
            @Override public void onSubscription(String id, String uuid, boolean active) { events.add("subscribed " + id + " " + uuid + " " + active); }
            @Override public void onNotification(String id, String uuid, String hex) { events.add("value " + id + " " + uuid + " " + hex); }
            @Override public void onReadFailure(String id, String uuid) { events.add("read failed " + id + " " + uuid); }
        });
        // Fetched after construction, so idle(), stack() and the timed waits act on the newest
        // looper named LaserMeterBle.
        bleLooper = newestLooper("LaserMeterBle");
        return ble;
    }

    private void bondClassic(boolean bonded) {
        BluetoothDevice classic = device(CLASSIC);
        shadowOf(classic).setName("Meter SPP");
        shadowOf(classic).setType(BluetoothDevice.DEVICE_TYPE_CLASSIC);
        // Bond state and the adapter's bonded set are changed together so both views agree.
        shadowOf(classic).setBondState(bonded ? BluetoothDevice.BOND_BONDED : BluetoothDevice.BOND_NONE);
        shadowOf(adapter).setBondedDevices(bonded ? Set.of(classic) : Set.of());
    }

    // Makes gatt number n of the LE device come up with one service offering CHAR.
    private BluetoothGattCharacteristic connectLe(int n) {
        BluetoothGattService service = meterService(SERVICE, CHAR);
        BluetoothGattCharacteristic chr = service.getCharacteristic(CHAR);
        // Called first so the handler wrapper is in place before notifyConnection, letting the
        // connection callback also pass through the BLE looper.
        stack(n);
        shadowOf(gatt(n)).addDiscoverableService(service);
        shadowOf(gatt(n)).allowCharacteristicNotification(chr);
        shadowOf(gatt(n)).notifyConnection(LE);
        idle();
        return chr;
    }

    private BluetoothGatt gatt(int n) {
        return shadowOf(device(LE)).getBluetoothGatts().get(n);
    }

    // The stack's side of gatt n: its callbacks reach LaserMeterBle through the handler.
    private HandlerGattCallback stack(int n) {
        // Wraps only once: a later call for the same gatt finds the wrapper already installed and
        // returns it.
        if (!(shadowOf(gatt(n)).getGattCallback() instanceof HandlerGattCallback)) {
            shadowOf(gatt(n)).setGattCallback(
                    new HandlerGattCallback(shadowOf(gatt(n)).getGattCallback(), new Handler(looper())));
        }
        return (HandlerGattCallback) shadowOf(gatt(n)).getGattCallback();
    }

    private BluetoothDevice device(String address) {
        return adapter.getRemoteDevice(address);
    }

    private BluetoothLeScanner scanner() {
        return adapter.getBluetoothLeScanner();
    }

    private Looper looper() {
        return bleLooper;
    }

    private void idle() {
        shadowOf(looper()).idle();
    }

    private String next() throws InterruptedException {
        String event = events.poll(5, TimeUnit.SECONDS);
        // Returning "no event" instead of null makes a missing event show up as a readable failed
        // comparison.
        return event != null ? event : "no event";
    }

    /**
     * Empties the queue, so each assertion sees only events since the previous drain or next().
     */
    private List<String> drain() {
        List<String> drained = new ArrayList<>();
        events.drainTo(drained);
        return drained;
    }
}
