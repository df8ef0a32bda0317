/*
 * Checked exception offering only the implicit no-argument constructor.
 */
package com.teltario.cm.exception;

public class OperatorNotAllowException extends Exception {
    private static final long serialVersionUID = 1L;
}
