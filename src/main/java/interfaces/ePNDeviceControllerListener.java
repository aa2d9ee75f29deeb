/*
 * Declares the callbacks an app implements to follow the device controller: Bluetooth scan results
 * and timeouts, reader connection changes, card data or bad swipes, errors, and the ends of
 * entry-only, reversal, online EMV and full transactions.
 */
package interfaces;

import android.bluetooth.BluetoothDevice;

import java.util.Hashtable;
import java.util.List;

import utils.ePNEnums;

/**
 * Reader and transaction events that ePNDeviceController reports to the app.
 */
public interface ePNDeviceControllerListener {
    public void onReturnBTScanResults(List<BluetoothDevice> scanResults);
    public void onBTStopped();
    public void onBTScanTimeout();
    public void onDeviceConnected();
    public void onDeviceDisconnected();
    /**
     * Pairs an error kind from the enum with a text message, so the app can branch on one and show
     * the other.
     */
    public void onError(ePNEnums.DeviceControllerError error, String message);
    public void onBadSwipe();
    public void onReceivedCardData(Hashtable<String, String> decodeData);
    public void onEntryOnlyFinished();
    public void onReversalFinsihed();
    public void onOnlineEMVProcess();
    public void onFinishedProcessingTransaction(String response);
}
