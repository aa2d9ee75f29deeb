package com.symevan.enums;

/** The outcome of BleHandler.init(). */
public enum BleInitStatus {
	SUCCESS,
	UNSUPPORTED,
	INITFAIL
}
