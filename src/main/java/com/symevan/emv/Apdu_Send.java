package com.symevan.emv;

/** A command APDU: the CLA INS P1 P2 header and its data. */
public class Apdu_Send {
	private final byte[] command;
	private final byte[] dataIn;

	public Apdu_Send(byte[] command, byte[] dataIn) {
		this.command = command;
		this.dataIn = dataIn == null ? new byte[0] : dataIn;
	}

	public byte[] getCommand() {
		return command;
	}

	public short getLC() {
		return (short) dataIn.length;
	}

	public byte[] getDataIn() {
		return dataIn;
	}
}
