/*
 * Checked exception whose only constructor takes a message string.
 */
package com.teltario.cm.exception;

public class DMInvalidException extends Exception {
    private static final long serialVersionUID = 1L;

    public DMInvalidException(String error) {
        super(error);
    }
}
