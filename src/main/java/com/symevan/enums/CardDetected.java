package com.symevan.enums;

/** What the reader reports of a card. */
public enum CardDetected {
	INSERTED,
	REMOVED,
	SWIPED,
	MAGERR
}
