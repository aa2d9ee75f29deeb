package com.symevan.emv;

import android.content.Context;

import com.symevan.ApduLoop;
import com.symevan.Settings;

/**
 * Base of the reader handlers. The EMV kernel, running on a thread of its own, hands APDUs to
 * transmitApdu; the first one starts an ApduLoop, which relays each APDU to the reader and hands
 * the reply back. The process runs until finishProcess or cancel, a time-out, or the reader
 * powering off; status then says how it ended.
 */
public abstract class EMVHandler {

	public volatile boolean whileFlag = false;
	public volatile boolean cancelFlag = false;
	public volatile boolean verfityFlag = false;
	public volatile boolean sendFlag = false;
	public volatile int status = EMVConstants.EMV_SUCCESS;
	public boolean isBlueTooth = false;
	public boolean isUsbOTG = false;
	public Settings settings;

	protected Context context;
	private boolean showAPDU = false;
	private Apdu_Send apduCommand;
	private Apdu_Resp apduResult;

	public EMVHandler(Context context) {
		this.context = context;
		this.settings = new Settings(this);
	}

	public abstract int getRetryCount();

	public abstract void setRetryCount(int count);

	public abstract int getTimeout();

	public abstract void setTimeout(int timeout);

	public abstract boolean isConnected();

	public abstract boolean isDebug();

	public abstract void setDebug(boolean state);

	public abstract boolean isPowerOn();

	public abstract String getDataWithCipherCode(String code);

	public abstract void writeCipherCode(String code);

	public abstract void onParseData(String data);

	public abstract void onDestroy();

	/** A command as the reader takes it: "02", the code, and the XOR of the code's bytes. */
	protected static String frameCipherCode(String spacedCode) {
		String code = spacedCode.replaceAll(" ", "");
		int checksum = 0;
		for (int i = 0; i < code.length(); i += 2) {
			checksum ^= Integer.parseInt(code.substring(i, i + 2), 16);
		}
		return "02" + code + (checksum < 0x10 ? "0" : "") + Integer.toHexString(checksum);
	}

	public boolean isShowAPDU() {
		return showAPDU;
	}

	public void setShowAPDU(boolean showAPDU) {
		this.showAPDU = showAPDU;
	}

	public void setBlueTooth(boolean blueTooth) {
		this.isBlueTooth = blueTooth;
	}

	/**
	 * Called on the EMV thread: sends the APDU and waits for the reader's reply. Null when the
	 * process ended first (time-out, cancel, reader off).
	 */
	public synchronized Apdu_Resp transmitApdu(Apdu_Send apdu) {
		apduResult = null;
		apduCommand = apdu;
		if (!whileFlag) {
			whileFlag = true;
			cancelFlag = false;
			status = EMVConstants.EMV_SUCCESS;
			final ApduLoop loop = new ApduLoop(this);
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						loop.run();
					} finally {
						finishProcess();
					}
				}
			}).start();
		}
		while (apduResult == null && whileFlag) {
			try {
				wait();
			} catch (InterruptedException e) {
				break;
			}
		}
		return apduResult;
	}

	/** The APDU waiting to be sent, taken by the loop; null when there is none. */
	public synchronized Apdu_Send getApduCommand() {
		Apdu_Send command = apduCommand;
		apduCommand = null;
		return command;
	}

	public synchronized void setApduResult(Apdu_Resp result) {
		apduResult = result;
		notifyAll();
	}

	/** A reply is hex holding at least the two status bytes. */
	public boolean checkResponse(String res) {
		if (res == null) return false;
		String hex = res.replaceAll(" ", "");
		return hex.length() >= 4 && hex.length() % 2 == 0 && hex.matches("[0-9a-fA-F]+");
	}

	/** Ends the process; the EMV thread stops waiting. */
	public synchronized void finishProcess() {
		whileFlag = false;
		notifyAll();
	}

	public boolean isRunning() {
		return whileFlag;
	}

	public void cancel() {
		if (whileFlag) status = EMVConstants.EMV_CANCEL;
		cancelFlag = true;
		finishProcess();
	}
}
