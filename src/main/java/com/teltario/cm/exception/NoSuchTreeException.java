/*
 * Checked exception with only the default no-message constructor.
 */
package com.teltario.cm.exception;

public class NoSuchTreeException extends Exception {
    private static final long serialVersionUID = 1L;
}
