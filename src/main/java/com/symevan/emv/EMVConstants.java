package com.symevan.emv;

/** The status an EMV process ends with. */
public final class EMVConstants {
	public static final int EMV_SUCCESS = 0;
	public static final int EMV_TIME_OUT = 1;
	public static final int EMV_CANCEL = 2;
}
