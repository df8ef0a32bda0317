/*
 * Exposes the device-management accounts stored under ./DMAcc in the DM tree as DMAcc objects
 * keyed by account name. getInstances reads the account names, builds one DMAcc per name and
 * caches the map in a static field until the tree signals destruction; the next call then rebuilds
 * it. Each DMAcc resolves its leaves once, with server and client credentials grouped in Auth.
 * Getters read current leaf values through readValue, and the nonce setters write back into the
 * AAuthData leaves.
 */
package com.teltario.dmlib.mo;

import com.teltario.dmlib.tree.DMTree;
import com.teltario.dmlib.tree.DMTreeDestoryObServer;
import com.teltario.dmlib.tree.Leaf;
import com.teltario.dmlib.util.Base64;
import com.teltario.dmlib.util.DMLog;
import com.teltario.dmlib.vdm.VdmException;

import java.io.UnsupportedEncodingException;
import java.security.SecureRandom;
import java.util.HashMap;

public class DMAcc
{
	private String mPath;

	private Leaf mServerAddr;

	private Leaf mPort;

	private Leaf mAddrType;

	private Auth mServer;

	private Auth mClient;

	private Leaf mName;

	private Leaf mServerID;

	private static HashMap<String, DMAcc> mDMAccMap = null;

	private DMAcc( DMTree pTree, String path )
	{
		mPath = path;
		// Leaves are looked up once here but read on every getter call, so later writes to these
		// nodes are seen without rebuilding the object.
		mServerAddr = ( Leaf ) pTree.getDMNode( path + "/AppAddr/APPSRV/Addr" );
		mPort = ( Leaf ) pTree.getDMNode( path + "/AppAddr/APPSRV/Port/Port/PortNbr" );
		mAddrType = ( Leaf ) pTree.getDMNode( path + "/AppAddr/APPSRV/AddrType" );
		mServer = new Auth( pTree, path + "/AppAuth/APPSRV" );
		mClient = new Auth( pTree, path + "/AppAuth/CLIENT" );
		mName = ( Leaf ) pTree.getDMNode( path + "/Name" );
		mServerID = ( Leaf ) pTree.getDMNode( path + "/ServerID" );
	}

	public static HashMap<String, DMAcc> getInstances()
	{
		if ( mDMAccMap == null )
		{
			final String baseUri = "./DMAcc";
			mDMAccMap = new HashMap<String, DMAcc>();
			DMTree dMTree = DMTree.getDMTree();
			String[] accounts = null;
			try
			{
				// The value of ./DMAcc is split on '/', so a value of "a/b" yields two accounts
				// keyed "a" and "b", rooted at ./DMAcc/a and ./DMAcc/b.
				accounts = dMTree.getStringValue( baseUri ).split( "/" );
			}
			catch ( VdmException e )
			{
				// On a read failure the empty map stays cached and is returned until the tree is
				// destroyed.
				DMLog.logException( e );
			}
			if ( accounts != null )
			{
				for ( String acc : accounts )
				{
					String accPath = baseUri + "/" + acc;
					DMAcc dmAcc = new DMAcc( dMTree, accPath );
					mDMAccMap.put( acc, dmAcc );
				}
			}
			// Clearing the static map on tree destruction makes the next getInstances call rebuild
			// from the new tree instead of returning leaves of the old one.
			dMTree.registerDestoryNotifier( new DMTreeDestoryObServer()
			{

				@Override
				public void destory()
				{
					mDMAccMap = null;
					DMLog.logI( "DMAcc", "DMAcc destoried!!!" );
				}
			} );
		}
		return mDMAccMap;
	}

	/**
	 * Credential leaves for one side of the account, under AppAuth/APPSRV or AppAuth/CLIENT; as a
	 * non-static inner class each instance belongs to a DMAcc.
	 */
	public class Auth
	{
		Leaf mUserName;

		Leaf mPassword;

		Leaf mNonce;

		Leaf mType;

		Leaf mPref;

		Leaf mAuthLevel;

		public Auth( DMTree pTree, String authPath )
		{
			mUserName = ( Leaf ) pTree.getDMNode( authPath + "/AAuthName" );
			mPassword = ( Leaf ) pTree.getDMNode( authPath + "/AAuthSecret" );
			mNonce = ( Leaf ) pTree.getDMNode( authPath + "/AAuthData" );
			mType = ( Leaf ) pTree.getDMNode( authPath + "/AAuthType" );
			mPref = ( Leaf ) pTree.getDMNode( authPath + "/AuthPref" );
			mAuthLevel = ( Leaf ) pTree.getDMNode( authPath + "/AAuthLevel" );
		}
	}

	/**
	 * Returns an empty string when the node is absent or onRead throws, logging the cause, so
	 * these failures reach callers only as an empty value.
	 */
	private String readValue( Leaf node )
	{
		String out = "";
		if ( node == null )
		{
			DMLog.logD( "DMAcc", "No Such Node" );
		}
		else
		{
			try
			{
				out = node.onRead();
			}
			catch ( VdmException ex )
			{
				DMLog.logException( ex );
			}
		}
		return out;
	}

	/**
	 * @return Server addr.
	 */
	public String getServAddr()
	{
		return readValue( mServerAddr );
	}

	/**
	 * @return Server password.
	 */
	public String getServerPassword()
	{
		return readValue( mServer.mPassword );
	}

	/**
	 * @return Server Nonce. "12345" if Base64 decoding fails.
	 */
	public String getServerNonce()
	{
		// The stored AAuthData is Base64 text; when decoding returns null, the fixed fallback
		// string is returned instead.
		String retVal = Base64.decode( readValue( mServer.mNonce ) );

		if ( retVal == null )
		{
			retVal = "12345";
		}

		return retVal;
	}

	public String getServerAuthPref()
	{
		String pref = readValue( mServer.mPref );

		// Any value other than syncml:auth-md5, including the empty string from a missing leaf, is
		// reported as syncml:auth-basic.
		return "syncml:auth-md5".equals( pref ) ? pref : "syncml:auth-basic";
	}

	/**
	 * @return Client username.
	 */
	public String getClientUserName()
	{
		return readValue( mClient.mUserName );
	}

	/**
	 * @return Client password.
	 */
	public String getClientPassword()
	{
		return readValue( mClient.mPassword );
	}

	/**
	 * @return Client nonce. "12345" if decoding fails.
	 */
	public String getClientNonce()
	{
		String retVal;

		/** Try to get decoded client nonce by taking base 64. */
		DMLog.logD( "Base64encoded client nonce: " + readValue( mClient.mNonce ) );
		retVal = Base64.decode( readValue( mClient.mNonce ) );
		DMLog.logD( "getClientNonce(): " + retVal );

		if ( retVal == null )
		{
			retVal = "12345";
		}

		return retVal;
	}

	/**
	 * @return Client auth preference.
	 */
	public String getClientAuthPref()
	{
		String pref = readValue( mClient.mPref );

		DMLog.logD( "DMAcc", "getClientAuthPref(): " + pref );

		return "syncml:auth-md5".equals( pref ) ? pref : "syncml:auth-basic";
	}

	/**
	 * @return Server ID.
	 */
	public String getServerID()
	{
		return readValue( mServerID );
	}

	/**
	 * Generates the next server nonce and stores it as the server's auth data.
	 * 
	 * @return The generated server nonce.
	 */
	public byte[] getNextDMServNonce()
	{
		// nextDouble lies in [0,1), so the value lies in [100000, 1099999) and keeps its decimal
		// part; for 0.5 it is 599999.5, giving the string "599999.5".
		String nonceStr = String.valueOf( new SecureRandom().nextDouble() * 999999 + 100000 );
		byte[] retVal = nonceStr.getBytes();

		// Stores it Base64 encoded in the server's AAuthData node
		setServerNonce( nonceStr );

		return retVal;
	}

	public void setServerNonce( String nonce )
	{
		try
		{
			// Base64-encodes before writing so getServerNonce can decode it back; write and
			// encoding failures are logged, not rethrown.
			mServer.mNonce.onWrite( Base64.encode( nonce ) );
		}
		catch ( VdmException ex )
		{
			DMLog.logException( ex );
		}
		catch ( UnsupportedEncodingException ex )
		{
			DMLog.logException( ex );
		}
	}

	public void setClientNonce( String nonce )
	{
		try
		{
			// Writes the value unchanged, unlike setServerNonce, while getClientNonce
			// Base64-decodes whatever it reads.
			mClient.mNonce.onWrite( nonce );
		}
		catch ( VdmException ex )
		{
			DMLog.logException( ex );
		}
	}
}
