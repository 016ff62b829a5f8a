/*
 * Connects an app to measuring devices over Bluetooth. Each public call is posted to one
 * background handler thread, and scanning, connecting, GATT reads, writes and subscriptions all
 * run there, as does every system callback. Scanning is limited by a sliding history of start
 * times, and results are deduplicated by address and name before they are reported. A connect
 * closes any existing link, then sends classic devices to LaserMeterSpp and LE devices to a single
 * BluetoothGatt. GATT operations run one at a time from a queue that each operation, or its
 * matching callback, advances, and results go out through Callback as lowercase hex and UUID
 * strings.
 */
package com.brimero.lasermeter;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothStatusCodes;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.ParcelUuid;
import android.os.SystemClock;
import android.util.Log;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * BLE transport. Scans for devices within a rolling budget of scan starts; bonded
 * classic devices are connected over SPP, LE devices over GATT with one serial
 * operation queue and a single delayed retry of a GATT_ERROR (133) before the link
 * came up. All work and every callback run on one background handler thread, and
 * values are exchanged as lowercase hex with lowercase UUID strings.
 */
public final class LaserMeterBle {

    /**
     * Receives adapter, scan, link and data events. This class calls it on the handler thread
     * through deliver, so an exception thrown by an implementation is logged and does not break
     * the calling code.
     */
    public interface Callback {
        void onAdapterState(int state);
        void onDeviceFound(String deviceId, String name, int rssi, String serviceUuidsCsv, boolean connected);
        void onConnectionState(String deviceId, int state);
        void onSubscription(String deviceId, String characteristicUuid, boolean active);
        void onNotification(String deviceId, String characteristicUuid, String hex);
        void onReadFailure(String deviceId, String characteristicUuid);
    }

    /**
     * Codes passed to onAdapterState. adapterState returns the first that applies, checked in the
     * order unsupported, powered off, location off, powered on.
     */
    private static final int ADAPTER_UNSUPPORTED = 1;
    private static final int ADAPTER_UNAUTHORIZED = 2;
    private static final int ADAPTER_POWERED_OFF = 3;
    private static final int ADAPTER_POWERED_ON = 4;
    private static final int ADAPTER_LOCATION_OFF = 5;

    /**
     * Link states passed to onConnectionState for both GATT and classic links.
     */
    static final int LINK_DISCONNECTED = 0;
    static final int LINK_CONNECTED = 2;
    static final int LINK_FAILED = 3;

    private static final String TAG = "LaserMeterBle";
    // At most MAX_SCAN_STARTS scan starts within any SCAN_WINDOW_MS.
    private static final int MAX_SCAN_STARTS = 5;
    /**
     * Example: with starts at 0, 5, 10, 15 and 20 s, a request at 25 s finds five starts inside
     * the window, so it is deferred by 30000 - 25000 = 5000 ms, until the start at 0 s ages out.
     */
    private static final long SCAN_WINDOW_MS = 30000L;
    /**
     * Delay before the single reconnect attempt that onLinkLost schedules.
     */
    private static final long RETRY_DELAY_MS = 600L;
    private static final int GATT_ERROR = 133;
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final Context context;
    private final BluetoothAdapter adapter;
    private final Handler handler;
    private final LaserMeterSpp spp;
    private final Callback callback;

    // All state below is confined to `handler`'s thread.
    private final ArrayDeque<Long> scanStarts = new ArrayDeque<>();
    /**
     * Last name reported for each device address in the current scan session. beginScan clears it,
     * so a fresh startScan reports every device again.
     */
    private final Map<String, String> reported = new HashMap<>();
    /**
     * Pending GATT operations. gattBusy is true while one has run but has not yet called
     * completeOp.
     */
    private final ArrayDeque<Runnable> gattOps = new ArrayDeque<>();
    private BluetoothGatt gatt;
    private String gattAddress;
    private boolean gattBusy;
    /**
     * Set only once service discovery succeeds. It separates a working link that dropped (reported
     * as disconnected) from a connect that never came up (failed or retried).
     */
    private boolean linkReady;
    /**
     * Limits the GATT_ERROR retry to one per connect request, because only startConnect resets it.
     */
    private boolean retried;
    private boolean scanning;
    /**
     * scanWanted records what the caller asked for, while scanning records whether the scanner is
     * actually running. Restarts after adapter or location changes, and after budget delays,
     * happen only while scanWanted is true.
     */
    private boolean scanWanted;
    private Runnable retryTask;
    /**
     * Kept as one instance so endScan can cancel exactly the start that the scan budget
     * deferred.
     */
    private final Runnable startScanTask = () -> startScanNow();

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanFailed(int errorCode) {
            Log.w(TAG, "scan failed: " + errorCode);
            // Only the running flag is cleared and scanWanted stays set, so the next startScan or
            // adapter or location change tries again.
            handler.post(() -> scanning = false);
        }

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // Results are moved onto the handler thread so that reported and scanning are only
            // touched there.
            handler.post(() -> reportScanResult(result));
        }
    };

    private final BroadcastReceiver adapterReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            // Runs on the handler thread because the receiver is registered with that handler, so
            // it can touch the confined state directly.
            int state = intent.getIntExtra(
                    BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
            if (state == BluetoothAdapter.STATE_ON) {
                reportStateAndResumeScan();
            } else if (state == BluetoothAdapter.STATE_OFF) {
                // The flag is cleared without calling stopScan, so startScanNow can start a new
                // scan once the adapter reports on again. A live GATT link is torn down through
                // onLinkLost with status 0, which never retries.
                scanning = false;
                if (gatt != null) onLinkLost(0);
                deliver(() -> callback.onAdapterState(ADAPTER_POWERED_OFF));
            }
        }
    };

    // Below API 31 scanning depends on location services; report the state and
    // resume scanning when that setting changes.
    private final BroadcastReceiver locationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent i) {
            reportStateAndResumeScan();
        }
    };

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            // Callbacks from a BluetoothGatt that has since been closed or replaced are ignored,
            // so a stale link cannot tear down or report over the current one.
            if (g != gatt) return;
            if (status == BluetoothGatt.GATT_SUCCESS
                    && newState == BluetoothProfile.STATE_CONNECTED) {
                // A connected link is not yet usable; it counts as ready only after discovery. If
                // discovery cannot even start, the link is treated as lost with a success status,
                // which rules out the retry.
                if (!discoverServices(g)) onLinkLost(status);
                return;
            }
            // Any disconnect, or a failure status with any state, ends the link. onLinkLost
            // decides between retry, failure and disconnect.
            if (newState == BluetoothProfile.STATE_DISCONNECTED
                    || status != BluetoothGatt.GATT_SUCCESS) {
                onLinkLost(status);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            if (g != gatt) return;
            if (status != BluetoothGatt.GATT_SUCCESS) {
                onLinkLost(status);
                return;
            }
            linkReady = true;
            String deviceId = gattAddress;
            deliver(() -> callback.onConnectionState(deviceId, LINK_CONNECTED));
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic chr) {
            // On API 33 and above the overload that carries the value handles the change, so this
            // check keeps one notification per change on every API level.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                emitNotification(g, chr, chr.getValue());
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic chr, byte[] value) {
            // emitNotification drops values from a stale gatt and null values.
            emitNotification(g, chr, value);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic chr, int status) {
            // Before API 33 the value is taken from the characteristic itself.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                completeRead(g, chr, chr.getValue(), status);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic chr, byte[] value, int status) {
            // completeRead performs the stale-gatt check for both read overloads.
            completeRead(g, chr, value, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic chr, int status) {
            if (g != gatt) return;
            // The write status is not checked; the queue simply moves on.
            completeOp();
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            if (g != gatt) return;
            // Only CCCD writes produce a subscription result, and the success of that write is
            // what counts as active. Every descriptor write still advances the queue.
            if (CCCD.equals(descriptor.getUuid())) {
                String deviceId = gattAddress;
                String charUuid = descriptor.getCharacteristic().getUuid()
                        .toString().toLowerCase(Locale.ROOT);
                boolean active = status == BluetoothGatt.GATT_SUCCESS;
                deliver(() -> callback.onSubscription(deviceId, charUuid, active));
            }
            completeOp();
        }
    };

    public LaserMeterBle(Context context, Callback callback) {
        // Keeps only the application context, so a passed activity is not retained by this
        // long-lived object.
        this.context = context.getApplicationContext();
        this.callback = callback;
        // All confined state, posted work, both receivers and the GATT callbacks share this one
        // looper.
        HandlerThread thread = new HandlerThread("LaserMeterBle");
        thread.start();
        this.handler = new Handler(thread.getLooper());
        BluetoothManager manager =
                (BluetoothManager) this.context.getSystemService(Context.BLUETOOTH_SERVICE);
        boolean hasLe = this.context.getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
        // adapter stays null without LE support. adapterState then reports unsupported, and no
        // receivers are registered.
        this.adapter = (manager != null && hasLe) ? manager.getAdapter() : null;
        // LaserMeterSpp shares the handler and callback, so classic links run on the same thread
        // and report through the same interface.
        this.spp = new LaserMeterSpp(adapter, handler, callback);
        if (adapter != null) {
            this.context.registerReceiver(
                    adapterReceiver,
                    new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED),
                    null,
                    handler);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                this.context.registerReceiver(
                        locationReceiver,
                        new IntentFilter(LocationManager.MODE_CHANGED_ACTION),
                        null,
                        handler);
            }
        }
    }

    public int adapterState() {
        if (adapter == null) return ADAPTER_UNSUPPORTED;
        if (!adapter.isEnabled()) return ADAPTER_POWERED_OFF;
        // Below API 31 scanning also needs location services to be on.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            LocationManager lm =
                    (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            // A missing LocationManager is treated as location on.
            if (lm != null && !lm.isLocationEnabled()) return ADAPTER_LOCATION_OFF;
        }
        return ADAPTER_POWERED_ON;
    }

    // ---- Public, safe to call from any thread (hop to `handler`) ----------

    public void startScan() {
        // Each public entry posts to the handler and returns at once; results arrive later through
        // Callback.
        handler.post(() -> beginScan());
    }

    public void stopScan() {
        handler.post(() -> endScan());
    }

    public void connect(String deviceId) {
        handler.post(() -> startConnect(deviceId));
    }

    public void disconnect(String deviceId) {
        handler.post(() -> startDisconnect(deviceId));
    }

    public void subscribe(String deviceId, String serviceUuid, String charUuid) {
        handler.post(() -> startSubscribe(deviceId, serviceUuid, charUuid));
    }

    public void read(String deviceId, String serviceUuid, String charUuid) {
        handler.post(() -> queueRead(deviceId, serviceUuid, charUuid));
    }

    public void write(String deviceId, String serviceUuid, String charUuid, String hex) {
        handler.post(() -> startWrite(deviceId, hex, serviceUuid, charUuid));
    }

    /**
     * Runs on the calling thread and returns an empty array when everything is granted. API 31 and
     * above need the scan and connect permissions; older levels need fine location.
     */
    public String[] missingPermissions() {
        String[] needed;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            needed = new String[] {
                    Manifest.permission.BLUETOOTH_SCAN,
                    Manifest.permission.BLUETOOTH_CONNECT,
            };
        } else {
            needed = new String[] { Manifest.permission.ACCESS_FINE_LOCATION };
        }
        ArrayList<String> missing = new ArrayList<>();
        for (String permission : needed) {
            if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        return missing.toArray(new String[0]);
    }

    private void beginScan() {
        scanWanted = true;
        // Clearing the dedupe map here, and not in startScanNow, means restarts after budget or
        // adapter changes do not repeat devices already reported in this session.
        reported.clear();
        startScanNow();
    }

    private void reportStateAndResumeScan() {
        int state = adapterState();
        deliver(() -> callback.onAdapterState(state));
        // startScanNow still checks scanWanted, so this only resumes a scan the caller asked for;
        // other states are just reported.
        if (state == ADAPTER_POWERED_ON) startScanNow();
    }

    private void endScan() {
        scanWanted = false;
        handler.removeCallbacks(startScanTask);
        // stopScanNow does nothing if the scanner was not running, for example while a start waits
        // on the budget.
        stopScanNow();
    }

    private void startScanNow() {
        if (!scanWanted || scanning) return;
        // A state other than powered on is reported and no retry is scheduled; the adapter and
        // location receivers restart the scan when conditions change.
        int state = adapterState();
        if (state != ADAPTER_POWERED_ON) {
            deliver(() -> callback.onAdapterState(state));
            return;
        }
        // Already-paired classic devices are reported directly, not from scan results.
        spp.reportPaired(reported);
        long now = SystemClock.elapsedRealtime();
        // Drops start times at least SCAN_WINDOW_MS old, so the deque holds only the starts within
        // the window.
        while (!scanStarts.isEmpty() && now - scanStarts.peekFirst() >= SCAN_WINDOW_MS) {
            scanStarts.pollFirst();
        }
        if (scanStarts.size() >= MAX_SCAN_STARTS) {
            long waitMs = SCAN_WINDOW_MS - (now - scanStarts.peekFirst());
            // startScanTask re-enters this method after the wait, which runs reportPaired again
            // before scanning.
            handler.postDelayed(startScanTask, waitMs);
            return;
        }
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        if (scanner == null) {
            deliver(() -> callback.onAdapterState(ADAPTER_POWERED_OFF));
            return;
        }
        try {
            ScanSettings settings = new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .build();
            // A null filter list scans for all devices; the only narrowing is the dedupe in
            // reportScanResult.
            scanner.startScan(null, settings, scanCallback);
            scanning = true;
            // The start is counted only after startScan returns, so a throwing start uses no
            // budget.
            scanStarts.addLast(now);
        } catch (SecurityException permissionLost) {
            // A revoked permission leaves scanning false and is reported as unauthorized.
            deliver(() -> callback.onAdapterState(ADAPTER_UNAUTHORIZED));
        } catch (RuntimeException failure) {
            Log.w(TAG, "startScan failed", failure);
        }
    }

    private void stopScanNow() {
        if (!scanning) return;
        // Cleared before stopScan so results already posted are dropped by reportScanResult, even
        // if stopScan throws.
        scanning = false;
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        if (scanner != null) {
            try {
                scanner.stopScan(scanCallback);
            } catch (RuntimeException failure) {
                Log.w(TAG, "stopScan failed", failure);
            }
        }
    }

    // Reports a device once per address, and again only when its name changes.
    private void reportScanResult(ScanResult result) {
        // Drops results posted before a stop or an adapter-off.
        if (!scanning) return;
        BluetoothDevice device = result.getDevice();
        ScanRecord record = result.getScanRecord();
        String address = device.getAddress();
        String name = deviceName(device, record);
        // On first sighting reported has no entry, get returns null and the device is reported. A
        // later result with the same name is skipped; a changed name is reported again.
        if (name.equals(reported.get(address))) return;
        reported.put(address, name);
        StringBuilder builder = new StringBuilder();
        List<ParcelUuid> serviceUuids = record != null ? record.getServiceUuids() : null;
        if (serviceUuids != null) {
            for (ParcelUuid uuid : serviceUuids) {
                if (builder.length() > 0) builder.append(',');
                builder.append(uuid.getUuid().toString().toLowerCase(Locale.ROOT));
            }
        }
        String serviceUuidsCsv = builder.toString();
        int rssi = result.getRssi();
        // Service UUIDs are joined as lowercase strings separated by commas, and the string is
        // empty when none are advertised. connected is always false for scan results.
        deliver(() -> callback.onDeviceFound(address, name, rssi, serviceUuidsCsv, false));
    }

    static String deviceName(BluetoothDevice device, ScanRecord record) {
        // The advertised name comes first, then the system's name for the device. An empty string
        // stands for unknown, which lets the dedupe compare names without null checks.
        String name = record != null ? record.getDeviceName() : null;
        if (name == null) {
            try {
                name = device.getName();
            } catch (SecurityException ignored) {
                // Name is cosmetic only.
            }
        }
        return name != null ? name : "";
    }

    // ---- Connection --------------------------------------------------------

    private void startConnect(String deviceId) {
        // Any existing GATT or classic link is closed first, so at most one link exists at a time,
        // and a pending GATT retry is cancelled.
        closeGatt();
        spp.close();
        retried = false;
        // Only devices that are not classic reach connectNow and GATT.
        if (LaserMeterSpp.isClassic(adapter, deviceId)) {
            if (LaserMeterSpp.isBonded(adapter, deviceId)) {
                spp.connect(deviceId);
            } else {
                // A classic device that is not bonded cannot be connected.
                deliver(() -> callback.onConnectionState(deviceId, LINK_FAILED));
            }
            return;
        }
        connectNow(deviceId);
    }

    private void startDisconnect(String deviceId) {
        // A device with no matching link or pending retry returns silently, without a callback.
        // Otherwise disconnected is reported here, because callbacks from the closed gatt are
        // ignored, and closeGatt cancels a pending retry.
        if (spp.owns(deviceId)) {
            spp.close();
        } else if ((gatt != null || retryTask != null) && deviceId.equals(gattAddress)) {
            closeGatt();
        } else {
            return;
        }
        deliver(() -> callback.onConnectionState(deviceId, LINK_DISCONNECTED));
    }

    private void connectNow(String deviceId) {
        // Clears the handle of the retry that may be running now, so a later closeGatt does not
        // try to cancel it.
        retryTask = null;
        try {
            BluetoothDevice device = adapter.getRemoteDevice(deviceId);
            // autoConnect false makes a direct attempt, and passing handler makes every
            // gattCallback method run on the handler thread.
            gatt = device.connectGatt(context, false, gattCallback,
                    BluetoothDevice.TRANSPORT_LE, BluetoothDevice.PHY_LE_1M_MASK, handler);
        } catch (RuntimeException failure) {
            Log.w(TAG, "connectGatt failed", failure);
            gatt = null;
        }
        if (gatt == null) {
            deliver(() -> callback.onConnectionState(deviceId, LINK_FAILED));
            return;
        }
        // Set only once a gatt exists; callbacks report under this address.
        gattAddress = deviceId;
    }

    private void closeGatt() {
        if (retryTask != null) {
            handler.removeCallbacks(retryTask);
            retryTask = null;
        }
        // Pending operations are dropped with no callback, and the busy flag is reset so the next
        // link starts with an empty, idle queue.
        gattOps.clear();
        gattBusy = false;
        linkReady = false;
        if (gatt == null) return;
        try {
            // gatt is nulled afterwards, so any late callback from this object fails the g != gatt
            // check.
            gatt.disconnect();
            gatt.close();
        } catch (RuntimeException failure) {
            Log.w(TAG, "close failed", failure);
        }
        gatt = null;
    }

    private void onLinkLost(int status) {
        String address = gattAddress;
        // Captured before closeGatt, which clears linkReady.
        boolean wasReady = linkReady;
        closeGatt();
        // Example: a connect that fails with 133 before discovery is retried after 600 ms. If the
        // retry also fails with 133, retried is already set and LINK_FAILED is reported. A 133 on
        // a link that had been ready reports LINK_DISCONNECTED.
        if (!wasReady && status == GATT_ERROR && !retried) {
            // A GATT_ERROR before the link came up is retried once after a short delay.
            retried = true;
            retryTask = () -> connectNow(address);
            handler.postDelayed(retryTask, RETRY_DELAY_MS);
            return;
        }
        int state = wasReady ? LINK_DISCONNECTED : LINK_FAILED;
        deliver(() -> callback.onConnectionState(address, state));
    }

    private static boolean discoverServices(BluetoothGatt g) {
        try {
            // Returns false when discovery cannot start, and also when the permission was revoked.
            return g.discoverServices();
        } catch (SecurityException lost) {
            return false;
        }
    }

    private BluetoothGattCharacteristic findCharacteristic(String deviceId, String serviceUuid, String charUuid) {
        // Returns null when there is no ready link, the id names another device, the service or
        // characteristic is absent, or a UUID string cannot be parsed.
        if (gatt == null || !linkReady || !deviceId.equals(gattAddress)) return null;
        try {
            BluetoothGattService service = gatt.getService(UUID.fromString(serviceUuid));
            return service == null ? null : service.getCharacteristic(UUID.fromString(charUuid));
        } catch (IllegalArgumentException malformed) {
            return null;
        }
    }

    private void startSubscribe(String deviceId, String serviceUuid, String charUuid) {
        // Classic links bypass the GATT queue.
        if (spp.owns(deviceId)) {
            spp.subscribe(deviceId, serviceUuid, charUuid);
            return;
        }
        enqueue(() -> subscribeNow(deviceId, serviceUuid, charUuid));
    }

    private void queueRead(String deviceId, String serviceUuid, String charUuid) {
        if (spp.owns(deviceId)) {
            spp.read(deviceId, charUuid);
            return;
        }
        enqueue(() -> startRead(deviceId, serviceUuid, charUuid));
    }

    private void subscribeNow(String deviceId, String serviceUuid, String charUuid) {
        // When enableUpdates returns true, a descriptor write is in flight, and onDescriptorWrite
        // reports it and advances the queue. On false, the failure is reported here and the queue
        // moves on at once.
        if (!enableUpdates(findCharacteristic(deviceId, serviceUuid, charUuid))) {
            deliver(() -> callback.onSubscription(deviceId, charUuid, false));
            completeOp();
        }
    }

    private void startRead(String deviceId, String serviceUuid, String charUuid) {
        // When readValue returns true, the read is in flight, and onCharacteristicRead reports it
        // and advances the queue through completeRead.
        if (!readValue(findCharacteristic(deviceId, serviceUuid, charUuid))) {
            deliver(() -> callback.onReadFailure(deviceId, charUuid));
            completeOp();
        }
    }

    private void startWrite(String deviceId, String hex, String serviceUuid, String charUuid) {
        if (spp.owns(deviceId)) {
            // Classic links get the decoded bytes directly, outside the GATT queue.
            spp.write(deviceId, fromHex(hex));
            return;
        }
        enqueue(() -> writeNow(deviceId, serviceUuid, charUuid, hex));
    }

    private void writeNow(String deviceId, String serviceUuid, String charUuid, String hex) {
        // A malformed hex string makes fromHex return null, which writeValue rejects. The write is
        // then only logged, with no callback, and the queue moves on.
        if (!writeValue(findCharacteristic(deviceId, serviceUuid, charUuid), fromHex(hex))) {
            Log.w(TAG, "write failed: " + charUuid);
            completeOp();
        }
    }

    private void completeRead(BluetoothGatt g, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
        if (g != gatt) return;
        // A missing or empty value counts as a failed read. A successful read is delivered through
        // onNotification rather than a separate read result.
        if (status == BluetoothGatt.GATT_SUCCESS && value != null && value.length > 0) {
            emitNotification(g, characteristic, value);
        } else {
            String deviceId = gattAddress;
            String charUuid = characteristic.getUuid().toString().toLowerCase(Locale.ROOT);
            deliver(() -> callback.onReadFailure(deviceId, charUuid));
        }
        // Advances the queue whether the read succeeded or failed.
        completeOp();
    }

    private void emitNotification(BluetoothGatt g, BluetoothGattCharacteristic characteristic, byte[] value) {
        if (g != gatt || value == null) return;
        String deviceId = gattAddress;
        String charUuid = characteristic.getUuid().toString().toLowerCase(Locale.ROOT);
        String hex = toHex(value);
        deliver(() -> callback.onNotification(deviceId, charUuid, hex));
    }

    /**
     * One GATT operation at a time; each operation ends with {@link #completeOp()},
     * either directly on failure or from the matching GATT callback.
     */
    private void enqueue(Runnable op) {
        gattOps.addLast(op);
        // Runs at once only when nothing is in flight; otherwise completeOp picks the operation up
        // later.
        if (!gattBusy) runNextOp();
    }

    private void runNextOp() {
        Runnable op = gattOps.pollFirst();
        // Becomes false once the queue is empty, so the next enqueue runs immediately.
        gattBusy = op != null;
        if (op != null) op.run();
    }

    private void completeOp() {
        gattBusy = false;
        runNextOp();
    }

    private boolean enableUpdates(BluetoothGattCharacteristic characteristic) {
        if (characteristic == null) return false;
        int properties = characteristic.getProperties();
        byte[] value;
        // Notify is preferred when a characteristic supports both; one supporting neither cannot
        // be subscribed.
        if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
            value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE;
        } else if ((properties & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0) {
            value = BluetoothGattDescriptor.ENABLE_INDICATION_VALUE;
        } else {
            return false;
        }
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CCCD);
        if (descriptor == null) return false;
        try {
            // Both the local enable and the CCCD write are needed. API 33 and above pass the value
            // to writeDescriptor and compare a status code; older levels store it on the
            // descriptor first.
            if (!gatt.setCharacteristicNotification(characteristic, true)) return false;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                return gatt.writeDescriptor(descriptor, value)
                        == BluetoothStatusCodes.SUCCESS;
            }
            descriptor.setValue(value);
            return gatt.writeDescriptor(descriptor);
        } catch (SecurityException lost) {
            return false;
        }
    }

    private boolean readValue(BluetoothGattCharacteristic characteristic) {
        if (characteristic == null) return false;
        try {
            return gatt.readCharacteristic(characteristic);
        } catch (SecurityException lost) {
            return false;
        }
    }

    private boolean writeValue(BluetoothGattCharacteristic characteristic, byte[] value) {
        if (characteristic == null || value == null) return false;
        int properties = characteristic.getProperties();
        // Characteristics with the write property get acknowledged writes; all others are written
        // without response.
        int writeType = (properties & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0
                ? BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
                : BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                return gatt.writeCharacteristic(characteristic, value, writeType)
                        == BluetoothStatusCodes.SUCCESS;
            }
            characteristic.setWriteType(writeType);
            characteristic.setValue(value);
            return gatt.writeCharacteristic(characteristic);
        } catch (SecurityException lost) {
            return false;
        }
    }

    /** Runs a callback on the calling thread, logging anything it throws instead of propagating it. */
    public static void deliver(Runnable task) {
        try {
            task.run();
        } catch (Throwable thrown) {
            Log.w(TAG, "callback failed", thrown);
        }
    }

    // ---- Value <-> hex ------------------------------------------------------

    public static String toHex(byte[] value) {
        // Each byte is masked with 0xff so negative bytes format as two digits; for example {0x0a,
        // (byte) 0xff} becomes "0aff", and an empty array gives an empty string.
        StringBuilder builder = new StringBuilder(value.length * 2);
        for (byte b : value) {
            builder.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        }
        return builder.toString();
    }

    private static byte[] fromHex(String hex) {
        // Example: "0AfF" decodes to {0x0a, (byte) 0xff}, since Character.digit accepts either
        // case, while "abc" (odd length) and "zz" (non-hex) return null.
        if (hex == null || hex.length() % 2 != 0) return null;
        byte[] out = new byte[hex.length() / 2];
        for (int i = 0; i < out.length; i++) {
            int high = Character.digit(hex.charAt(i * 2), 16);
            int low = Character.digit(hex.charAt(i * 2 + 1), 16);
            if (high < 0 || low < 0) return null;
            out[i] = (byte) ((high << 4) | low);
        }
        return out;
    }
}
