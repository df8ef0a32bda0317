/*
 * Reads bytes from a push channel and buffers them until a message ends in the terminator. Each
 * complete SEND message becomes a broadcast intent for this app. Each executeTask call performs
 * one read, and partial data stays in mIncomingData until a later call completes it. A peer close
 * surfaces as ChannelClosedException, and other read errors as TaskFailedException.
 */
package com.teltario.cm.push.task;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.teltario.cm.push.PushUtil;
import com.teltario.cm.push.protocol.Protocol;
import com.teltario.cm.util.CMLog;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

public class TaskRead implements Task {
    protected SocketChannel mChannel;
    protected String mClientId;
    /**
     * Received text that does not yet end in a terminator, carried over between reads.
     */
    protected String mIncomingData;
    protected Context mContext;

    /**
     * One name/value slot; either field stays null if its tag never arrives.
     */
    private class NVPair{
        String name;
        String value;
    }
    public TaskRead(String clientId, SocketChannel channel, Context context) {
        mChannel = channel;
        mClientId = clientId;
        mIncomingData = "";
        mContext = context;
    }

	/**
	 * Messages without the SEND prefix are dropped.
	 */
	private void handleMessage(String message) {
		if (message != null) {
            if (message.startsWith(Protocol.SEND.message())) {
                handleSendCommand(message.substring(Protocol.SEND.length()));
            }
		}
	}

	/**
	 * Splits the body on the separator and sorts each segment by its tag prefix. A repeated tag
	 * overwrites the earlier value, except CATEGORY, which adds another category, and untagged
	 * segments are ignored.
	 */
	private void handleSendCommand(String pureMessage) {
        CMLog.logD("TaskRead","Send Message " + pureMessage);
        
        String[] msgs = pureMessage.split(Protocol.MESSAGE_SEPARATOR.message());
        Intent intent = new Intent();
        // Slots 0 to 3 hold the N1/V1 to N4/V4 pairs, created by whichever half arrives first.
        NVPair[] nvp = new NVPair[4];
        boolean pack0Mode = false;

        for (int i = 0; i < msgs.length; i++) {
            if (msgs[i].startsWith(Protocol.ACTION.message())) {
                intent.setAction(msgs[i].substring(Protocol.ACTION.length())); 
            } else if (msgs[i].startsWith(Protocol.CATEGORY.message())) {
                intent.addCategory(msgs[i].substring(Protocol.CATEGORY.length()));
            } else if (msgs[i].startsWith(Protocol.MESSAGE_TIME.message())) {
                intent.putExtra("push_time",msgs[i].substring(Protocol.MESSAGE_TIME.length()));
            }else if (msgs[i].startsWith(Protocol.PACK0.message())) {
                intent.putExtra("package0", msgs[i].substring(Protocol.PACK0.length()));
                pack0Mode = true;
            }else if (msgs[i].startsWith(Protocol.PACKAGE0.message())) {
                intent.putExtra("package0", msgs[i].substring(Protocol.PACKAGE0.length()));
                pack0Mode = true;
            }else if (msgs[i].startsWith(Protocol.N1.message())) {
                if (nvp[0] == null){
                    nvp[0] = new NVPair();
                }
                nvp[0].name = msgs[i].substring(Protocol.N1.length());
            }else if (msgs[i].startsWith(Protocol.V1.message())) {
                if (nvp[0] == null){
                    nvp[0] = new NVPair();
                }
                nvp[0].value = msgs[i].substring(Protocol.V1.length());
            }else if (msgs[i].startsWith(Protocol.N2.message())) {
                if (nvp[1] == null){
                    nvp[1] = new NVPair();
                }
                nvp[1].name = msgs[i].substring(Protocol.N2.length());
            }else if (msgs[i].startsWith(Protocol.V2.message())) {
                if (nvp[1] == null){
                    nvp[1] = new NVPair();
                }
                nvp[1].value = msgs[i].substring(Protocol.V2.length());
            }else if (msgs[i].startsWith(Protocol.N3.message())) {
                if (nvp[2] == null){
                    nvp[2] = new NVPair();
                }
                nvp[2].name = msgs[i].substring(Protocol.N3.length());
            }else if (msgs[i].startsWith(Protocol.V3.message())) {
                if (nvp[2] == null){
                    nvp[2] = new NVPair();
                }
                nvp[2].value = msgs[i].substring(Protocol.V3.length());
            }else if (msgs[i].startsWith(Protocol.N4.message())) {
                if (nvp[3] == null){
                    nvp[3] = new NVPair();
                }
                nvp[3].name = msgs[i].substring(Protocol.N4.length());
            }else if (msgs[i].startsWith(Protocol.V4.message())) {
                if (nvp[3] == null){
                    nvp[3] = new NVPair();
                }
                nvp[3].value = msgs[i].substring(Protocol.V4.length());
            }
        }
		
        // With a package tag, pairs become extras under their own names and the sent action is
        // dropped. Without it, pairs go under the keys n1/v1 to n4/v4 and the action is kept as
        // "act". Example: "ACTION:a;;N1:k;;V1:x" gives n1=k, v1=x, act=a.
        if (pack0Mode){
            for (int i = 0; i < 4; i++) {
                // Empty names or values are skipped here, while putExtra rejects only null.
                if (nvp[i] != null && !TextUtils.isEmpty(nvp[i].name) && !TextUtils.isEmpty(nvp[i].value)) {
                        intent.putExtra(nvp[i].name,nvp[i].value);
                }
            }
            intent.setAction("com.teltario.android.push.intent.RECEIVE");
        } else {
            putExtra(intent,nvp[0],"n1","v1"); 
            putExtra(intent,nvp[1],"n2","v2");
            putExtra(intent,nvp[2],"n3","v3");
            putExtra(intent,nvp[3],"n4","v4");
        
            // Read before the next line overwrites the action; with no ACTION segment, act is
            // null.
            intent.putExtra("act", intent.getAction());
            intent.setAction("com.teltario.android.push.intent.RECEIVE");
        }
        // Limits delivery to this app's own package.
        intent.setPackage(mContext.getPackageName());
		PushUtil.sendBroadcast(mContext, intent);		
	}
	
	/**
	 * Adds both keys only for a complete pair; a half pair adds nothing.
	 */
	private void putExtra (Intent intent,NVPair nvp,String n,String v) {
	    if (nvp != null && nvp.name != null && nvp.value != null) {
	        intent.putExtra(n, nvp.name);
	        intent.putExtra(v, nvp.value);
	    }
	}

    /**
     * Decodes with the platform default charset, appends the text, and handles every complete
     * message in order. Example: buffered "SEND:X;;END;;SE" handles "SEND:X" and keeps "SE", then
     * finds no terminator and stops.
     */
    private void onRead(ByteBuffer readBuffer, int bytesRead) {
        String data = new String(readBuffer.array(), 0, bytesRead);
        mIncomingData += data;
        while (true) {
            int pos = mIncomingData.indexOf(Protocol.MESSAGE_END.message());
            if (pos != -1) {
                String message = mIncomingData.substring(0, pos);
                mIncomingData = (pos == mIncomingData.length() - 1) ? "" : mIncomingData
                        .substring(pos + Protocol.MESSAGE_END.length());
                handleMessage(message);
            } else {
                if (mIncomingData.length() > 0) {
                    CMLog.logV("TaskRead", "_incomingData: " + mIncomingData + " has no MESSAGE_END");
                }
                break;
            }
        }
    }

	/**
	 * Reads until the 256-byte buffer fills or a read returns 0 or -1, so one call takes at most
	 * 256 bytes.
	 */
	private void read() throws IOException, ChannelClosedException {
        
        ByteBuffer readBuffer = ByteBuffer.allocate(256);
        
        int numRead = 0;
        int readAmount = 0;
        
        while (readBuffer.hasRemaining() && (readAmount = mChannel.read(readBuffer)) > 0) {
            numRead += readAmount;
        }
        
        // Bytes that arrived before end of stream are handled now, and the close is seen on a
        // later call.
        if (numRead > 0) {
            readBuffer.flip();
            onRead(readBuffer, numRead);
            readBuffer.compact();
        } else if (readAmount == -1) {
            CMLog.logD("TaskRead", "peer closed read channel");
            // Closing the channel also cancels its selector registrations.
            mChannel.close();
            throw new ChannelClosedException();
        }
	}

    /**
     * Read errors become TaskFailedException; ChannelClosedException passes through unchanged.
     */
    public void executeTask() throws TaskFailedException, ChannelClosedException {
        try {
            read();
        } catch (IOException e) {
            throw new TaskFailedException("I/O exception while read message: ", e);
        }
    }
}
