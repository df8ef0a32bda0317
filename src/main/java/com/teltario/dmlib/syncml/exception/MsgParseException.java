/*
 * Checked exception for failed message parsing; SyncMLMsgParser wraps XML pull-parser and I/O
 * errors in it as the cause, so callers handle a single type.
 */
package com.teltario.dmlib.syncml.exception;

public class MsgParseException extends Exception {
	
	private static final long serialVersionUID = 3041109630494738477L;

	public MsgParseException() {
	}

	public MsgParseException(String detailMessage) {
		super(detailMessage);
	}

	public MsgParseException(Throwable throwable) {
		super(throwable);
	}

	public MsgParseException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

}
