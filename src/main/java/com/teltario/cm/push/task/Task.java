/*
 * One unit of push socket work, run by executeTask.
 */
package com.teltario.cm.push.task;

public interface Task {
    public void executeTask() throws TaskFailedException, ChannelClosedException;
}
