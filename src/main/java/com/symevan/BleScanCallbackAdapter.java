/*
 * Forwards every LE scan result to each listener in the BleHandler's blelisteners list as a device
 * and its signal strength; the raw scan record is not passed on.
 */
package com.symevan;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.symevan.ble.BleHandler;
import com.symevan.ble.BleListener;

public final class BleScanCallbackAdapter implements BluetoothAdapter.LeScanCallback {

	private BleHandler handler;
	
	public BleScanCallbackAdapter(BleHandler bleHandler) {
		handler = bleHandler;
	}

    @Override
    public final void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
    	for(BleListener listener : handler.blelisteners){
            listener.onFindReader(device, rssi);
      }
    }
}
