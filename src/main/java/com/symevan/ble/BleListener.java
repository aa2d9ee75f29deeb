/*
 * Callbacks that a reader handler raises for discovery (with each reader and its signal strength),
 * connection changes, received data, card events and pin-pad frames.
 */
package com.symevan.ble;

import android.bluetooth.BluetoothDevice;

import com.symevan.enums.CardDetected;

/** Events of a BleHandler. */
public interface BleListener {
	void onStartedDiscovery();

	void onFindReader(BluetoothDevice device, int rssi);

	void onFinishedDiscovery();

	void onConnected();

	void onDisconnect();

	void onParseData(String data);

	void onCardDetected(CardDetected detected);

	void onPinPad(PinPadEvent event);
}
