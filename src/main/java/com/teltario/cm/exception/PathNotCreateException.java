/*
 * Checked exception without any message constructor, only the default.
 */
package com.teltario.cm.exception;

public class PathNotCreateException extends Exception {
    private static final long serialVersionUID = 1L;
}
