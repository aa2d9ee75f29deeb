/*
 * Drives a Bluetooth card swiper and reports its events to the app as Handler messages carrying
 * the codes declared in ePNBTDevice. An SppHandler owns the connection: initDevice builds it
 * lazily when onStart, onResume or connectToReader runs, and onStop closes it or onDestroy
 * destroys it. A separate BTReceiver, made anew by each startBluetoothDiscovery, reports discovery
 * events and found devices. Swipe data arriving on the connection is stored in cardNum and
 * message, and long payloads are scanned by parseCardData for the digits sent with the swipe
 * message.
 */
package com.veltaZo.AndroidSDK;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.symevan.Settings;
import com.symevan.enums.CardDetected;
import com.symevan.spp.BTReceiver;
import com.symevan.spp.SppHandler;
import com.symevan.spp.SppListener;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ePNBTiMixPay extends ePNBTDevice {
    /**
     * Holds the device chosen in connectToReader; initDevice connects to it whenever it is set, so
     * after one connectToReader call each onStart or onResume tries to reconnect.
     */
    protected BluetoothDevice btDevice;
    /**
     * Null until initDevice first runs and again after onStop or onDestroy; every use in this
     * class is null-checked or comes after initDevice.
     */
    private SppHandler handler;
    /**
     * Built from handler, which is why initDevice creates the handler before it.
     */
    private Settings settings;
    /**
     * Kept after onPause or finishBluetoothDiscovery unregister it; only startBluetoothDiscovery,
     * onStop or onDestroy drop the reference.
     */
    private BTReceiver btReceiver;

    /**
     * Also records the account and restrict key through the ePNBase setters, which the
     * two-argument constructor leaves unset.
     */
    public ePNBTiMixPay(Context context, Handler handler, String ePNAccount, String restrictKey) {
        super(context, handler);
        setePNAccount(ePNAccount);
        setRestrictKey(restrictKey);
    }

    public ePNBTiMixPay(Context context, Handler handler) {
        super(context, handler);
        mHandler = handler;
        mContext = context;
    }

    @Override
    public void onCreate() {
        Log.i(tag, "BTiMixPay: onCreate");
        super.onCreate();
    }

    @Override
    public void onRestart() {
        Log.i(tag, "BTiMixPay: onRestart");
        super.onRestart();

    }

    @Override
    public void onStart() {
        Log.i(tag, "BTiMixPay: onStart");
        super.onStart();
        // onStart and onResume both call initDevice, which builds the handler and settings only
        // when they are null, so the second call reuses them.
        initDevice();
    }

    @Override
    public void onResume() {
        Log.i(tag, "BTiMixPay: onResume");
        super.onResume();
        initDevice();
    }

    @Override
    public void onPause() {
        Log.i(tag, "BTiMixPay: onPause");
        super.onPause();
        // Stops discovery updates while paused; a fresh receiver comes from the next
        // startBluetoothDiscovery.
        if (btReceiver != null) {
            btReceiver.unregisterReceiver();
        }
    }

    @Override
    public void onStop() {
        Log.i(tag, "BTiMixPay: onStop");
        super.onStop();
        if (handler != null) {
            // onStart builds a new handler and reconnects the stored device.
            handler.close();
        }
        handler = null;
        settings = null;
        if (btReceiver != null) {
            btReceiver.unregisterReceiver();
        }
        btReceiver = null;
        // Matches the closed handler: no connection until initDevice reconnects.
        bConnected = false;
    }

    @Override
    public void onDestroy() {
        Log.i(tag, "BTiMixPay: onDestroy");
        super.onDestroy();
        if (handler != null) {
            // onDestroy also drops the SppHandler's listeners.
            handler.onDestroy();
        }
        handler = null;
        settings = null;
        if (btReceiver != null) {
            btReceiver.unregisterReceiver();
        }
        btReceiver = null;
    }

    /**
     * Initialize the bluetooth with a connection to an iMixPay device
     */
    private void initDevice() {
        if (handler == null) {
            createHandler();
        }

        if (settings == null) {
            settings = new Settings(handler);
        }

        if (btDevice != null) {
            // Connecting runs on its own thread so the calling lifecycle method does not wait for
            // it. The thread keeps the handler of this call, as onStop may clear the field.
            final SppHandler connecting = handler;
            Thread t = new Thread(new Runnable() {

                @Override
                public void run() {
                    // Skips connect when the handler already holds a connection, as when onResume
                    // follows onStart.
                    if (!connecting.isConnected()) {
                        connecting.connect(btDevice);
                    }
                }
            });
            t.start();
        }
    }

    @Override
    public void connectToReader(BluetoothDevice btDevice) {
        this.btDevice = btDevice;
        initDevice();
    }

    @Override
    public void closeBTReader() {
        // Closes the connection but keeps the handler object, unlike onStop, so a later initDevice
        // calls connect on this same handler rather than building a new one.
        if (handler != null) {
            handler.close();
        }
    }

    @Override
    public void startBluetoothDiscovery() {
        // Each discovery builds and registers a new receiver, after releasing the previous one.
        if (btReceiver != null) {
            btReceiver.unregisterReceiver();
        }
        btReceiver = null;
        createAndRegisterReceiver();
    }

    @Override
    public void finishBluetoothDiscovery() {
        if (btReceiver != null) {
            btReceiver.unregisterReceiver();
        }
    }

    @Override
    public boolean isConnected() {
        // Reports false before the first initDevice and after onStop or onDestroy, when no handler
        // exists.
        if (handler != null) {
            return handler.isConnected();
        } else {
            return false;
        }
    }

    /**
     * Initialize the handler
     */
    private void createHandler() {
        handler = new SppHandler(mContext);
        handler.setShowAPDU(true);
        handler.setBlueTooth(true);
        handler.setDebug(true);
        handler.addSppListener(new SppListener() {

            @Override
            public void onStartedDiscovery() {

            }

            @Override
            public void onParseData(String data) {
                Log.i(tag, "BTiMixPay.onParseData");
                // Spaces are removed before storing, but the length test below counts the original
                // text, so "AB CD" is stored as "ABCD" yet measured as 5 characters.
                String hex = data.replace(" ", "");
                cardNum = hex;
                message = new ePNSerialMessage(hex);
                if (data.length()>200) parseCardData(hex);
            }

            @Override
            public boolean onFindReader(BluetoothDevice device) {
                return false;
            }

            @Override
            public void onFinishedDiscovery() {

            }

            @Override
            public void onDisconnect() {
                Log.i(tag, "BT iMixPay Disconnected");
                // Disconnect and connect events go to the app's Handler and are mirrored in
                // bConnected, which onStop also clears.
                mHandler.obtainMessage(BLUETOOTH_SWIPER_DISCONNECTED).sendToTarget();
                bConnected = false;
            }

            @Override
            public void onConnected() {
                Log.i(tag, "BT_iMixPay Connected");
                mHandler.obtainMessage(BLUETOOTH_SWIPER_CONNECTED).sendToTarget();
                bConnected = true;
            }
            @Override
            public void onCardDetected(CardDetected detected) {

            }
        });
    }

    /**
     * Initialize and register BTReceiver
     */
    private void createAndRegisterReceiver() {
        btReceiver = new BTReceiver(mContext);
        btReceiver.addSppListener(new SppListener() {

            @Override
            public void onStartedDiscovery() {
                Log.i(tag, "onStartedDiscovery");
                mHandler.obtainMessage(BLUETOOTH_STARTED_DISCOVERY).sendToTarget();

            }

            @Override
            public void onParseData(String data) {

            }

            @Override
            public boolean onFindReader(BluetoothDevice device) {
                Log.i(tag, "onFindReader");
                // The found BluetoothDevice travels in Message.obj, so the app can hand it back to
                // connectToReader.
                mHandler.obtainMessage(BLUETOOTH_DEVICE_FOUND, device).sendToTarget();
                return false;
            }

            @Override
            public void onFinishedDiscovery() {
                Log.i(tag, "onFinishedDiscovery");
                mHandler.obtainMessage(BLUETOOTH_FINISHED_DISCOVERY).sendToTarget();
            }

            @Override
            public void onDisconnect() {

            }

            @Override
            public void onConnected() {

            }
            @Override
            public void onCardDetected(CardDetected detected) {

            }
        });

        // An IllegalArgumentException from registering is only logged, and the receiver is started
        // either way.
        try {
            btReceiver.registerReceiver();
        } catch (IllegalArgumentException e) {
            Log.i(tag, "BTRecevier already registered");
        }

        btReceiver.start();

    }

    /**
     * Sends exactly one BLUETOOTH_DID_RECEIVE_SWIPE message: "X" plus the decoded digits when a
     * zero run is found, otherwise the fixed text "Swipe Successful".
     */
    public void parseCardData(String rawData) {
        // The 8 hex digits before a run of 16 zeros hold the last card digits
        String zeroRun = "[0]{16}";
        Pattern pattern = Pattern.compile(zeroRun);
        Matcher matcher = pattern.matcher(rawData);
        boolean matchFound = matcher.find();
        if (matchFound){
            // find returns the leftmost match, so in a longer run of zeros the match starts at the
            // run's first zero.
            int startingIndex = matcher.start();

            String cardNumber;

            // Example: data holding "34353637" followed by sixteen '0' characters decodes those 8
            // hex digits to "4567", so the message text becomes "X4567". A run starting before
            // index 8 makes substring throw StringIndexOutOfBoundsException.
            cardNumber = Utils.fromHexString(rawData.substring(startingIndex - 8, startingIndex));

            String last4DigitString = "X" + cardNumber;

            mHandler.obtainMessage(BLUETOOTH_DID_RECEIVE_SWIPE, last4DigitString).sendToTarget();
        }else{
            // SWIPE SUCCESSFUL
            mHandler.obtainMessage(BLUETOOTH_DID_RECEIVE_SWIPE, "Swipe Successful").sendToTarget();
        }

    }
}
