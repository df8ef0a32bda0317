/*
 * Provides the device's model, manufacturer, language, DM version and device ID from the ./DevInfo
 * leaves of the DM tree through a lazily created singleton. getInstance resolves the five leaves
 * and registers the instance as a destroy observer, so destory clears the singleton and the next
 * call rebuilds it from the current tree. Getters read leaf values on each call through readValue,
 * which yields an empty string for a missing node or failed read.
 */
package com.teltario.dmlib.mo;

import com.teltario.dmlib.tree.DMTree;
import com.teltario.dmlib.tree.DMTreeDestoryObServer;
import com.teltario.dmlib.tree.Leaf;
import com.teltario.dmlib.util.DMLog;
import com.teltario.dmlib.vdm.VdmException;

public class DevInfo implements DMTreeDestoryObServer
{
	/** Path : ./DevInfo/Mod */
	private Leaf mMod;

	/** Path : ./DevInfo/Man */
	private Leaf mMan;

	/** Path : ./DevInfo/Lang */
	private Leaf mLang;

	/** Path : ./DevInfo/DmV */
	private Leaf mDmV;

	/** Path : ./DevInfo/DevId */
	private Leaf mDevId;

	private String mImei;

	private static DevInfo mDevInfo;

	private DevInfo( Leaf pMod, Leaf pMan, Leaf pLang, Leaf pDmV, Leaf pDevId )
	{
		mMod = pMod;
		mMan = pMan;
		mLang = pLang;
		mDmV = pDmV;
		mDevId = pDevId;
		// Computed once: the part of the device ID after its first ':', or the whole ID when it
		// has none, since indexOf then returns -1 and the substring starts at 0; "x:y" yields "y".
		mImei = getDevId( ).substring( getDevId( ).indexOf( ":" ) + 1 );
	}

	public static DevInfo getInstance( )
	{
		if ( mDevInfo == null )
		{
			DMTree dMTree = DMTree.getDMTree( );
			Leaf modNode = ( Leaf ) dMTree.getDMNode( "./DevInfo/Mod" );
			Leaf manNode = ( Leaf ) dMTree.getDMNode( "./DevInfo/Man" );
			Leaf langNode = ( Leaf ) dMTree.getDMNode( "./DevInfo/Lang" );
			Leaf dmVNode = ( Leaf ) dMTree.getDMNode( "./DevInfo/DmV" );
			Leaf devIdNode = ( Leaf ) dMTree.getDMNode( "./DevInfo/DevId" );
			mDevInfo = new DevInfo( modNode, manNode, langNode, dmVNode, devIdNode );
			dMTree.registerDestoryNotifier( mDevInfo );
		}
		return mDevInfo;
	}

	@Override
	public void destory( )
	{
		mDevInfo = null;
		DMLog.logI( "DevInfo", "DevInfo destoried!!!" );
	}

	private String readValue( Leaf node )
	{
		String out = "";
		if ( node == null )
		{
			DMLog.logD( "DevInfo", "No Such Node" );
		}
		else
		{
			try
			{
				out = node.onRead( );
			}
			catch ( VdmException ex )
			{
				DMLog.logException( ex );
			}
		}
		return out;
	}

	public String getMod( )
	{
		return readValue( mMod );
	}

	public String getMan( )
	{
		return readValue( mMan );
	}

	public String getLang( )
	{
		return readValue( mLang );
	}

	public String getDmV( )
	{
		return readValue( mDmV );
	}

	public String getDevId( )
	{
		return readValue( mDevId );
	}

	public String getImei( )
	{
		return mImei;
	}

}
