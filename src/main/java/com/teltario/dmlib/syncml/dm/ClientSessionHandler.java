package com.teltario.dmlib.syncml.dm;

import com.teltario.dmlib.mo.DMAcc;
import com.teltario.dmlib.syncml.exception.DMException;
import com.teltario.dmlib.syncml.message.common.Cred;
import com.teltario.dmlib.syncml.message.container.SyncHdr;
import com.teltario.dmlib.util.Base64;
import com.teltario.dmlib.util.DMLog;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

public class ClientSessionHandler implements IDMSessionHandler
{
	/** Hash Map to store Session ID and Session object on client. */
	private HashMap<String, DMSession> mSessionMap;

	/** The instance of {@link ClientSessionHandler}. */
	private static ClientSessionHandler mInstance = null;

	private ClientSessionHandler( )
	{
		mSessionMap = new HashMap<String, DMSession>( );
	}

	public static ClientSessionHandler getInstance( )
	{
		if ( mInstance == null )
		{
			mInstance = new ClientSessionHandler( );
		}

		return mInstance;
	}

	/**
	 * Try to get a session object from cache. If there is a session whose session ID is equal to
	 * the session ID of {@code pSyncHdr}, then return it. Otherwise, create, cache and return a new session.
	 * 
	 * @param pSyncHdr
	 *            The header holding the session ID used as the key.
	 * @return A session object on the client.
	 */
	@Override
	public DMSession getDMSession( SyncHdr pSyncHdr ) throws DMException
	{
		DMSession session = mSessionMap.get( pSyncHdr.getSessionID( ) );
		if ( session == null )
		{
			DMLog.logD( "ClientSessionHandler", "====== initial session object ======" );
			session = new DMSession( pSyncHdr.getSessionID( ) );
			mSessionMap.put( pSyncHdr.getSessionID( ), session );
		}

		return session;
	}

	/**
	 * Remove the session object which the current session ID maps to.
	 * 
	 * @param pDMSession
	 *            The session object on the client.
	 */
	@Override
	public void finish( DMSession pDMSession )
	{
		DMLog.logD( "ClientSessionHandler", "remove session from HashMap" );
		mSessionMap.remove( pDMSession.getSessionID( ) );
	}

	@Override
	public boolean syncMLAuthMatches( Cred rcvCred, String charsetName ) throws UnsupportedEncodingException,
			IllegalArgumentException
	{
		if ( rcvCred == null )
		{
			DMLog.logE( "ClientSessionHandler", "cred parameter must not be null" );
			throw new IllegalArgumentException( "cred parameter must not be null" );
		}

		if ( rcvCred.getMeta( ) == null || rcvCred.getData( ) == null )
		{
			DMLog.logE( "ClientSessionHandler", "meta-inf in <Cred> must not be null" );
			throw new IllegalArgumentException( "meta-inf in <Cred> must not be null" );
		}

		boolean authResult = false;
		String authType = rcvCred.getMeta( ).getType( );
		String format = rcvCred.getMeta( ).getFormat( );

		/** Digest used to compute the expected md5 credentials. */
		MessageDigest md = null;

		DMAcc dmAcc = null;
		HashMap<String, DMAcc> accMap = DMAcc.getInstances( );
		Iterator<String> accIter = accMap.keySet( ).iterator( );
		if ( accIter.hasNext( ) )
		{
			dmAcc = accMap.get( accIter.next( ) );
		}

		String serverID = dmAcc.getServerID( );
		byte[] servPwd = dmAcc.getServerPassword( ).getBytes( );
		byte[] servNonce = dmAcc.getServerNonce( ).getBytes( );

		if ( "syncml:auth-md5".equals( authType ) )
		{
			DMLog.logI( "ClientSessionHandler", "Checking credentials using auth-md5." );

			// Checking and reformatting server cred.
			try
			{
				md = MessageDigest.getInstance( "MD5" );
			}
			catch ( NoSuchAlgorithmException e )
			{
				DMLog.logE( "ClientSessionHandler", "NoSuchAlgorithmException" );
			}

			md.update( serverID.getBytes( charsetName ) );
			md.update( ":".getBytes( charsetName ) );
			md.update( servPwd );
			byte[] hash1 = md.digest( );

			byte[] b64 = Base64.encode( hash1, charsetName ).getBytes( charsetName );

			md.reset( );
			md.update( b64 );
			md.update( ":".getBytes( charsetName ) );
			md.update( servNonce );
			byte[] digest = md.digest( );

			DMLog.logD( "ClientSessionHandler", "Received: " + rcvCred.getData( ) );

			DMLog.logD( "ClientSessionHandler",
					"Calculated: " + Base64.encode( digest, charsetName ) + ", Nonce: "
							+ Base64.encode( servNonce, charsetName ) );

			if ( Arrays.equals( digest, Base64.decode( rcvCred.getData( ).getBytes( charsetName ) ) ) )
			{
				authResult = true;
			}
		}
		else if ( "syncml:auth-basic".equals( authType ) )
		{
			DMLog.logI( "ClientSessionHandler", "Checking credentials using auth-basic." );

			// Note: authData could contain either base64 encoded string, or
			// other values. Depending on Meta/Format when type = syncml:auth-basic
			String servCred = serverID + ":" + new String( servPwd, charsetName );
			byte[] byteServCred = servCred.getBytes( charsetName );
			byte[] credData = rcvCred.getData( ).getBytes( charsetName );
			if ( format == null || format.equals( "b64" ) )
			{
				credData = Base64.decode( rcvCred.getData( ) ).getBytes( charsetName );
			}

			if ( Arrays.equals( byteServCred, credData ) )
			{
				authResult = true;
			}
		}

		return authResult;
	}
}
