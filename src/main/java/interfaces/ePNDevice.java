/*
 * Contract for a card reader: start a transaction in a card mode, handle Bluetooth connecting and
 * scanning, and send responses back.
 */
package interfaces;

import android.bluetooth.BluetoothDevice;

import utils.ePNEnums;

public interface ePNDevice {
    public void startTransaction(ePNEnums.CheckCardMode chkCardMode);
    public void connect(BluetoothDevice device);
    public void disconnect();
    public void startBTScan();
    public void stopBTScan();
    public void sendResponse();
}
