/*
 * A background thread that keeps one non-blocking socket connection to a push server. run resolves
 * the host and connects through TaskConnection, which works on the shared selector. It then loops
 * on select: keys whose attachment is a TaskRead are executed, and a select that returns no keys
 * triggers an empty TaskWrite. stop_client sets the stop flag and wakes the selector. When the
 * loop ends or an exception escapes, the channel and selector are closed and the push service is
 * stopped.
 */
package com.teltario.cm.push;

import android.content.Context;
import android.text.TextUtils;

import com.teltario.cm.push.task.ChannelClosedException;
import com.teltario.cm.push.task.Task;
import com.teltario.cm.push.task.TaskConnection;
import com.teltario.cm.push.task.TaskFailedException;
import com.teltario.cm.push.task.TaskRead;
import com.teltario.cm.push.task.TaskWrite;
import com.teltario.cm.util.CMLog;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.channels.spi.SelectorProvider;
import java.util.Iterator;

public class NioClient3 extends Thread {

	private Selector mSelector;	
	private InetAddress mRemoteAddress;
	private SocketChannel mSocketChannel;
	private Context mContext;

	private boolean mStopThread = false;
	private String mRemoteHost;
	private int mRemotePort;
	private String mId;

	private static int READ_TIMEOUT = 1000 * 60 * 30; // 30 minutes

	/**
	 * Rejects an empty host or a port outside 1–65535 with IllegalArgumentException. Opening the
	 * selector here can throw IOException, which PushService catches.
	 */
	public NioClient3(Context pCtx, String pId, String pHost, int pPort) throws IOException {
		if (TextUtils.isEmpty(pHost))
			throw new IllegalArgumentException("host is null");
		if (pPort < 1 || pPort > 65535)
			throw new IllegalArgumentException("port out of range");
		mSelector = this.initSelector();
		mRemoteHost = pHost;
		mRemotePort = pPort;
		mId = pId;
		mContext = pCtx;
	}

	@Override
	public void run() {
		try {
			mRemoteAddress = InetAddress.getByName(mRemoteHost);
			// connect remote server
			addClient(mId, mRemoteAddress, mRemotePort);
			while (!mStopThread) {
				// Returns 0 after 1,800,000 ms (30 minutes) with no ready keys, or earlier after
				// the wakeup from stop_client. In both cases the empty write below runs before the
				// stop flag is checked again.
				int selectedCount = mSelector.select(READ_TIMEOUT);
				if (selectedCount <= 0) {
					// nothing selected within the timeout: send an empty write
					new TaskWrite(mId, "", mSocketChannel, mSelector, mContext).executeTask();
					continue;
				}
				Iterator<SelectionKey> selectedKeys = mSelector.selectedKeys()
						.iterator();
				while (selectedKeys.hasNext()) {
					SelectionKey key = selectedKeys.next();
					// The selector never clears its selected set itself, so a key left in it would
					// be handled again after the next select.
					selectedKeys.remove();

					if (!key.isValid()) {
						CMLog.logD(this, "!key.isValid()");
						continue;
					}

					if (key.isConnectable()) {
					}

					if (key.isReadable()) {
						Object o = key.attachment();
						// Only TaskRead attachments run; a readable key carrying any other
						// attachment is skipped.
						if (o instanceof TaskRead) {
							Task t = (Task) o;
							t.executeTask();
						}
					}

					if (key.isWritable()) {
					}
				}
			}
		} catch (Exception e) {
			CMLog.logE(TAG, "NioClient thread get exception e: " + e.getMessage(), e);
		} finally {
			if (mSocketChannel != null) {
				try {
					mSocketChannel.close();
				} catch (IOException e) {
					CMLog.logE(TAG, "close socketchannel get exception e:"
							+ e.getMessage(), e);
				}
			}
			if (mSelector != null) {
				try {
					mSelector.close();
				} catch (IOException e) {
					CMLog.logE(TAG, "close selector get exception e:"
							+ e.getMessage(), e);
				}
			}
		}
		// Runs after both a requested stop and a failure, so the push service is stopped either
		// way.
		PushUtil.stopPushService(mContext);
	}

	private Selector initSelector() throws IOException {
		return SelectorProvider.provider().openSelector();
	}

	/**
	 * Connects to the push server and keeps the resulting channel.
	 * 
	 * @throws ChannelClosedException
	 * @throws TaskFailedException
	 */
	private void addClient(String pId, InetAddress pAddress, int pPort)
			throws ChannelClosedException, TaskFailedException {
		TaskConnection tc = new TaskConnection(pId, pAddress, pPort, mSelector, mContext);
		tc.executeTask();
		mSocketChannel = tc.getSocketChannel();
		CMLog.logD(TAG, "addClient: " + pId);
	}

	public boolean start_client() {
		this.start();
		return true;
	}

	public void stop_client() {
		mStopThread = true;
		if (mSelector != null)
			mSelector.wakeup();
	}

	private static final String TAG = "NioClient3";

}
