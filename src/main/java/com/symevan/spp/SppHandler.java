/*
 * Talks to a reader over an RFCOMM socket by sending framed hex commands. connect starts a thread
 * that turns every read into hex, stores it as the latest reply and passes it to the listeners.
 * getDataWithCipherCode writes a command and polls that latest reply until one arrives, trying
 * again on the reader's error, busy and invalid codes. close shuts the socket, which ends the
 * reading thread.
 */
package com.symevan.spp;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.util.Log;

import com.symevan.ResponseCodes;
import com.symevan.emv.EMVHandler;
import com.symevan.utils.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A reader on a Bluetooth serial (RFCOMM) link. A reading thread hands each frame the reader
 * sends, as lowercase hex without spaces, to onParseData and the listeners.
 */
public class SppHandler extends EMVHandler {

	public static String TAG = "SppHandler";
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	/**
	 * A copy-on-write list lets the reading thread iterate over the listeners while other threads
	 * add to it.
	 */
	private final List<SppListener> sppListeners = new CopyOnWriteArrayList<SppListener>();
	private BluetoothSocket socket;
	private Thread readThread;
	private volatile boolean connected = false;
	/**
	 * Written by the reading thread and polled by getDataWithCipherCode; null means no reply has
	 * come yet.
	 */
	private volatile String mReceivedData = null;
	/**
	 * Counts the attempts after the first, so 1 gives two writes; timeout below is in seconds per
	 * attempt.
	 */
	private int retryCount = 1;
	private int timeout = 3;
	private boolean _debug = false;

	public SppHandler(Context context) {
		super(context);
	}

	public void addSppListener(SppListener listener) {
		sppListeners.add(listener);
	}

	@Override
	public int getRetryCount() {
		return retryCount;
	}

	@Override
	public void setRetryCount(int count) {
		this.retryCount = count;
	}

	@Override
	public int getTimeout() {
		return timeout;
	}

	@Override
	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	@Override
	public boolean isConnected() {
		return connected;
	}

	@Override
	public boolean isDebug() {
		return _debug;
	}

	@Override
	public void setDebug(boolean state) {
		this._debug = state;
	}

	@Override
	public boolean isPowerOn() {
		return isConnected();
	}

	/**
	 * Opens the serial link; the listeners hear onConnected, or nothing when it fails. Does nothing
	 * when connected: onStart and onResume of ePNBTiMixPay both ask.
	 */
	public synchronized void connect(BluetoothDevice device) {
		if (connected) {
			return;
		}
		final InputStream in;
		try {
			socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
			socket.connect();
			in = socket.getInputStream();
		} catch (IOException e) {
			Log.e(TAG, "connect failed", e);
			return;
		}
		// Set only after the socket has connected, so a failed connect can be tried again.
		connected = true;
		readThread = new Thread(new Runnable() {
			@Override
			public void run() {
				byte[] buffer = new byte[1024];
				try {
					for (int n; (n = in.read(buffer)) != -1; ) {
						// Each read becomes one frame, so a reply split across reads reaches
						// onParseData in pieces.
						onParseData(StringUtils.convertBytesToHex(Arrays.copyOf(buffer, n)));
					}
				} catch (IOException e) {
					if (_debug) Log.d(TAG, "read ended: " + e);
				}
				connected = false;
				for (SppListener listener : sppListeners) {
					listener.onDisconnect();
				}
			}
		});
		readThread.start();
		// Listeners hear onConnected only after the reading thread has started, so data can reach
		// them first.
		for (SppListener listener : sppListeners) {
			listener.onConnected();
		}
	}

	@Override
	public String getDataWithCipherCode(String code) {
		// With retryCount 1 this tries twice, and it stops early if the link drops.
		for (int i = retryCount + 1; i > 0 && isConnected(); i--) {
			mReceivedData = null;
			writeCipherCode(code);
			// Polls every 20 ms: a timeout of 3 allows 150 polls, about 3 seconds.
			for (int j = 0; j < timeout * 1000 && mReceivedData == null; j += 20) {
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
				}
			}
			String res = mReceivedData;
			// The reader's error, busy and invalid replies, matched without regard to case, lead
			// to another attempt instead of being returned.
			if (res != null && !res.equalsIgnoreCase(ResponseCodes.RESPONSE_ERROR)
					&& !res.equalsIgnoreCase(ResponseCodes.RESPONSE_BUSY)
					&& !res.equalsIgnoreCase(ResponseCodes.RESPONSE_INVALID)) {
				return res;
			}
		}
		// Null when every attempt timed out or was rejected, or when the link went down.
		return null;
	}

	@Override
	public void writeCipherCode(String code) {
		if (!connected) {
			return;
		}
		try {
			OutputStream out = socket.getOutputStream();
			// A code of "01 02" is sent as the bytes 02 01 02 03: the start byte, the code, then
			// the XOR of the code's bytes.
			out.write(StringUtils.convertHexToBytes(frameCipherCode(code)));
			out.flush();
		} catch (IOException e) {
			Log.e(TAG, "write failed", e);
		}
	}

	@Override
	public void onParseData(String data) {
		mReceivedData = data;
		for (SppListener listener : sppListeners) {
			listener.onParseData(data);
		}
	}

	/** Closes the link; the reading thread ends and the listeners hear onDisconnect. */
	public synchronized void close() {
		if (socket == null) {
			return;
		}
		try {
			socket.close();
		} catch (IOException e) {
			Log.e(TAG, "close failed", e);
		}
		socket = null;
		if (readThread != null) readThread.interrupt(); // none when no connect has succeeded
	}

	@Override
	public void onDestroy() {
		close();
		sppListeners.clear();
	}
}
