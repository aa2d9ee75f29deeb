package com.veltaZo.AndroidSDK;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;

/**
 * Abstract class for working with a 3rd party bluetooth swiper, e.g. iMixPay.
 */
public abstract class ePNBTDevice extends ePNAudioDevice {

    // Message.what used for Handler
    public static final int BLUETOOTH_SWIPER_CONNECTED = 601;
    public static final int BLUETOOTH_SWIPER_DISCONNECTED = 602;
    /**
     * Its obj is a String: "X" plus the decoded digits, or "Swipe Successful".
     */
    public static final int BLUETOOTH_DID_RECEIVE_SWIPE = 603;
    public static final int BLUETOOTH_STARTED_DISCOVERY = 604;
    public static final int BLUETOOTH_FINISHED_DISCOVERY = 605;
    /**
     * Its obj is the found BluetoothDevice.
     */
    public static final int BLUETOOTH_DEVICE_FOUND = 606;

    // Device that has been selected for connection.
    protected BluetoothDevice btDevice;

    // Constructor
    public ePNBTDevice(Context context, Handler handler) {
        super(context);
        mContext = context;
        // Callbacks post to this handler without a null check, so pass a non-null one.
        mHandler = handler;
    }

    // Abstract methods for working with a 3rd party bluetooth swiper
    abstract public void startBluetoothDiscovery();
    abstract public void finishBluetoothDiscovery();
    abstract public void connectToReader(BluetoothDevice btDevice);
    abstract public void closeBTReader();
}
