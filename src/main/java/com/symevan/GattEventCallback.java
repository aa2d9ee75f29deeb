/*
 * Turns Android GATT events for one BluetoothGattManager into calls on that manager's listeners. A
 * new connection starts service discovery, whose result arrives later in onServicesDiscovered and
 * goes to servicesListener only on success; a disconnection goes to connectionListener; reads and
 * notifications go to characteristicListener. The remaining events fall through to the platform's
 * default handling.
 */
package com.symevan;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.util.Log;

final class GattEventCallback extends BluetoothGattCallback {
    private BluetoothGattManager manager;

    GattEventCallback(BluetoothGattManager manager) {
        super();
        this.manager = manager;
    }

    @Override
    public final void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            Log.i(BluetoothGattManager.TAG, "Connected to GATT server.");
            // Discovery is started on the manager's stored client, not on the gatt argument, and
            // its boolean result is only logged.
            Log.i(BluetoothGattManager.TAG, "Attempting to start service discovery:" +
                    manager.bluetoothGatt.discoverServices());

        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
        	// With no listener set, a disconnection is only logged and no reconnect happens.
        	if(manager.connectionListener != null)
        		manager.connectionListener.handleDisconnect();
            Log.i(BluetoothGattManager.TAG, "Disconnected from GATT server.");
        }
    }

    @Override
    public final void onServicesDiscovered(BluetoothGatt gatt, int status) {
        // A failed status and a missing listener both end up in the warning below.
        if (status == BluetoothGatt.GATT_SUCCESS && manager.servicesListener != null) {
            manager.servicesListener.handleServicesDiscovered(gatt);
        } else {
            Log.w(BluetoothGattManager.TAG, "onServicesDiscovered received: " + status);
        }
    }

    @Override
    public final void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        if (manager.characteristicListener != null) {
        	manager.characteristicListener.handleRead(characteristic, status);
        }
    }

    @Override
    public final void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        if (manager.characteristicListener != null) {
        	manager.characteristicListener.handleNotify(characteristic);
        }
    }

    @Override
    public final void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // Writes, descriptor operations, RSSI readings and reliable writes are not forwarded to
        // any listener.
        super.onCharacteristicWrite(gatt, characteristic, status);
    }

    @Override
    public final void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        super.onDescriptorRead(gatt, descriptor, status);
    }

    @Override
    public final void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        super.onDescriptorWrite(gatt, descriptor, status);
    }

    @Override
    public final void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
        super.onReadRemoteRssi(gatt, rssi, status);
    }

    @Override
    public final void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
        super.onReliableWriteCompleted(gatt, status);
    }
}
