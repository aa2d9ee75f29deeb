package com.symevan.ble;

/** A frame from the reader's pin pad, as hex. */
public class PinPadEvent {
	private final String data;

	public PinPadEvent(String data) {
		this.data = data;
	}

	public String getData() {
		return data;
	}
}
