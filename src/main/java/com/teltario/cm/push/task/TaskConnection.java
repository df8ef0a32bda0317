/*
 * Opens a blocking TCP connection to the push server, then runs a registration task over it. That
 * task writes the register message and hands the channel to the selector for reads. On success the
 * stored push retry index is reset to 0. An IOException is logged and rethrown as
 * TaskFailedException. The opened channel is kept for later calls to getSocketChannel.
 */
package com.teltario.cm.push.task;

import android.content.Context;

import com.teltario.cm.push.PushRegistryManager;
import com.teltario.cm.util.CMLog;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;

public class TaskConnection implements Task {
    protected String mClientId;
    protected InetAddress mHostAddress;
    protected int mPort;
    protected Selector mSelector;
    protected Context mContext;
    protected SocketChannel mSocketChannel;

    public TaskConnection(String clientId, InetAddress hostAddress, int port, Selector selector, Context context) {
        mClientId = clientId;
        mHostAddress = hostAddress;
        mPort = port;
        mSelector = selector;
        mContext = context;
    }

    private SocketChannel initiateConnection() throws IOException {
        SocketChannel socketChannel = SocketChannel.open();
        // The connect below blocks until it completes, since the channel is still in blocking mode
        // here.
        socketChannel.socket().setSoTimeout(0);
        socketChannel.connect(new InetSocketAddress(this.mHostAddress, this.mPort));
    	
        return socketChannel;
    }

    public void executeTask() throws TaskFailedException, ChannelClosedException {
        try {
            mSocketChannel = initiateConnection();
            TaskRegister tr = new TaskRegister(mClientId,mSocketChannel,mSelector,mContext);            
            tr.executeTask();
            // Reached only after registration succeeded, so a failed attempt leaves the retry
            // index as it was.
            PushRegistryManager.setPushRetryIndex(mContext, 0);
        } catch (IOException e) {
            CMLog.logE("TaskConnection", "execute TaskConnection but get IOException: " + e.getMessage(),e);
            throw new TaskFailedException("execute TaskConnection but get IOException", e);
        }
    }
    
    /**
     * Null until executeTask has opened a channel.
     */
    public SocketChannel getSocketChannel(){
    	return mSocketChannel;
    }
}
