/*
 * Checked exception for a failed push task, keeping its message and cause.
 */
package com.teltario.cm.push.task;

public class TaskFailedException extends Exception {
    private static final long serialVersionUID = 1L;

    public TaskFailedException(String msg, Throwable e) {
        super(msg, e);
    }
}
