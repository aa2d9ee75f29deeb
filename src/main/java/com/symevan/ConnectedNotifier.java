/*
 * Waits half a second, then tells the BleHandler the reader is connected; unless _loadFlag is set,
 * it also calls commitServer(2) and commitPreferences. An interrupted wait still goes on to
 * notify.
 */
package com.symevan;

import com.symevan.ble.BleHandler;

public final class ConnectedNotifier implements Runnable
{
    private BleHandler handler;
	
	public ConnectedNotifier(BleHandler bleHandler) {
		handler = bleHandler;
	}
	
	@Override
	public final void run() {
		try{
            Thread.sleep(500L);
        }catch(InterruptedException exception){
            exception.printStackTrace();
        }
        handler.onConnected(true);
        if(!handler._loadFlag)
        {
        	handler._app.commitServer(2);
        	handler.commitPreferences();
        }
	}
    
}
