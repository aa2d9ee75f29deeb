/*
 * Receives characteristic events routed by GattEventCallback: successful reads are only logged,
 * while each notification is turned into a hex string and passed to BleHandler.receiveData.
 */
package com.symevan;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

import com.symevan.ble.BleHandler;
import com.symevan.utils.StringUtils;

public class CharacteristicCallback {
	final BleHandler bleHandler;
	
    public CharacteristicCallback(BleHandler bleHandler) {
    	this.bleHandler = bleHandler;
    }

    public void handleRead(BluetoothGattCharacteristic characteristic, int status) {
        if (status == BluetoothGatt.GATT_SUCCESS) {
            Log.e("BLE_data", "read"+ByteFormatter.format(characteristic.getValue()));
        }
        if(ByteFormatter.format(characteristic.getValue()) == null)
            return;
    }

    public void handleNotify(BluetoothGattCharacteristic characteristic) {
        if(bleHandler.isDebug())
            Log.e(BleHandler.TAG, "Notify:" + StringUtils.convertBytesToHex(characteristic.getValue()));
        // receiveData is called once per notification with just that notification's bytes, so
        // longer data arrives in pieces.
        String str = StringUtils.convertBytesToHex(characteristic.getValue());
        bleHandler.receiveData(str);
    }
}
