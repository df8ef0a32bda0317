/*
 * Builds the client's reply to each received server package in a DM session. handlePackage either
 * sends a reply still waiting in the session's output buffer, or merges the buffered incoming
 * messages into one package, runs each server command against a new client package and takes that
 * package's SyncML as the reply. The reply is then marked final and passed to prepareRespMsg.
 * Session state, buffers and sizing fields come from the DMCommunicator superclass.
 */
package com.teltario.dmlib.syncml.dm;

import com.teltario.dmlib.mo.DMAcc;
import com.teltario.dmlib.mo.DevInfo;
import com.teltario.dmlib.syncml.exception.DMException;
import com.teltario.dmlib.syncml.exception.SyncMLElementNotSupportException;
import com.teltario.dmlib.syncml.exception.SyncMLException;
import com.teltario.dmlib.syncml.message.command.BaseCommand;
import com.teltario.dmlib.syncml.message.container.SyncHdr;
import com.teltario.dmlib.syncml.message.container.SyncML;
import com.teltario.dmlib.syncml.message.management.Status;
import com.teltario.dmlib.syncml.pack.BearerPackage;
import com.teltario.dmlib.syncml.pack.ClientPackage;
import com.teltario.dmlib.syncml.pack.ServerPackage;
import com.teltario.dmlib.util.DMLog;
import com.teltario.dmlib.vdm.VdmConfig;

import java.io.UnsupportedEncodingException;
import java.util.concurrent.LinkedBlockingQueue;

public class DMClientCommunicator extends DMCommunicator
{

	/**
	 * Takes the session handler and account from the caller, while device info and configuration
	 * come from their shared singletons.
	 */
	public DMClientCommunicator( IDMSessionHandler pSesHandler, DMAcc dmAcc )
	{
		super( );
		mSessionHandler = pSesHandler;
		mDevInfo = DevInfo.getInstance( );
		mDMAcc = dmAcc;
		mConfig = VdmConfig.getInstance( );
	}

	@Override
	protected BearerPackage handlePackage( SyncHdr pRcvSyncHdr, boolean isPackageOne ) throws SyncMLException,
			DMException, SyncMLElementNotSupportException, UnsupportedEncodingException, IllegalArgumentException
	{
		SyncML outgoingPack = null;

		/** Receive input and output buffer. */
		LinkedBlockingQueue<SyncML> inputBuffer = mSessionState.getInputMessageBuf( );
		LinkedBlockingQueue<SyncML> outputBuffer = mSessionState.getOutputMessageBuf( );

		// If there's a package in the output buffer waiting to be sent
		if ( outputBuffer.size( ) > 0 )
		{
			DMLog.logD( "DMClientCommunicator", "Getting the next message to send from output buffer." );
			// A queued reply is sent as it is, except for its first status, which is reset to 200
			// and pointed at the message just received.
			outgoingPack = outputBuffer.remove( );

			// renew status code
			Status statusOnSyncHdr = outgoingPack.getSyncBody( ).getStatusArray( )[0];
			statusOnSyncHdr.setStatusCode( 200 );
			statusOnSyncHdr.setMsgRef( pRcvSyncHdr.getMsgID( ) );
		}
		else
		{
			/** Combine input message. */
			SyncML[] messages = inputBuffer.toArray( new SyncML[inputBuffer.size( )] );

			// Remove messages from the queue.
			inputBuffer.clear( );
			// The input buffer is emptied once its messages are copied out, so merged messages are
			// not processed again on the next call.
			outputBuffer.clear( );

			// Combine messages
			SyncML pack = combineMessages( messages );

			// ServerPackage wraps the merged message with the session; ClientPackage starts the
			// reply from it and the account.
			ServerPackage servPack = new ServerPackage( pack, mSession );
			ClientPackage clientPack = new ClientPackage( servPack, mDMAcc, mSession );

			// Commands must run before the reply is taken, since they add their results into the
			// client package's SyncML.
			execServCommand( servPack, clientPack );
			outgoingPack = clientPack.getSyncML( );

			// If the transport's MaxMsgSize exists
			if ( mSessionState.getMaxMessageSize( ) != -1 )
			{
				// If the response contains more than just the SyncHdr
				if ( outgoingPack.getSyncBody( ).getCommandArray( ).length > 1 )
				{

					// Calculate message length.
					int packageLength = outgoingPack.getLength( mContentType ) + mOverhead;
					if ( packageLength > mSessionState.getMaxMessageSize( ) )
					{
						DMLog.logD( "Fragmenting the message to be sent." );
					}
				}
			}
		}

		// Create package to send.
		mSessionState.setState( 2 );
		// Both branches mark the outgoing message final before it is logged and prepared for
		// sending.
		outgoingPack.getSyncBody( ).setFinal( true );
		DMLog.logD( "DMClientCommunicator", "response syncML: " + outgoingPack.toString( ) );

		return prepareRespMsg( outgoingPack );
	}

	/**
	 * Runs the server commands in array order, each writing into the same client SyncML, so the
	 * order of responses follows the order of commands.
	 */
	private void execServCommand( ServerPackage servPack, ClientPackage clientPack )
	{
		BaseCommand[] commands = servPack.getCommandArray( );
		DMLog.logD( "DMClientCommunicator", "DMClientCommunicator.execServCommand() start" );
		for ( BaseCommand cmd : commands )
		{
			cmd.execute( clientPack.getSyncML( ) );
		}
		DMLog.logD( "DMClientCommunicator", "DMClientCommunicator.execServCommand() end" );

	}
}
