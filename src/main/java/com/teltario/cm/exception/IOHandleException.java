/*
 * Checked exception with an optional detail message and a fixed serialVersionUID.
 */
package com.teltario.cm.exception;

public class IOHandleException extends Exception {

    private static final long serialVersionUID = -2951666194185396831L;

    public IOHandleException() {
        super();
    }

    public IOHandleException(String detailMessage) {
        super(detailMessage);
    }

}
