/*
 * Narrower SyncMLException for a SyncML element that is not supported; the Status constructor can
 * throw it, and Add.execute logs it.
 */
package com.teltario.dmlib.syncml.exception;

public class SyncMLElementNotSupportException extends SyncMLException {

	private static final long serialVersionUID = 9102360486841640012L;

	public SyncMLElementNotSupportException() {
	}

	public SyncMLElementNotSupportException(String detailMessage) {
		super(detailMessage);
	}
}
