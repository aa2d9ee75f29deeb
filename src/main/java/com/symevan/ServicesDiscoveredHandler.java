/*
 * After discovery succeeds, passes the service list from the handler's mBLE, together with the
 * gatt client, to BleHandler.displayGattServices.
 */
package com.symevan;

import android.bluetooth.BluetoothGatt;

import com.symevan.ble.BleHandler;

public class ServicesDiscoveredHandler {
    final BleHandler bleHandler;

    public ServicesDiscoveredHandler(BleHandler bleHandler) {
        this.bleHandler = bleHandler;
    }

    public void handleServicesDiscovered(BluetoothGatt gatt) {
        bleHandler.displayGattServices(bleHandler.mBLE.getServices(), gatt);
    }
}
