package com.teltario.dmlib.syncml.common;

import com.teltario.dmlib.syncml.dm.message.description.Meta;
import com.teltario.dmlib.util.DMLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.kxml2.wap.Wbxml;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Class representing the chal SyncML element. <br>
 * <br>
 * <b>Chal DTD object:</b>
 * 
 * <pre>
 * &lt;!ELEMENT Chal (Meta?)&gt;
 * </pre>
 * 
 */
public class Chal
{
	private Meta mMeta = null;

	/**
	 * Constructors of the Chal class.
	 * 
	 * @param pMeta
	 *            The Meta object to be used by the new Chal.
	 * @throws IllegalArgumentException
	 *             when the parameter is null.
	 */
	public Chal( Meta pMeta ) throws IllegalArgumentException
	{
		if ( pMeta == null )
		{
			throw new IllegalArgumentException( "Cannot construct a new Chal if meta is null." );
		}
		else
		{
			mMeta = pMeta;
		}
	}

	/**
	 * Constructs a new Chal object with the given XPP.
	 * 
	 * @param parser
	 *            The XML Pull Parser object to read the Chal from.
	 */
	public Chal( XmlPullParser parser )
	{
		boolean done = false;
		int type;
		String tagName;

		try
		{
			while ( !done )
			{
				type = parser.nextToken( );

				switch ( type )
				{
				case XmlPullParser.START_TAG:
					tagName = parser.getName( );

					if ( "Meta".equals( tagName ) )
					{
						mMeta = new Meta( parser );
					}
					break;

				case XmlPullParser.END_DOCUMENT:
					done = true;
					break;

				case XmlPullParser.END_TAG:
					tagName = parser.getName( );

					if ( "Chal".equals( tagName ) )
					{
						done = true;
					}
					break;
				}
			}
		}
		catch ( XmlPullParserException e )
		{
			DMLog.logException( e );
		}
		catch ( IOException e )
		{
			DMLog.logException( e );
		}
	}

	/**
	 * @return The Meta object used by the Chal.
	 */
	public Meta getMeta( )
	{
		return mMeta;
	}

	/**
	 * @return String representation of the Chal - XML format.
	 */
	@Override
	public String toString( )
	{
		StringBuilder sb = new StringBuilder( );

		sb.append( "<Chal>" );

		if ( mMeta != null )
		{
			if ( mMeta.toString( ).length( ) < 1 )
			{
				return "";
			}
			else
			{
				sb.append( mMeta.toString( ) );
			}
		}

		sb.append( "</Chal>" );

		return sb.toString( );
	}

	/**
	 * @return The WBXML byte array representation of the Chal.
	 * @throws UnsupportedEncodingException
	 *             if no support on the given encoding.
	 * @throws IOException
	 *             if stream operation encounters an error.
	 */
	public byte[] toByteArray( String charset ) throws UnsupportedEncodingException, IOException
	{

		ByteArrayOutputStream baos = new ByteArrayOutputStream( );

		// Chal start tag with content
		baos.write( 73 );

		if ( mMeta != null )
		{
			baos.write( mMeta.toByteArray( charset ) );
		}

		// End tag
		baos.write( Wbxml.END );

		return baos.toByteArray( );
	}
}
