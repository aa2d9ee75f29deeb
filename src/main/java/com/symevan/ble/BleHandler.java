/*
 * Links an Android device over Bluetooth Low Energy to a card reader, and turns the reader's
 * notifications into card, pin-pad and data events for registered listeners. init checks for BLE
 * support, enables the adapter, builds the GATT manager, wires the callback objects and can start
 * a timed scan. connect stops any scan and connects by MAC address, and displayGattServices then
 * picks the read and write characteristics, turns on notifications and reports the connection on
 * its own thread. Incoming hex text is rebuilt into frames by receiveData in a shared buffer, and
 * getDataWithCipherCode sends a command, then polls the volatile field that onParseData fills.
 */
package com.symevan.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.util.Log;

import com.symevan.AppContext;
import com.symevan.ResponseCodes;
import com.symevan.BleScanCallbackAdapter;
import com.symevan.DiscoveryStartNotifier;
import com.symevan.ScanStopper;
import com.symevan.ConnectedNotifier;
import com.symevan.BluetoothGattManager;
import com.symevan.CharacteristicCallback;
import com.symevan.DisconnectHandler;
import com.symevan.ServicesDiscoveredHandler;
import com.symevan.ChunkedWriter;
import com.symevan.emv.EMVHandler;
import com.symevan.enums.BleInitStatus;
import com.symevan.enums.CardDetected;
import com.symevan.utils.MessageDigestUtils;
import com.symevan.utils.StringUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class BleHandler extends EMVHandler {
	
	/**
	 * Scan length in milliseconds, passed to postDelayed, so a scan is stopped after 10 seconds.
	 */
	private static final long SCAN_PERIOD = 10000;

	public BluetoothAdapter mBluetoothAdapter;
	/**
	 * Built with no Looper argument, so it binds to the Looper of the thread that constructs this
	 * handler, and the scan start notifier and stopper run there.
	 */
	private Handler mHandler = new Handler();
	public static String TAG = "BleHandler";
	private static final String UUID_SERVICE = "11112233-4455-6677-8899-aabbccddeeff";
	
	
	/**
	 * The read and write UUIDs belong to UUID_SERVICE, and the "_1" pair belongs to
	 * UUID_SERVICE_2. UUID_WRITE and UUID_WRITE_1 hold the same value.
	 */
	private static final String UUID_READ = "0000ffe2-0000-1000-8000-00805f9b34fb";
	private static final String UUID_WRITE = "0000ffe1-0000-1000-8000-00805f9b34fb";
	private static final String UUID_SERVICE_1 = "0000ffe0-0000-1000-8000-00805f9b34fb";
	
	private static final String UUID_READ_1 = "0000ffd1-0000-1000-8000-00805f9b34fb";
	private static final String UUID_WRITE_1 = "0000ffe1-0000-1000-8000-00805f9b34fb";
	private static final String UUID_SERVICE_2 = "0000ffd0-0000-1000-8000-00805f9b34fb";

	/**
	 * Both are filled by displayGattServices, and a connection is reported only when both were
	 * found.
	 */
	private BluetoothGattCharacteristic readCharacteristic = null;
	private BluetoothGattCharacteristic writeCharacteristic = null;

	public boolean mScanning;

	// 设备交互类
	public BluetoothGattManager mBLE;
	private ChunkedWriter writer = null;
	public List<BleListener> blelisteners = new ArrayList<BleListener>();

	/**
	 * getDataWithCipherCode makes retryCount + 1 attempts, so the default of 1 gives two attempts.
	 */
	private int retryCount = 1;

	public void removeBleListener(BleListener blel) {
		blelisteners.remove(blel);
	}

	public void addBleListener(BleListener blel) {
		blelisteners.add(blel);
	}

	@Override
	public int getRetryCount() {
		return this.retryCount;
	}

	@Override
	public void setRetryCount(final int count) {
		this.retryCount = count;
	}

	/**
	 * Timeout in seconds. The reply wait polls every 20 ms up to timeout * 1000 ms, so the default
	 * of 3 gives at most 150 polls.
	 */
	private int timeout = 3;

	@Override
	public int getTimeout() {
		return this.timeout;
	}

	@Override
	public void setTimeout(final int timeout) {
		this.timeout = timeout;
	}

	/**
	 * Volatile because onParseData writes it on the callback thread while getDataWithCipherCode
	 * polls it on the caller's thread.
	 */
	private volatile String mReceivedData = null;

	private boolean connected = false;

	@Override
	public boolean isConnected() {
		return this.connected;
	}

	private boolean _debug = false;

	@Override
	public boolean isDebug() {
		return this._debug;
	}

	@Override
	public void setDebug(final boolean state) {
		this._debug = state;
	}

	private boolean autoScan = true;

	public boolean isAutoScan() {
		return this.autoScan;
	}

	public void setAutoScan(final boolean autoScan) {
		this.autoScan = autoScan;
	}

	/**
	 * Power state is reported as the connection flag, with no separate check.
	 */
	@Override
	public boolean isPowerOn() {
		return this.isConnected();
	}

	private Context _context;
	public AppContext _app;
	private SharedPreferences _sp = null;
	/**
	 * Read from the "hasLoad" preference in init and set to true by commitPreferences.
	 */
	public boolean _loadFlag = false;
	/**
	 * Set to true by cancelConnect, onStop and onDestroy before the link is torn down, and back to
	 * false when services are discovered or a connection is reported.
	 */
	public boolean _isManual = false;

	public BleHandler(final Context context) {
		super(context);
		this._context = context;
		this._sp = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
		_app = new AppContext(this._context, this);
	}

	/**
	 * Returns UNSUPPORTED when the BLE feature or the adapter is missing, and INITFAIL when the
	 * GATT manager fails to initialize. The adapter is asked to enable itself but init does not
	 * wait for it.
	 */
	public BleInitStatus init() {
		if (!this._context.getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_BLUETOOTH_LE)) {
			Log.d(TAG, "BLE is not supported...");
			return BleInitStatus.UNSUPPORTED;
		}

		final BluetoothManager bluetoothManager = (BluetoothManager) this._context
				.getSystemService(Context.BLUETOOTH_SERVICE);
		this.mBluetoothAdapter = bluetoothManager.getAdapter();
		if (this.mBluetoothAdapter == null) {
			Log.d(TAG, "Bluetooth not supported...");
			return BleInitStatus.UNSUPPORTED;
		}

		if (!this.mBluetoothAdapter.isEnabled()) {
			this.mBluetoothAdapter.enable();
		}

		this.mBLE = new BluetoothGattManager(this._context);
		if (!this.mBLE.initialize()) {
			Log.e(TAG, "Unable to initialize Bluetooth...");
			return BleInitStatus.INITFAIL;
		}

		// Listeners are wired before any scan or connect so that service discovery, incoming data
		// and disconnects reach this handler.
		this.mBLE.setServicesListener(this.mOnServiceDiscover);
		this.mBLE.setCharacteristicListener(this.mOnDataAvailable);
		this.mBLE.setConnectionListener(this.mDisconnect);

		if (this.autoScan) {
			scanLeDevice(true);
		}
		
		this._loadFlag = this._sp.getBoolean("hasLoad", false);

		return BleInitStatus.SUCCESS;
	}

	/**
	 * With true, posts the discovery start notice, schedules ScanStopper after SCAN_PERIOD and
	 * starts the scan. With false, stops the scan and tells each listener discovery has finished.
	 */
	private void scanLeDevice(final boolean enable) {
		if (enable) {
			// Stops scanning after a pre-defined scan period.
			mHandler.post(new DiscoveryStartNotifier(this));
			mHandler.postDelayed(new ScanStopper(this), SCAN_PERIOD);

			mScanning = true;
			mBluetoothAdapter.startLeScan(mLeScanCallback);
		} else {
			mScanning = false;
			mBluetoothAdapter.stopLeScan(mLeScanCallback);
			final Iterator iter = this.blelisteners.iterator();
			while (iter.hasNext()) {
				BleListener listener = (BleListener) iter
						.next();
				listener.onFinishedDiscovery();
			}
		}
	}

	public void scanDevice() {
		scanLeDevice(true);
	}

	public synchronized void connect(final BluetoothDevice device) {
		this.connect(device.getAddress());
	}

	private String mac = "";

	/**
	 * A null address is logged and ignored. A running scan is stopped here without the
	 * finished-discovery notice that scanLeDevice(false) sends.
	 */
	public synchronized void connect(final String mac) {
		if (mac == null) {
			Log.e(TAG, "mac address is null...");
			return;
		}

		if (this.mScanning) {
			mBluetoothAdapter.stopLeScan(mLeScanCallback);
			mScanning = false;
		}

		// The address is kept so reConnect can reuse it.
		this.mac = mac;
		this.mBLE.connect(this.mac);
	}

	public synchronized void reConnect() {
		// Does nothing until connect has stored an address.
		if (this.mac.equals("")) {
			return;
		}
		Log.d(TAG, "call reConnect");
		this.mBLE.connect(this.mac);
	}

	public BluetoothAdapter.LeScanCallback mLeScanCallback = new BleScanCallbackAdapter(
			this);

	private ServicesDiscoveredHandler mOnServiceDiscover = new ServicesDiscoveredHandler(this);

	private DisconnectHandler mDisconnect = new DisconnectHandler(this);

	private CharacteristicCallback mOnDataAvailable = new CharacteristicCallback(this);

	/**
	 * Prefers UUID_SERVICE when present. Otherwise both UUID_SERVICE_1 and UUID_SERVICE_2 must
	 * exist, or the connection is reported as failed. Service UUIDs are compared ignoring case.
	 */
	public final void displayGattServices(final List gattServices ,final BluetoothGatt gatt) {
		this._isManual = false;
		if (gattServices == null || gattServices.size() <= 0) {
			Log.e(TAG, "gattServices is null...");
			this.onConnected(false);
			return;
		}
		
		BluetoothGattService service0 = null;
		BluetoothGattService service1 = null;
		BluetoothGattService service2 = null;
		Iterator iter =  gattServices.iterator();
		while(iter.hasNext()) {
			BluetoothGattService gattService = (BluetoothGattService) iter.next();
			Log.d(TAG, "service UUID:" + gattService.getUuid().toString());
			
			if(gattService.getUuid().toString().equalsIgnoreCase(UUID_SERVICE_1)) {
				service1 = gattService;
			}
			
			if(gattService.getUuid().toString().equalsIgnoreCase(UUID_SERVICE_2)) {
				service2 = gattService;
			}
			
			if(gattService.getUuid().toString().equalsIgnoreCase(UUID_SERVICE)) {
				service0 = gattService;
			}
		}
		
		// For example, if only UUID_SERVICE_1 is found, service0 and service2 are null, so this
		// branch reports failure.
		if(service0==null && (service1==null || service2==null)) {
			Log.d(TAG, "do not find available service...");
			this.onConnected(false);
			return;
		} else if( service0 != null ) {// use list 0
			List characteristics = service0.getCharacteristics();
			Iterator iters = characteristics.iterator();
			while (iters.hasNext()) {
				BluetoothGattCharacteristic characteristic = (BluetoothGattCharacteristic) iters.next();
				Log.d(TAG, "chars UUID:" + characteristic.getUuid().toString());
				if (characteristic.getUuid().toString().equals(UUID_READ) ) {
					this.readCharacteristic = characteristic;
					Log.e(TAG, "find available readCharacteristic...");
					/** important, start read data **/
					gatt.setCharacteristicNotification(readCharacteristic, true);
					// setCharacteristicNotification only acts on the local side; writing
					// ENABLE_NOTIFICATION_VALUE to the first descriptor asks the remote device to
					// send notifications.
					BluetoothGattDescriptor descriptor = readCharacteristic.getDescriptors().get(0);
					descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
					gatt.writeDescriptor(descriptor);
				} else if (characteristic.getUuid().toString().equals(UUID_WRITE)) {
					this.writeCharacteristic = characteristic;
					Log.e(TAG, "find available writeCharacteristic...");
				}
			}
		} else {
			List characteristics = service1.getCharacteristics();
			Iterator iters = characteristics.iterator();
			while (iters.hasNext()) {
				BluetoothGattCharacteristic characteristic = (BluetoothGattCharacteristic) iters.next();
				Log.d(TAG, "chars UUID:" + characteristic.getUuid().toString());
				if (characteristic.getUuid().toString().equals(UUID_READ) ) {
					this.readCharacteristic = characteristic;
					Log.e(TAG, "find available readCharacteristic...");
					/** important, start read data **/
					gatt.setCharacteristicNotification(readCharacteristic, true);
					BluetoothGattDescriptor descriptor = readCharacteristic.getDescriptors().get(0);
					descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
					gatt.writeDescriptor(descriptor);
				} else if (characteristic.getUuid().toString().equals(UUID_WRITE)) {
					this.writeCharacteristic = characteristic;
					Log.e(TAG, "find available writeCharacteristic...");
				}
			}
			// In this second pass a read or write characteristic matched in UUID_SERVICE_2
			// replaces the one taken from UUID_SERVICE_1, since the last assignment wins.
			characteristics = service2.getCharacteristics();
			iters = characteristics.iterator();
			while (iters.hasNext()) {
				BluetoothGattCharacteristic characteristic = (BluetoothGattCharacteristic) iters.next();
				Log.d(TAG, "chars UUID:" + characteristic.getUuid().toString());
				if (characteristic.getUuid().toString().equals(UUID_READ_1)) {
					this.readCharacteristic = characteristic;	
					Log.e(TAG, "find available readCharacteristic...");
					/** important, start read data **/
					gatt.setCharacteristicNotification(readCharacteristic, true);
					BluetoothGattDescriptor descriptor = readCharacteristic.getDescriptors().get(0);
					descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
					gatt.writeDescriptor(descriptor);
				} else if (characteristic.getUuid().toString().equals(UUID_WRITE_1)) {
					this.writeCharacteristic = characteristic;
					Log.e(TAG, "find available writeCharacteristic...");
				}
			}
		}
		if(this.readCharacteristic==null || this.writeCharacteristic==null) {
			Log.d(TAG, "do not find available readCharacteristic or writeCharacteristic");
			this.onConnected(false);
			return;
		}
		
		// The writer exists only after both characteristics are known, and writeCipherCode quietly
		// returns while it is null.
		writer = new ChunkedWriter(this.mBLE, writeCharacteristic);
		
		// The connected notice runs on another thread, so this method returns without waiting. A
		// scan still running is then stopped, which also sends the finished-discovery notice.
		delayConnect();
		
		if (mScanning) {
			scanLeDevice(false);
		}
	}

	/**
	 * Each call starts a fresh thread running ConnectedNotifier.
	 */
	private void delayConnect() {
		Thread thread =new Thread(new ConnectedNotifier(this));
		thread.start();
	}

	@Override
	public String getDataWithCipherCode(final String code) {
		String res;
		for (int i = this.retryCount + 1; i > 0; i--) {
			if (isConnected()) {
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {}
				// Cleared before the write so that a reply left over from an earlier command is
				// not taken as the answer to this one.
				mReceivedData = null;
				writeCipherCode(code);
				int j = 0;
				while ((j < this.timeout * 1000) && (mReceivedData == null)) {
					try {
						Thread.sleep(20);
					} catch (InterruptedException e) {}
					j +=20;
				}
				res = mReceivedData;
				if ((res == null) || res.equalsIgnoreCase(ResponseCodes.RESPONSE_ERROR)
						|| res
								.equalsIgnoreCase(ResponseCodes.RESPONSE_BUSY) || res
								.equalsIgnoreCase(ResponseCodes.RESPONSE_INVALID)) {
					continue;
				}
				return res;
			}
			return null;
		}
		return mReceivedData;
	}

	@Override
	public void writeCipherCode(final String code) {
		if(!isConnected() ) {
			return;
		}
		
		if( writer == null ) {
			return;
		}
		
		// frameCipherCode, from the parent class, frames the command before the writer sends it.
		this.writer.writeData(frameCipherCode(code));
	}

	@Override
	public void onParseData(final String _dataResult) {
		mReceivedData = _dataResult;
		if (_dataResult != null && ((_dataResult.startsWith("23") && _dataResult.endsWith("23") && _dataResult.length() == 6) || _dataResult.equals(_clear) || _dataResult.endsWith(_enEnd))) {
			this.onPinPad(new PinPadEvent(_dataResult));
		} else {
			Iterator iter = this.blelisteners.iterator();
			while (iter.hasNext()) {
				BleListener listener = (BleListener) iter.next();
				listener.onParseData(_dataResult);
			}
		}
	}

	/**
	 * With false, only the flag is cleared and no listener is told.
	 */
	public final void onConnected(final boolean conn) {
		this.connected = conn;
		if( !conn ){
			return;
		}
		
		this._isManual = false;
		Iterator iter = this.blelisteners.iterator();
		while (iter.hasNext()) {
			BleListener listener = (BleListener) iter
					.next();
			listener.onConnected();
		}
	}

	/**
	 * Resets the frame buffer so that a half-received frame cannot join with data arriving after a
	 * reconnect.
	 */
	public final void onDisconnected() {
		this.connected = false;
		this.data.setLength(0);
		this.dataLen = -1;
		Iterator iter = this.blelisteners.iterator();
		while (iter.hasNext()) {
			BleListener listener = (BleListener) iter.next();
			listener.onDisconnect();
		}
	}

	private void onCardDected(final CardDetected status) {
		Iterator iter = this.blelisteners.iterator();
		while (iter.hasNext()) {
			BleListener listener = (BleListener) iter.next();
			listener.onCardDetected(status);
		}
	}

	/**
	 * _isManual is set before disconnecting, so it already holds when the disconnect callback
	 * runs.
	 */
	public void cancelConnect() {
		if (this.mScanning) {
			scanLeDevice(false);
		}
		this._isManual = true;
		mBLE.disconnect();
	}

	public void onPinPad(final PinPadEvent event) {
		Iterator iter = this.blelisteners.iterator();
		while (iter.hasNext()) {
			BleListener listener = (BleListener) iter.next();
			listener.onPinPad(event);
		}
	}

	/**
	 * Closes the GATT link but keeps mBLE and the writer, unlike close.
	 */
	public void onStop() {
		this._isManual = true;
		mBLE.close();
	}

	@Override
	public void onDestroy() {
		this._isManual = true;
		close();
	}
	
	/**
	 * Exceptions from closing are ignored. Since mBLE is nulled, init must run again to build a
	 * new manager.
	 */
	public synchronized void close() {
		this.writer = null;
		
		try{
			if(mBLE != null) {
				mBLE.close();
			}
		}catch(Exception e){			
		}
		mBLE = null;
	}

	/**
	 * Hex text of the frame being assembled. dataLen is its expected length in hex characters, or
	 * -1 while unknown.
	 */
	private StringBuffer data = new StringBuffer();
	private int dataLen = -1;

	/**
	 * Values are hex text. A frame starts with "25", and its next byte is a length in bytes that
	 * counts itself and the payload. For example "2503363f" has length 03, so dataLen is 6, and 8
	 * characters minus the 2-character marker equals 6, which completes the frame.
	 */
	public final void receiveData(String value) {
		// These removal patterns are checked before framing. They drop any partial frame and
		// cancel a running EMV operation.
		if (value.endsWith("2503ff3f2503373f") || value.equals("2503373f2503ff3f")) {
			this.onCardDected(CardDetected.REMOVED);
			this.data.setLength(0);
			this.dataLen = -1;
			if (this.isRunning()) {
				cancel();
			}

			return;
		} 
		
		// A fragment is kept only if it starts with "25" on an empty buffer, or if the buffer
		// already began with "25". Anything else is logged and dropped.
		if ( value.startsWith("25") && this.data.length() == 0  ) {
			this.data.append(value);
		} else {
			if ( this.data.length() > 0 && this.data.toString().startsWith("25")) {
				this.data.append(value);
			} else {
				Log.e(TAG, "无效数据:" + value);
				return;
			}
		}
		
		// The length is taken once, as soon as two bytes are buffered. A length byte of ff means
		// an extended frame: the next byte is added, so ff 10 gives (255 + 16) * 2 = 542
		// characters.
		if( this.dataLen <= 0 && this.data.length() >= 4 ) {
			this.dataLen = Integer.parseInt(this.data.substring(2, 4),16);
			if( this.dataLen == 0xff ) {
				this.dataLen += Integer.parseInt(this.data.substring(4, 6),16);
			} 
			this.dataLen = this.dataLen * 2;
		}
		
		// Short frames (under 0x1fe characters) end when the buffer minus the 2-character marker
		// matches dataLen, and their payload starts after the length byte.
		if( this.dataLen > 0 && this.dataLen < 0x1fe && this.dataLen == (this.data.length()-2) ) {
			// Insertion is reported after a 500 ms sleep on the receiving thread. The _magERR
			// ending is checked here, before checkValueForMag, because _magERR begins with the
			// _magE marker.
			if ( this.data.toString().equals("2503363f")) {
				try {
					Thread.sleep(500L);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				this.onCardDected(CardDetected.INSERTED);
			} else if (this.data.toString().equals("2503373f")) {
				this.onCardDected(CardDetected.REMOVED);
			} else if (this.data.toString().endsWith(this._magERR)) {
				this.onCardDected(CardDetected.MAGERR);
			} else {
				// Swipe data is extracted first, which can send SWIPED, and the same payload is
				// still passed on to onParseData.
				this.checkValueForMag(this.data.substring(4));
				this.onParseData(this.data.substring(4));
			}
			this.data.setLength(0);
			this.dataLen = -1;
			return;
		} 
		
		// Extended frames also skip the extra length byte: the completion check subtracts 4
		// characters and the payload starts at character 6.
		if( this.dataLen > 0 && this.dataLen >= 0x1fe && this.dataLen == (this.data.length()-4) ) {
			this.checkValueForMag(this.data.substring(6));
			this.onParseData(this.data.substring(6));
			this.data.setLength(0);
			this.dataLen = -1;
			return;
		} 
		
		// A buffer longer than its declared length is discarded, and null is passed on. The
		// polling caller treats null as no reply yet.
		if( this.dataLen > 0 && this.dataLen < 0x1fe && (this.data.length()-2) > this.dataLen ) {
			this.onParseData(null);
			this.data.setLength(0);
			this.dataLen = -1;
			return;
		}
		
		if( this.dataLen > 0 && this.dataLen >= 0x1fe && (this.data.length()-4) > this.dataLen ) {
			this.onParseData(null);
			this.data.setLength(0);
			this.dataLen = -1;
			return;
		}
	}

	/**
	 * Clears the track fields, then branches on the payload's trailing marker. _magP converts the
	 * hex to text and splits it into tracks. _magD first triple-DES-decodes the part before the
	 * marker, keeps the text in _magAllData, then splits it the same way. _magE and _magT only
	 * keep the raw part before the marker. Any exception, such as a missing delimiter, is logged
	 * and leaves the fields partly set.
	 */
	private void checkValueForMag(final String allValue) {
		if (allValue != null) {
			try {
				this._track1 = "";
				this._track2 = "";
				this._track3 = "";
				this._pan = "";
				this._exp = "";
				if (allValue.endsWith(this._magP)) {
					String compTemp = "";
					compTemp = StringUtils.covertHexToASCII(allValue);
					// Track 1 runs from "B" up to the first "?", and the PAN lies between "B" and
					// "^". For example "B123^X?;456=78?" gives track1 "B123^X", PAN "123" and
					// track2 "456=78".
					int index1 = compTemp.indexOf("B");
					int index;
					if (index1 >= 0) {
						index = compTemp.indexOf("?");
						int in = compTemp.indexOf("^");
						this._track1 = compTemp.substring(index1, index);
						this._pan = compTemp.substring(index1 + 1, in);
					}
					index1 = compTemp.indexOf(";");
					index = compTemp.indexOf(";99");
					// The first ";" is skipped as track 2 when it is the start of ";99". The PAN
					// falls back to track 2 up to "=" when track 1 gave none.
					if ((index1 >= 0) && (index1 != index)) {
						int in = compTemp.indexOf("?", index1);
						this._track2 = compTemp.substring(index1 + 1, in);
						if (this._pan.equals("")) {
							this._pan = compTemp.substring(index1 + 1,
									compTemp.indexOf("="));
						}
					}
					if (index >= 0) {
						int m = compTemp.lastIndexOf("?");
						// Track 3 starts at the "99" after ";" and stops one character before the
						// last "?". The _magD branch stops at the "?" itself.
						this._track3 = compTemp.substring(index + 1, m - 1);
					}
					this.onCardDected(CardDetected.SWIPED);
					return;
				}

				if (allValue.endsWith(this._magD)) {
					int dataIndex = allValue.indexOf(this._magD);
					String allData = allValue.substring(0, dataIndex);
					String tdesStr = MessageDigestUtils.decodeTripleDES(allData,
							"TRACK_DES_KEY_PLACEHOLDER");
					String hexStr = StringUtils.covertHexToASCII(tdesStr);
					this._magAllData = hexStr;
					int index1 = hexStr.indexOf("B");
					int index;
					if (index1 >= 0) {
						index = hexStr.indexOf("?");
						int in = hexStr.indexOf("^");
						this._track1 = hexStr.substring(index1, index);
						this._pan = hexStr.substring(index1 + 1, in);
					}
					index1 = hexStr.indexOf(";");
					index = hexStr.indexOf(";99");
					if ((index1 >= 0) && (index1 != index)) {
						int in = hexStr.indexOf("?", index1);
						this._track2 = hexStr.substring(index1 + 1, in);
						if (this._pan.equals("")) {
							this._pan = hexStr.substring(index1 + 1,
									hexStr.indexOf("="));
						}
					}
					if (index >= 0) {
						int m = hexStr.lastIndexOf("?");
						this._track3 = hexStr.substring(index + 1, m);
					}
					this.onCardDected(CardDetected.SWIPED);
					return;
				}

				if (allValue.endsWith(this._magE)) {
					int dataIndex = allValue.indexOf(this._magE);
					String allData = allValue.substring(0, dataIndex);
					this._magAllData = allData;
					this.onCardDected(CardDetected.SWIPED);
					return;
				}

				if (allValue.endsWith(this._magT)) {
					int dataIndex = allValue.indexOf(this._magT);
					String allData = allValue.substring(0, dataIndex);
					this._magAllData = allData;
					this.onCardDected(CardDetected.SWIPED);
					return;
				}
			} catch (Exception e) {
				e.printStackTrace();
				Log.d(TAG, "checkValueForMag", e);
			}
		}
	}

	private String _pan = "";
	private String _track1 = "";
	private String _track2 = "";
	private String _track3 = "";
	private String _exp = "";

	/**
	 * Markers are compared as hex text against the end of the payload, without conversion.
	 */
	private String _magT = "3f4d414754";
	private String _magE = "3f4d414745";
	private String _magP = "3f4d414750";
	private String _magD = "3f4d414744";
	private String _magERR = "3f4d4147455252";

	public String getMagPan() {
		return this._pan;
	}

	public String getTrack1Data() {
		return this._track1;
	}

	public String getTrack2Data() {
		return this._track2;
	}

	public String getTrack3Data() {
		return this._track3;
	}

	/**
	 * _exp is only ever set to "" in the shown code, so the result comes from the four characters
	 * after the first "=" in track 2. For example "456=2512..." gives "2512". Without an "=", null
	 * is returned.
	 */
	public String getMagExpDate() {
		if(!this._exp.equals("")) {
			return this._exp;
		}
		
		if(!this._track2.equals("") && this._track2!=null && this._track2.contains("=")) {
			int index = this._track2.indexOf("=") + 1;
			return this._track2.substring(index, index+4);
		}
		
		return null;
	}
	
	/**
	 * commit writes the flag synchronously, so the next init reads true into _loadFlag.
	 */
	public final void commitPreferences(){
        SharedPreferences.Editor editor = this._sp.edit();
        editor.putBoolean("hasLoad", true);
        editor.commit();
        this._loadFlag = true;
	}
	
	private String _magAllData = "";
	
	public String getMagAllData(){
		return this._magAllData;
	}
	
	/**
	 * Both values are compared by onParseData to pick out pin-pad events.
	 */
	private String _clear = "23fe23";  
	private String _enEnd = "3f50494e4b";
}
