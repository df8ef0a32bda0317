/*
 * Builds the registration message and sends it through TaskWrite. The message is REGISTER:, the
 * client id, the separator, a derived password and the terminator. After the write, the channel
 * switches to non-blocking mode and is registered with the selector for reads. A TaskRead is
 * attached there to parse incoming messages. Write failures pass through as
 * ChannelClosedException, and selector setup errors become TaskFailedException.
 */
package com.teltario.cm.push.task;

import android.content.Context;

import com.teltario.cm.push.protocol.Protocol;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.commons.codec.binary.Base64;

public class TaskRegister extends TaskWrite {
    
    /**
     * Returns the MD5 of the string's default-charset bytes as standard Base64. The 16 digest
     * bytes encode to 24 characters ending in "==".
     */
    private static String getHash(String proxyPW) throws NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("MD5");
        md.update(proxyPW.getBytes());
        return new String(Base64.encodeBase64(md.digest()));
    }

    // Base64 MD5 of the joined parts, with '+' and '/' replaced and trailing padding stripped
    private static String getSecretPW(String random, String instanceId, String random2) {
        String originStr = random + instanceId + random2;
        // Stays null if MD5 is unavailable.
        String result = null;
        try {
            result = TaskRegister.getHash(originStr);
            result = result.replace("+", "m");
            result = result.replace("/", "f");
            if (result.endsWith("==")) {
                result = result.substring(0, result.length() - 2);
            } else if (result.endsWith("=")) {
                result = result.substring(0, result.length() - 1);
            }
        } catch (NoSuchAlgorithmException ex) {
            ex.printStackTrace();
        }
        
        return result;
    }

    private static String getSecretPW(String random, String instanceId) {
        return getSecretPW(random, instanceId, "SECRET_SALT_PLACEHOLDER");
    }
    
    public TaskRegister(String clientId, SocketChannel channel, Selector selector, Context context) {
        // The superclass builds a SEND buffer from the client id, and the next line replaces it,
        // so REGISTER is what gets written.
        super(clientId, clientId, channel, selector, context);
        mMessage = ByteBuffer.wrap((Protocol.REGISTER.message() + clientId + Protocol.MESSAGE_SEPARATOR.message()
                + TaskRegister.getSecretPW("SECRET_PREFIX_PLACEHOLDER", clientId) + Protocol.MESSAGE_END.message()).getBytes());
    }

    public void executeTask() throws TaskFailedException, ChannelClosedException {
        try {
            super.executeTask();
            // The blocking write must finish first. The channel must be non-blocking before
            // selector registration, or register throws IllegalBlockingModeException.
            mChannel.configureBlocking(false);
            // The TaskRead travels as the key's attachment, keeping the client id and context with
            // the channel.
            mChannel.register(mSelector, SelectionKey.OP_READ, new TaskRead(mClientId, mChannel, mContext));
        } catch (ClosedChannelException e) {
            throw new TaskFailedException("ClosedChannelException while register ", e);
        } catch (TaskFailedException e) {
            throw new TaskFailedException("TaskFailedException while register ", e);
        } catch (IOException e) {
            throw new TaskFailedException("IOException while register ", e);
        }
    }
}
