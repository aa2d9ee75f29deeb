/*
 * Runs when the GATT link drops: reports it to BleHandler, then calls reConnect() only if the drop
 * was not manual and the handler no longer reports a connection.
 */
package com.symevan;

import android.util.Log;

import com.symevan.ble.BleHandler;

public class DisconnectHandler {
	final BleHandler bleHandler;
	
    public DisconnectHandler(BleHandler bleHandler) {
    	this.bleHandler = bleHandler;
    }

    public void handleDisconnect() {
		Log.e("BLE_data", "设备连接");
		bleHandler.onDisconnected();
		Log.d(BleHandler.TAG, bleHandler._isManual + ","+ bleHandler.isConnected());
		if ((!bleHandler._isManual  ) && (!bleHandler.isConnected())) {
			bleHandler.reConnect();
		}
	}
}
