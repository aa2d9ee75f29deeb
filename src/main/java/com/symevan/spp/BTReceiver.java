/*
 * Passes the platform's Bluetooth discovery broadcasts on to a list of SppListener callbacks.
 * registerReceiver must run before start, or the started, found and finished broadcasts never
 * reach onReceive; unregisterReceiver stops them.
 */
package com.symevan.spp;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.ArrayList;
import java.util.List;

/**
 * Listens to Bluetooth discovery and tells its listeners of its start, each device found, and its
 * end. A listener that returns true from onFindReader ends the discovery.
 */
public class BTReceiver extends BroadcastReceiver {

	private final Context context;
	private final List<SppListener> sppListeners = new ArrayList<SppListener>();
	/**
	 * Guards against registering twice and makes unregisterReceiver harmless when nothing is
	 * registered.
	 */
	private boolean registered = false;

	public BTReceiver(Context context) {
		this.context = context;
	}

	public void addSppListener(SppListener listener) {
		sppListeners.add(listener);
	}

	/** @throws IllegalArgumentException when it is registered already */
	public void registerReceiver() {
		if (registered) {
			throw new IllegalArgumentException("BTReceiver is already registered");
		}
		IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
		filter.addAction(BluetoothDevice.ACTION_FOUND);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		context.registerReceiver(this, filter);
		registered = true;
	}

	/** Does nothing when it is not registered. */
	public void unregisterReceiver() {
		if (registered) {
			context.unregisterReceiver(this);
			registered = false;
		}
	}

	public void start() {
		// Discovery runs asynchronously, and its events arrive only through onReceive.
		adapter().startDiscovery();
	}

	private BluetoothAdapter adapter() {
		// The adapter is looked up again on every call instead of being kept.
		return ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
	}

	@Override
	public void onReceive(Context c, Intent intent) {
		String action = intent.getAction();
		// Each broadcast is handed to every listener, in the order the listeners were added.
		for (SppListener listener : sppListeners) {
			if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
				listener.onStartedDiscovery();
			} else if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// Discovery is cancelled as soon as one listener claims the device, but the loop
				// still asks the remaining listeners about that same device.
				if (listener.onFindReader(device)) {
					adapter().cancelDiscovery();
				}
			} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
				listener.onFinishedDiscovery();
			}
		}
	}
}
