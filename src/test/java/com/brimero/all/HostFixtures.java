/*
 * Helpers that build what the host would supply. serve answers one path with fixed bytes on a JDK
 * HttpServer, png encodes a single-colour bitmap, meterService and scanResult fake a meter's GATT
 * service and its advertisement, and newestLooper finds the looper behind a named thread. The
 * methods share no state and can be called in any order.
 */
package com.brimero.all;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.graphics.Bitmap;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.robolectric.shadows.ShadowLooper;

/** What the tests and the example need of the host: served images, Bluetooth peers, threads. */
public final class HostFixtures {
    private HostFixtures() {}

    /**
     * The handler answers every request on this path with the same bytes and a matching
     * Content-Length, whatever the method or headers.
     */
    public static void serve(HttpServer server, String path, byte[] body) {
        server.createContext(path, exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
    }

    /**
     * Every pixel gets the one ARGB colour. PNG is lossless, so the quality value of 100 has no
     * effect.
     */
    public static byte[] png(int width, int height, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** A meter's service: one characteristic that notifies, reads 0x01 0x2c and takes writes. */
    public static BluetoothGattService meterService(UUID serviceUuid, UUID charUuid) {
        BluetoothGattService service = new BluetoothGattService(serviceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(charUuid,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_READ
                        | BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        // 0x2902 is the standard Client Characteristic Configuration descriptor, which a client
        // writes to turn notifications on.
        characteristic.addDescriptor(new BluetoothGattDescriptor(
                UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), BluetoothGattDescriptor.PERMISSION_WRITE));
        characteristic.setValue(new byte[]{0x01, 0x2c});
        service.addCharacteristic(characteristic);
        return service;
    }

    /** An advertisement with the device's name and, unless null, one 16-bit service UUID. */
    public static ScanResult scanResult(BluetoothDevice device, String name, UUID service, int rssi) {
        // Each advertising structure is a length byte, a type byte and data, and the length counts
        // the type byte. For "Meter LE" that gives 9, then 0x09 (complete local name), then the
        // eight name bytes.
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        record.write(nameBytes.length + 1);
        record.write(0x09);
        record.write(nameBytes, 0, nameBytes.length);
        if (service != null) {
            // The top 32 bits hold the 16-bit short form. For 0000ffe0 the record gets 3, 0x03
            // (complete 16-bit UUID list), then 0xe0 and 0xff, low byte first.
            long bits = service.getMostSignificantBits() >>> 32;
            record.write(3);
            record.write(0x03);
            record.write((int) bits & 0xff);
            record.write((int) (bits >> 8) & 0xff);
        }
        // The timestamp is 0 because nothing here reads it.
        return new ScanResult(device, ScanRecord.parseFromBytes(record.toByteArray()), rssi, 0);
    }

    /** The newest thread's looper by that name; threads of earlier instances live on. */
    public static Looper newestLooper(String threadName) {
        // Thread ids only grow as threads are created, so the highest id marks the newest thread.
        // The result is null when no thread has that name.
        Looper newest = null;
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper.getThread().getName().equals(threadName)
                    && (newest == null || looper.getThread().getId() > newest.getThread().getId())) {
                newest = looper;
            }
        }
        return newest;
    }
}
