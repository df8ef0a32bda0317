/*
 * Checked exception with no message; only the default constructor exists.
 */
package com.teltario.cm.exception;

public class PortOutOfRangeException extends Exception {
    private static final long serialVersionUID = 1L;
}
