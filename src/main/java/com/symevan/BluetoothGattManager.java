/*
 * Keeps one GATT client connection to a reader. initialize() must succeed before connect(), which
 * either reconnects the existing client for the same address or closes it and opens a new one;
 * disconnect() keeps the client for later reuse, while close() releases it. Connection, service
 * and characteristic events arrive in GattEventCallback, which reads the package-private
 * bluetoothGatt and listener fields, so listeners set before connecting receive the first events.
 */
package com.symevan;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.util.Log;

import java.util.List;

/**
 * 
 * 설명: 블루투스 설정 관리
 */
public class BluetoothGattManager {
    final static String TAG = BluetoothGattManager.class.getSimpleName();

    private BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;
    BluetoothGatt bluetoothGatt;
    private String deviceAddress;
    private Context context;

    
    /**
     * Each listener may stay null; GattEventCallback checks for null before calling it.
     */
    DisconnectHandler connectionListener;
    ServicesDiscoveredHandler servicesListener;
    CharacteristicCallback characteristicListener;

    public final void setConnectionListener(DisconnectHandler connectionListener) {
        this.connectionListener = connectionListener;
    }

    public final void setServicesListener(ServicesDiscoveredHandler servicesListener) {
        this.servicesListener = servicesListener;
    }

    public final void setCharacteristicListener(CharacteristicCallback characteristicListener) {
        this.characteristicListener = characteristicListener;
    }

    public BluetoothGattManager(Context context) {
        this.context = context;
    }

    /**
     * One callback object serves every client this manager creates.
     */
    private final BluetoothGattCallback gattCallback = new GattEventCallback(this);

    public final boolean initialize() {
        if (bluetoothManager == null) {
            bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager == null) {
                Log.e(TAG, "Unable to initialize BluetoothManager.");
                return false;
            }
        }
        // The system service is cached after the first call, but the adapter is fetched again each
        // time.
        bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
            return false;
        }
        return true;
    }

    public final boolean connect(String address) {
        if (bluetoothAdapter == null || address == null) {
            Log.w(TAG, "BluetoothAdapter not initialized or unspecified address.");
            return false;
        }
        // For the same address with a client still held, only that client's reconnect is tried and
        // its result returned.
        if (deviceAddress != null && address.equals(deviceAddress)
                && bluetoothGatt != null) {
            Log.d(TAG, "Trying to use an existing mBluetoothGatt for connection.");
            if (bluetoothGatt.connect()) {
                return true;
            } else {
                return false;
            }
        }

        final BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
        if (device == null) {
            Log.w(TAG, "Device not found.  Unable to connect.");
            return false;
        }
        close(); // the client of a previous address
        // autoConnect is false, so the platform tries a direct connection; returning true means
        // the attempt started, not that the link is up.
        bluetoothGatt = device.connectGatt(context, false, gattCallback);
        Log.d(TAG, "Trying to create a new connection.");
        deviceAddress = address;
        return true;
    }

    /**
     * Leaves bluetoothGatt set so that a later connect() to the same address can reuse it.
     */
    public final void disconnect() {
        if (bluetoothAdapter == null || bluetoothGatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return;
        }
        bluetoothGatt.disconnect();
    }

    public final void close() {
        if (bluetoothGatt == null) {
            return;
        }
        bluetoothGatt.close();
        bluetoothGatt = null;
    }


    /**
     * Needs a live client from connect(); after close() bluetoothGatt is null.
     */
    public final void writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        bluetoothGatt.writeCharacteristic(characteristic);
    }

    public final List getServices() {
        // Null until connect() has created a client.
        if (bluetoothGatt == null) return null;
        return bluetoothGatt.getServices();
    }
}
