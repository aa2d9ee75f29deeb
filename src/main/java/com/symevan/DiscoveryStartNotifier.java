/*
 * Tells every listener registered on the BleHandler that device discovery has started, on whatever
 * thread runs it.
 */
package com.symevan;

import com.symevan.ble.BleHandler;
import com.symevan.ble.BleListener;

public final class DiscoveryStartNotifier implements Runnable {
	private BleHandler handler;
	
	public DiscoveryStartNotifier(BleHandler bleHandler) {
		handler = bleHandler;
	}
	
	@Override
    public final void run() {
    	for(BleListener listener : handler.blelisteners){
            listener.onStartedDiscovery();
      }
	}

}
