/*
 * Checked exception whose single constructor takes a message string.
 */
package com.teltario.cm.exception;

public class ProvisioningException extends Exception {

    private static final long serialVersionUID = 1L;

    public ProvisioningException(String string) {
        super(string);
    }
}
