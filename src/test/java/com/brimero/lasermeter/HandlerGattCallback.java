/*
 * Each override queues the same call, with the same arguments, to the wrapped callback on the
 * handler's looper. So the events run only when that looper runs, in the order they were posted.
 * Only these six callbacks are forwarded; any other callback falls to BluetoothGattCallback's
 * empty defaults.
 */
package com.brimero.lasermeter;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.os.Handler;

/**
 * Robolectric's BluetoothGatt calls its callback at once, inside the call that caused it; the
 * Bluetooth stack posts each one to the handler given to connectGatt. Put between the two, this
 * does what the stack does.
 */
public final class HandlerGattCallback extends BluetoothGattCallback {
    private final BluetoothGattCallback target;
    private final Handler handler;

    public HandlerGattCallback(BluetoothGattCallback target, Handler handler) {
        this.target = target;
        this.handler = handler;
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
        handler.post(() -> target.onConnectionStateChange(g, status, newState));
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt g, int status) {
        handler.post(() -> target.onServicesDiscovered(g, status));
    }

    /**
     * The value array is passed on as it is. A caller that changes it before the looper runs would
     * change what the target sees.
     */
    @Override
    public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic chr, byte[] value) {
        handler.post(() -> target.onCharacteristicChanged(g, chr, value));
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic chr, byte[] value, int status) {
        handler.post(() -> target.onCharacteristicRead(g, chr, value, status));
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic chr, int status) {
        handler.post(() -> target.onCharacteristicWrite(g, chr, status));
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
        handler.post(() -> target.onDescriptorWrite(g, descriptor, status));
    }
}
