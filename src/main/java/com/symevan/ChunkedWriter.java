/*
 * Sends a hex string to a GATT characteristic in writes of at most 20 bytes, pausing 15 ms before
 * the first write and after each full chunk.
 */
package com.symevan;

import android.bluetooth.BluetoothGattCharacteristic;

import com.symevan.utils.StringUtils;

public final class ChunkedWriter {
	private BluetoothGattCharacteristic characteristic;
	private BluetoothGattManager gattManager;

	private int chunkSize = 20;
	private int delayMs = 15;

	public ChunkedWriter(BluetoothGattManager manager, BluetoothGattCharacteristic characteristic) {
		gattManager = manager;
		this.characteristic = characteristic;
	}

	public final void writeData(String hexData) {
		if (hexData == null)
			return;
		try {
			Thread.sleep(delayMs);
			byte[] data = StringUtils.convertHexToBytes(hexData);
			int dataLength = data.length;
			if (dataLength <= chunkSize) {
				characteristic.setValue(data);
				gattManager.writeCharacteristic(characteristic);
			} else {
				byte[] chunk = new byte[chunkSize];
				// Example: 45 bytes give two full chunks (bytes 0–19 and 20–39, each followed by a
				// pause) and a final 5-byte chunk (40–44) written without a trailing pause.
				int numberOfChunks = dataLength / chunkSize;
				for (int i = 0; i < numberOfChunks; i++) {
					System.arraycopy(data, i * chunkSize, chunk, 0, chunkSize);
					characteristic.setValue(chunk);
					gattManager.writeCharacteristic(characteristic);
					Thread.sleep(delayMs);
				}
				if (dataLength % chunkSize != 0) {
					chunk = new byte[dataLength % chunkSize];
					System.arraycopy(data, numberOfChunks * chunkSize, chunk, 0, dataLength % chunkSize);
					characteristic.setValue(chunk);
					gattManager.writeCharacteristic(characteristic);
				}
			}
		} catch (Exception exception) {
			// Any exception stops the remaining chunks; it is only printed, and the caller is not
			// told.
			System.out.println("Write data fail! " + exception.getMessage());

		}
	}

}
