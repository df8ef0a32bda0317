package com.teltario.dmlib.syncml.dm;

import com.teltario.dmlib.syncml.message.common.Cred;

import java.io.UnsupportedEncodingException;

public class DMSession
{
	/**
	 * Unique DM session ID, used as the key of the cached session.
	 */
	private String mSessionID;

	/**
	 * DM session state. It controls the DM task flow.
	 */
	private DMSessionState mSessionState;

	/**
	 * Checks received credentials against the DM account.
	 */
	private IDMSecurity mISecurity;

	private boolean isAuthenticated;

	public DMSession( String pSessionID )
	{
		mSessionID = pSessionID;
		mISecurity = ClientSessionHandler.getInstance( );
	}

	public boolean isAuthenticated( )
	{
		return isAuthenticated;
	}

	public void setAuthenticated( boolean isAuth )
	{
		isAuthenticated = isAuth;
	}

	public boolean syncMLAuthMatches( Cred cred, String charsetName ) throws UnsupportedEncodingException,
			IllegalArgumentException
	{
		return mISecurity.syncMLAuthMatches( cred, charsetName );
	}

	/**
	 * @return Session ID
	 */
	public String getSessionID( )
	{
		return mSessionID;
	}

	public DMSessionState getSessionState( )
	{
		return mSessionState;
	}

	public void setSessionState( DMSessionState pSessionState )
	{
		mSessionState = pSessionState;
	}
}
