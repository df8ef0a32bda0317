/*
 * Checked exception for device-management failures; its four constructors only pass an optional
 * message and cause to Exception.
 */
package com.teltario.dmlib.syncml.exception;

public class DMException extends Exception {
	
	private static final long serialVersionUID = -6583948518602293192L;
	

	public DMException() {
	}

	public DMException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public DMException(String detailMessage) {
		super(detailMessage);
	}

	public DMException(Throwable throwable) {
		super(throwable);
	}
}
