/*
 * Parses a SyncML Delete command from an XmlPullParser fed either text XML or WBXML, and writes it
 * back out in either form. Three flags come from empty elements (NoResp, Archive, SftDel) and
 * CmdID comes from its text. Cred, Meta and Item elements are built by their own classes from the
 * same parser. Both output methods write CmdID, NoResp, Archive, SftDel, Cred, Meta and then the
 * items, in that order, and execute does nothing.
 */
package com.teltario.dmlib.syncml.message.command;

import com.teltario.dmlib.syncml.dm.message.description.Item;
import com.teltario.dmlib.syncml.dm.message.description.Meta;
import com.teltario.dmlib.syncml.message.common.Cred;
import com.teltario.dmlib.syncml.message.container.SyncML;
import com.teltario.dmlib.util.DMLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.kxml2.io.KXmlParser;
import org.kxml2.wap.Wbxml;
import org.kxml2.wap.WbxmlParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Delete extends BaseCommand
{
    private ArrayList<Item> mItemList = new ArrayList<Item>();
    /**
     * Set by an empty Archive element and false when that element is absent; both output forms
     * write it after NoResp.
     */
    private boolean mIsArchive = false;
    /**
     * Set by an empty SftDel element and written after Archive.
     */
    private boolean mIsSftDel = false;
    
    /**
     * Parses until the Delete end tag or end of document. Any parse or I/O error is logged and
     * cuts parsing short, leaving only the fields read so far.
     */
    public Delete(XmlPullParser pullParser)
    {
        // The most recent start tag name; CmdID is taken from text only while this is CmdID.
        String tagName = null;
        boolean startParsing;
        
        startParsing = true;
        
        tagName = null;
        
        while (startParsing)
        {
            try
            {
                String value = null;
                
                switch(pullParser.nextToken())
                {
                    case XmlPullParser.START_TAG:

                        tagName = pullParser.getName();
                        if ("NoResp".equals(tagName))
                        {
                            mIsNoResp = true;
                        }   
                        else if ("Archive".equals(tagName))
                        {
                            mIsArchive = true;
                        }
                        else if ("SftDel".equals(tagName))
                        {
                            mIsSftDel = true;
                        }
                        else if ("Cred".equals(tagName))
                        {
                            mCred = new Cred(pullParser);
                        }
                        else if ("Meta".equals(tagName))
                        {
                            mMeta = new Meta(pullParser);
                        }
                        else if ("Item".equals(tagName))
                        {
                            // Each Item reads its own content from the shared parser and is then
                            // appended, so the list keeps document order.
                            Item item = new Item(pullParser);
                            mItemList.add(item);
                        }
                        
                        break;
                    
                    case XmlPullParser.END_DOCUMENT:
                        startParsing = false;
                        break;
                    case XmlPullParser.END_TAG:
                        
                        // Child end tags are ignored; only the Delete end tag returns.
                        if ("Delete".equals(pullParser.getName()))
                        {
                            startParsing = false;
                            return;
                        }
                        
                        break;
                        
                    case XmlPullParser.TEXT:
                    case XmlPullParser.CDSECT:
                    case WbxmlParser.WAP_EXTENSION:
                        
                        // Text comes one of three ways: a text-XML parser's non-whitespace text, a
                        // WBXML inline string, or WBXML opaque data turned into a String from its
                        // raw bytes.
                        if (pullParser instanceof KXmlParser)
                        {
                            // Let's avoid to have the \n\t\r and stuff parsed between tags
                            if (pullParser.isWhitespace())
                            {
                                // Continues the outer while loop, skipping whitespace between
                                // tags.
                                continue;
                            }
                            
                            value = pullParser.getText();
                        }
                        else if (pullParser instanceof WbxmlParser && pullParser.getEventType() == XmlPullParser.TEXT)
                        {
                            // an inline string
                            value = pullParser.getText();
                        }
                        else if (pullParser instanceof WbxmlParser && ((WbxmlParser) pullParser).getWapCode() == Wbxml.OPAQUE)
                        {
                            value = new String((byte []) ((WbxmlParser) pullParser).getWapExtensionData());
                        }
                                                
                        // Only CmdID text is kept here; text under any other start tag is dropped.
                        if ("CmdID".equals(tagName))
                        {
                            mCmdID = value;
                        }
                }
            }
            catch (XmlPullParserException e)
            {
                DMLog.logException(e);
                break;
            }
            catch (IOException e)
            {
                DMLog.logException(e);
                break;
            }
        }
    }
    
    /**
     * No action: a Delete is parsed and encoded, but executing it adds no Status.
     */
    public void execute(SyncML pSyncML)
    {
        
    }
    
    /**
     * XML text form; the three flags appear as empty elements, and the nested parts use their own
     * toString.
     */
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        
        sb.append("<Delete>");
        sb.append("<CmdID>").append(mCmdID).append("</CmdID>");
        
        if (mIsNoResp)
        {
            sb.append("<NoResp/>");
        }
        
        if (mIsArchive)
        {
            sb.append("<Archive/>");
        }
        
        if (mIsSftDel)
        {
            sb.append("<SftDel/>");
        }
        
        if (mCred != null)
        {
            sb.append(mCred.toString());
        }
        
        if (mMeta != null)
        {
            sb.append(mMeta.toString());
        }
        
        for (int c = 0 ; c < mItemList.size(); c++)
        {
            sb.append(mItemList.get(c).toString());
        }
        
        sb.append("</Delete>");
        return sb.toString();
    }

    @Override
    public byte[] toByteArray(String charset)
            throws UnsupportedEncodingException, IOException
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        Item temp;
        
        // 0 | 64 | 16 is 80, the Delete tag with content, closed by the END written last.
        baos.write(0 | 64 | 16); // <Delete/>
        
        if (mCmdID != null)
        {
            baos.write(0 | 64 | 11);  // <CmdID>
            // OPAQUE, the code the constructor accepts as extension data, then a one-byte length and
            // the raw bytes.
            baos.write(Wbxml.OPAQUE);
            // Example: CmdID "17" in UTF-8 gives 75, OPAQUE, 2, the bytes of '1' and '7', then
            // END.
            baos.write(mCmdID.getBytes(charset).length);
            baos.write(mCmdID.getBytes(charset));
            baos.write(Wbxml.END); // </CmdID>
        }
        else
        {
            // Without an ID, the bare CmdID tag, lacking the content bit, stands as an empty
            // element and needs no END.
            baos.write(11);
        }
        
        if (mIsNoResp)
        {
            baos.write(29); // NoResp
        }
        
        if (mIsArchive)
        {
            // The flag elements use bare tag codes without the content bit, so each is a single
            // byte with no END.
            baos.write(7); // Archive
        }
        
        if (mIsSftDel)
        {
            baos.write(38); // SftDel
        }
        
        if (mCred != null)
        {
            // Cred, Meta and each Item supply complete encodings that are appended as they are.
            baos.write(mCred.toByteArray(charset)); // <Cred />
        }
        
        if (mMeta != null)
        {
            baos.write(mMeta.toByteArray(charset)); // <Meta />
        }
        
        for (int c = 0 ; c < mItemList.size(); c++)
        {
            temp = mItemList.get(c);
            baos.write(temp.toByteArray(charset)); // <Item />
        }
        
        baos.write(Wbxml.END); // </Delete>
        
        return baos.toByteArray();
    }
}
