/*
 * Frames a text payload as SEND:, the payload and the terminator, and writes the whole frame to
 * the channel in one executeTask call.
 */
package com.teltario.cm.push.task;

import android.content.Context;

import com.teltario.cm.push.protocol.Protocol;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;

public class TaskWrite implements Task {
    protected ByteBuffer mMessage;
    protected SocketChannel mChannel;
    protected Selector mSelector;
    protected String mClientId;
    protected Context mContext;
    
    public TaskWrite(String clientId, String message, SocketChannel channel, Selector selector, Context context)
    {
        mMessage = ByteBuffer.wrap((Protocol.SEND.message() +message+ Protocol.MESSAGE_END.message())
                .getBytes());
        mChannel = channel;
        mSelector = selector;
        mClientId = clientId;
        mContext = context;
    }
    
    public void executeTask() throws TaskFailedException, ChannelClosedException {
        try {
            // A single write may take only part of the buffer, so this loops until the position
            // reaches the limit. A second call then writes nothing.
            while (mMessage.hasRemaining())
                mChannel.write(mMessage);
        } catch (IOException e) {
            // Any write error is reported as a closed channel.
            throw new ChannelClosedException("I/O exception while processing the message: " + mMessage, e);            
        }
    }
}
