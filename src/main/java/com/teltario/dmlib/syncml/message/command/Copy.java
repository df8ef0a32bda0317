/*
 * Parses a SyncML Copy command from an XmlPullParser reading either text XML or WBXML, and writes
 * it back out in either form. The constructor walks tokens up to the closing Copy tag. It stores
 * the NoResp flag and the CmdID text itself and hands Cred, Meta and Item elements to their own
 * classes. toString and toByteArray emit the same elements in the same order: CmdID, NoResp, Cred,
 * Meta, then the items.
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

public class Copy extends BaseCommand
{
    /**
     * Items in the order their Item elements were read; both output methods keep that order.
     */
    private ArrayList<Item> mItemList = new ArrayList<Item>();
    
    /**
     * Reads from wherever the parser currently is and stops at the Copy end tag or at end of
     * document. A parse or I/O error is logged and ends the loop, so the object is still built but
     * holds only what was read before the failure.
     */
    public Copy(XmlPullParser pullParser)
    {
        // Name of the latest start tag. Text events are matched against it, so CmdID text is kept
        // only while CmdID is the most recent start tag.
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
                        else if ("Cred".equals(tagName))
                        {
                            // The same parser is handed on, so the nested element's constructor
                            // reads its content from the shared stream before this loop takes the
                            // next token.
                            mCred = new Cred(pullParser);
                        }
                        else if ("Meta".equals(tagName))
                        {
                            mMeta = new Meta(pullParser);
                        }
                        else if ("Item".equals(tagName))
                        {
                            Item item = new Item(pullParser);
                            mItemList.add(item);
                        }
                        
                        break;
                    
                    case XmlPullParser.END_DOCUMENT:
                        startParsing = false;
                        break;
                    case XmlPullParser.END_TAG:
                        
                        // Only the Copy end tag stops parsing; closing tags of children such as
                        // CmdID fall through to the next token.
                        if ("Copy".equals(pullParser.getName()))
                        {
                            startParsing = false;
                            return;
                        }
                        
                        break;
                        
                    case XmlPullParser.TEXT:
                    case XmlPullParser.CDSECT:
                    case WbxmlParser.WAP_EXTENSION:
                        
                        // A text-XML parser yields text directly once whitespace-only runs are
                        // dropped. A WBXML parser yields inline strings as TEXT events and opaque
                        // data as a WAP extension holding raw bytes.
                        if (pullParser instanceof KXmlParser)
                        {
                            // Let's avoid to have the \n\t\r and stuff parsed between tags
                            if (pullParser.isWhitespace())
                            {
                                // This continue applies to the while loop, so the whitespace token
                                // is skipped and tagName is left unchanged.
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
                                                
                        // Text under any other tag is dropped here; the bodies of Cred, Meta and
                        // Item are read by their own classes.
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
     * Copy is only parsed and re-encoded; running it changes nothing and adds no Status to the
     * message.
     */
    public void execute(SyncML pSyncML)
    {
        
    }
    
    /**
     * The CmdID element is always written and the others only when present; nested elements render
     * themselves through their own toString.
     */
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        
        sb.append("<Copy>");
        sb.append("<CmdID>").append(mCmdID).append("</CmdID>");
        
        if (mIsNoResp)
        {
            sb.append("<NoResp/>");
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
        
        sb.append("</Copy>");
        return sb.toString();
    }

    @Override
    public byte[] toByteArray(String charset)
            throws UnsupportedEncodingException, IOException
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        Item temp;
        
        // 0 | 64 | 13 is 77, the Copy tag with the content bit set, which is why the END at the
        // bottom is needed to close it.
        baos.write(0 | 64 | 13); // <Copy/>
        
        if (mCmdID != null)
        {
            baos.write(0 | 64 | 11);  // <CmdID>
            // OPAQUE, the same code the constructor accepts as extension data. A one-byte length
            // and the raw bytes follow.
            baos.write(Wbxml.OPAQUE);
            // For a CmdID of "4" in UTF-8 this emits 75, OPAQUE, 1, the single byte for '4', then
            // END.
            baos.write(mCmdID.getBytes(charset).length);
            baos.write(mCmdID.getBytes(charset));
            baos.write(Wbxml.END); // </CmdID>
        }
        else
        {
            // With no ID, the CmdID tag goes out without the content bit, as an empty element that
            // takes no END.
            baos.write(11);
        }
        
        if (mIsNoResp)
        {
            baos.write(29); // NoResp
        }
        
        if (mCred != null)
        {
            // Nested elements encode themselves, and their bytes are appended whole in the same
            // order toString uses.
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
        
        baos.write(Wbxml.END); // </Copy>
        
        return baos.toByteArray();
    }
}
