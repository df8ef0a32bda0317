/*
 * Checked exception the tasks throw when the peer closes the socket channel or a write to it
 * fails.
 */
package com.teltario.cm.push.task;

import java.io.IOException;

public class ChannelClosedException extends Exception {
    private static final long serialVersionUID = -845537443153685341L;

    public ChannelClosedException(String msg, IOException e) {       
        super(msg,e);
    }
    
    public ChannelClosedException(String msg) {
        super(msg);
    }

    public ChannelClosedException() {
    }
}
