package com.symevan.emv;

/** A response APDU: its data, the data's length and the status words SW1 (SWA) and SW2 (SWB). */
public class Apdu_Resp {
	private byte[] dataOut;
	private short lenOut;
	private byte swa;
	private byte swb;

	public byte[] getDataOut() {
		return dataOut;
	}

	public void setDataOut(byte[] dataOut) {
		this.dataOut = dataOut;
	}

	public short getLenOut() {
		return lenOut;
	}

	public void setLenOut(short lenOut) {
		this.lenOut = lenOut;
	}

	public byte getSWA() {
		return swa;
	}

	public void setSWA(byte swa) {
		this.swa = swa;
	}

	public byte getSWB() {
		return swb;
	}

	public void setSWB(byte swb) {
		this.swb = swb;
	}
}
