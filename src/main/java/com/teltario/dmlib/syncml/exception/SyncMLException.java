/*
 * Checked base exception for SyncML message errors, with the usual message and cause constructors;
 * SyncMLElementNotSupportException extends it so callers can catch both together.
 */
package com.teltario.dmlib.syncml.exception;

public class SyncMLException extends Exception {

	private static final long serialVersionUID = -3600498750309412966L;

	public SyncMLException() {
	}

	public SyncMLException(String detailMessage) {
		super(detailMessage);
	}

	public SyncMLException(Throwable throwable) {
		super(throwable);
	}

	public SyncMLException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

}
