package com.symevan.spp;

import android.bluetooth.BluetoothDevice;

import com.symevan.enums.CardDetected;

/** Events of an SppHandler and of a BTReceiver's discovery. */
public interface SppListener {
	void onStartedDiscovery();

	void onParseData(String data);

	/** Returning true ends the discovery: the reader wanted was found. */
	boolean onFindReader(BluetoothDevice device);

	void onFinishedDiscovery();

	void onDisconnect();

	void onConnected();

	void onCardDetected(CardDetected detected);
}
