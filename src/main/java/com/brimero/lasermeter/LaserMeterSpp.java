/*
 * Serial port profile links to bonded classic devices, for LaserMeterBle. One link at a time: its
 * socket connects and is read on a thread of its own, since both block, and everything it learns
 * is posted back to the shared handler thread, where all state lives and every callback is
 * delivered. Bytes read from the link go out as notifications of the subscribed characteristic.
 */
package com.brimero.lasermeter;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

final class LaserMeterSpp {

    private static final String TAG = "LaserMeterSpp";
    private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");

    private final BluetoothAdapter adapter;
    private final Handler handler;
    private final LaserMeterBle.Callback callback;

    // Confined to `handler`'s thread.
    private Link link;

    LaserMeterSpp(BluetoothAdapter adapter, Handler handler, LaserMeterBle.Callback callback) {
        this.adapter = adapter;
        this.handler = handler;
        this.callback = callback;
    }

    static boolean isClassic(BluetoothAdapter adapter, String deviceId) {
        try {
            return adapter != null
                    && adapter.getRemoteDevice(deviceId).getType() == BluetoothDevice.DEVICE_TYPE_CLASSIC;
        } catch (RuntimeException unknown) {
            return false;
        }
    }

    static boolean isBonded(BluetoothAdapter adapter, String deviceId) {
        try {
            return adapter.getRemoteDevice(deviceId).getBondState() == BluetoothDevice.BOND_BONDED;
        } catch (RuntimeException unknown) {
            return false;
        }
    }

    /**
     * Reports each bonded classic device once per scan session, and again when its name changes,
     * recording it in the same map that LE results use.
     */
    void reportPaired(Map<String, String> reported) {
        try {
            for (BluetoothDevice device : adapter.getBondedDevices()) {
                if (device.getType() != BluetoothDevice.DEVICE_TYPE_CLASSIC) continue;
                String address = device.getAddress();
                String name = LaserMeterBle.deviceName(device, null);
                if (name.equals(reported.get(address))) continue;
                reported.put(address, name);
                boolean connected = owns(address);
                LaserMeterBle.deliver(() -> callback.onDeviceFound(address, name, 0, "", connected));
            }
        } catch (SecurityException permissionLost) {
            Log.w(TAG, "bonded devices unavailable", permissionLost);
        }
    }

    void connect(String deviceId) {
        link = new Link(deviceId);
        Thread thread = new Thread(link, "LaserMeterSpp");
        thread.setDaemon(true);
        thread.start();
    }

    boolean owns(String deviceId) {
        return link != null && link.deviceId.equals(deviceId);
    }

    // Ends the link with no callback; events it had already posted are dropped.
    void close() {
        if (link == null) return;
        link.close();
        link = null;
    }

    void subscribe(String deviceId, String serviceUuid, String charUuid) {
        String uuid = charUuid.toLowerCase(Locale.ROOT);
        link.charUuid = uuid;
        LaserMeterBle.deliver(() -> callback.onSubscription(deviceId, uuid, true));
    }

    // Delivers the latest bytes received on the link, or a failure when none have arrived.
    void read(String deviceId, String charUuid) {
        String uuid = charUuid.toLowerCase(Locale.ROOT);
        byte[] latest = link.latest;
        if (latest == null) {
            LaserMeterBle.deliver(() -> callback.onReadFailure(deviceId, uuid));
            return;
        }
        String hex = LaserMeterBle.toHex(latest);
        LaserMeterBle.deliver(() -> callback.onNotification(deviceId, uuid, hex));
    }

    // A null value (malformed hex) writes nothing.
    void write(String deviceId, byte[] value) {
        if (value == null) {
            Log.w(TAG, "write failed: no value for " + deviceId);
            return;
        }
        try {
            link.socket.getOutputStream().write(value);
        } catch (IOException | RuntimeException failure) {
            Log.w(TAG, "write failed", failure);
        }
    }

    // Runs on `handler`'s thread; ignores events of a link that has since been closed or replaced.
    private void post(Link from, Runnable event) {
        handler.post(() -> {
            if (link == from) event.run();
        });
    }

    private final class Link implements Runnable {
        final String deviceId;
        volatile BluetoothSocket socket;
        volatile boolean closed;
        // Handler-thread state.
        String charUuid;
        byte[] latest;

        Link(String deviceId) {
            this.deviceId = deviceId;
        }

        @Override
        public void run() {
            try {
                socket = adapter.getRemoteDevice(deviceId).createRfcommSocketToServiceRecord(SERIAL_PORT);
                if (closed) {
                    close();
                    return;
                }
                socket.connect();
            } catch (IOException | RuntimeException failure) {
                Log.w(TAG, "connect failed", failure);
                post(this, () -> {
                    link = null;
                    LaserMeterBle.deliver(() -> callback.onConnectionState(deviceId, LaserMeterBle.LINK_FAILED));
                });
                return;
            }
            post(this, () -> LaserMeterBle.deliver(
                    () -> callback.onConnectionState(deviceId, LaserMeterBle.LINK_CONNECTED)));
            try {
                InputStream input = socket.getInputStream();
                byte[] buffer = new byte[1024];
                for (int n; (n = input.read(buffer)) != -1; ) {
                    byte[] bytes = Arrays.copyOf(buffer, n);
                    post(this, () -> received(bytes));
                }
            } catch (IOException ended) {
                // The link dropped or was closed; both end the read loop.
            }
            post(this, () -> {
                link = null;
                close();
                LaserMeterBle.deliver(() -> callback.onConnectionState(deviceId, LaserMeterBle.LINK_DISCONNECTED));
            });
        }

        private void received(byte[] bytes) {
            latest = bytes;
            if (charUuid == null) return;
            String uuid = charUuid;
            String hex = LaserMeterBle.toHex(bytes);
            LaserMeterBle.deliver(() -> callback.onNotification(deviceId, uuid, hex));
        }

        void close() {
            closed = true;
            BluetoothSocket current = socket;
            if (current == null) return;
            try {
                current.close();
            } catch (IOException ignored) {
                // Already closed.
            }
        }
    }
}
