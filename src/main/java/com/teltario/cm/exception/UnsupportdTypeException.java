/*
 * Checked exception that can be built with or without a message.
 */
package com.teltario.cm.exception;

public class UnsupportdTypeException extends Exception {
    private static final long serialVersionUID = -2335776109254496357L;

    public UnsupportdTypeException() {
    }

    public UnsupportdTypeException(String pMsg) {
        super(pMsg);
    }
}
