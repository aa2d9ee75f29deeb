package com.symevan;

/** The reader's reply payloads (hex) that getDataWithCipherCode tries again on. */
public final class ResponseCodes {
	public static final String RESPONSE_ERROR = "453f";
	public static final String RESPONSE_BUSY = "423f";
	public static final String RESPONSE_INVALID = "493f";
}
