/*
 * Stops a running LE scan and tells each listener that discovery has finished; when no scan is
 * marked as running it does nothing, so listeners hear of the end only once.
 */
package com.symevan;

import com.symevan.ble.BleHandler;
import com.symevan.ble.BleListener;

public final class ScanStopper implements Runnable {

	private BleHandler handler;
	public ScanStopper(BleHandler bleHandler) {
		handler = bleHandler;
	}
	
	public final void run(){
		if(handler.mScanning)
        {
			handler.mScanning = false;
			handler.mBluetoothAdapter.stopLeScan(handler.mLeScanCallback);
            for(BleListener listener : handler.blelisteners){
                listener.onFinishedDiscovery();
            }
        }
	}
}
