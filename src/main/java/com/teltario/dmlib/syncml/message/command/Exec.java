/*
 * Parses a SyncML Exec command from an XmlPullParser, runs it against the tree returned by
 * DMTree.getDMTree(), and writes it back as XML text or WBXML. Parsing stores CmdID, Correlator
 * and the NoResp flag and builds Cred, Meta and Item objects from the same parser. execute looks
 * up each item's target URI, calls onExecute on each node it finds, and adds one Status covering
 * all items to the message body.
 */
package com.teltario.dmlib.syncml.message.command;

import com.teltario.dmlib.syncml.dm.message.description.Item;
import com.teltario.dmlib.syncml.dm.message.description.Meta;
import com.teltario.dmlib.syncml.exception.SyncMLElementNotSupportException;
import com.teltario.dmlib.syncml.message.common.Cred;
import com.teltario.dmlib.syncml.message.container.SyncBody;
import com.teltario.dmlib.syncml.message.container.SyncML;
import com.teltario.dmlib.syncml.message.management.Status;
import com.teltario.dmlib.tree.DMNode;
import com.teltario.dmlib.tree.DMTree;
import com.teltario.dmlib.util.DMLog;
import com.teltario.dmlib.vdm.VdmException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.kxml2.io.KXmlParser;
import org.kxml2.wap.Wbxml;
import org.kxml2.wap.WbxmlParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Exec extends BaseCommand
{
	/**
	 * Items in parse order; execute names a target in the Status only when there is exactly one.
	 */
	private ArrayList<Item> mItemList = new ArrayList<Item>(1);
	/**
	 * Text of the Correlator element, or null when it is absent; written after Meta and before the
	 * items in both output forms.
	 */
	private String mCorrelator;

    /**
     * Reads until the Exec end tag or end of document. A parse or I/O error is logged and stops
     * the loop, keeping whatever was read before it.
     */
    public Exec(XmlPullParser pullParser) 
    {
        // Latest start tag name; text is stored only when this is CmdID or Correlator.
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
                            mCred = new Cred(pullParser);
                        }
                        else if ("Meta".equals(tagName))
                        {
                            mMeta = new Meta(pullParser);
                        }
                        else if ("Item".equals(tagName))
                        {
                            // The Item constructor reads its content from the shared parser before
                            // the next token is taken here.
                            Item item = new Item(pullParser);
                            mItemList.add(item);
                        }
                        
                        break;
                    
                    case XmlPullParser.END_DOCUMENT:
                        startParsing = false;
                        break;
                    case XmlPullParser.END_TAG:
                        
                        if ("Exec".equals(pullParser.getName()))
                        {
                            startParsing = false;
                            return;
                        }
                        
                        break;
                        
                    case XmlPullParser.TEXT:
                    case XmlPullParser.CDSECT:
                    case WbxmlParser.WAP_EXTENSION:
                        
                        // Text arrives as non-whitespace text from a text-XML parser, as a WBXML
                        // inline string, or as WBXML opaque bytes turned into a String with the
                        // platform default charset.
                        if (pullParser instanceof KXmlParser)
                        {
                            // Let's avoid to have the \n\t\r and stuff parsed between tags
                            if (pullParser.isWhitespace())
                            {
                                // Skips whitespace between tags by continuing the outer loop.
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
                                                
                        if ("CmdID".equals(tagName))
                        {
                            mCmdID = value;
                        } else if ("Correlator".equals(tagName))
                        {
                        	mCorrelator = value;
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
     * Builds one Status for the whole command, starting at 202; each found node's onExecute
     * receives this same Status object.
     */
    public void execute(SyncML pSyncML)
    {
		Status status = null;
        SyncBody body = pSyncML.getSyncBody();
        try {
			status = new Status(this, 202);
		} catch (SyncMLElementNotSupportException e) {
			status.setStatusCode(500);
			DMLog.logException(e);
		}
        
        // With exactly one item, the Status names its target URI; with none or several, it names
        // no target.
        if (mItemList.size() == 1) {
        	status.addTargetRef(mItemList.get(0).getTarget().getLocURI());
        }
        // All items share the one Status, so a code set for one item carries on to the next.
        // Example: with two items where the first URI is missing and the second exists, the code
        // becomes 404, and the second node's onExecute then receives a Status already at 404.
        for (Item item : mItemList) {
        	String locURI = item.getTarget().getLocURI();
        	DMLog.logD("Exec", "locURI: " + locURI);
			// The item data is only logged; onExecute is given null as its second argument.
			String data = item.getData();
	        DMLog.logD("Exec", "data: " + data);
        	
	        DMTree dmTree = DMTree.getDMTree();
	        DMNode dmNode = dmTree.getDMNode(locURI);
        	if (dmNode != null) {
        		try {
					// A VdmException fails the command with 500, as in Get.
					dmNode.onExecute(status, null);
				} catch (VdmException e) {
					status.setStatusCode(500);
					DMLog.logException(e);
				}
        	} else {
        		try {
					// A missing node sets 404, and the loop goes on to the remaining items.
					status.setStatusCode(404);
				} catch (IllegalArgumentException e) {
					DMLog.logException(e);
				}
        	}
        }
        // The Status is added once the loop ends; Exec adds no Results.
        body.addStatus(status);
    }
    
    /**
     * XML text in the order CmdID, NoResp, Cred, Meta, Correlator, items; CmdID always appears and
     * the rest only when set.
     */
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        
        sb.append("<Exec>");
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
        
        if (mCorrelator != null)
        {
        	sb.append("<Correlator>").append(mCorrelator).append("</Correlator>");
        }
        
        int itemListSize = mItemList.size();
        for (int c = 0 ; c < itemListSize; c++)
        {
            sb.append(mItemList.get(c).toString());
        }
        
        sb.append("</Exec>");
        return sb.toString();
    }

    @Override
    public byte[] toByteArray(String charset)
            throws UnsupportedEncodingException, IOException
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        Item temp;
        
        // 0 | 64 | 17 is 81, the Exec tag with the content bit, closed by the END written last.
        baos.write(0 | 64 | 17); // <Exec/>
        
        if (mCmdID != null)
        {
            baos.write(0 | 64 | 11);  // <CmdID>
            baos.write(Wbxml.OPAQUE);
            // For CmdID "3" in UTF-8 this emits 75, OPAQUE, 1, the byte for '3', then END.
            baos.write(mCmdID.getBytes(charset).length);
            baos.write(mCmdID.getBytes(charset));
            baos.write(Wbxml.END); // </CmdID>
        }
        else
        {
            // With no ID, the bare CmdID tag is written without the content bit, as an empty
            // element needing no END.
            baos.write(11);
        }
        
        if (mIsNoResp)
        {
            // NoResp is a bare tag with no content bit, so it is one byte with no END.
            baos.write(29); // NoResp
        }
        
        if (mCred != null)
        {
            // Nested elements encode themselves; their bytes are appended whole in the order
            // toString uses.
            baos.write(mCred.toByteArray(charset)); // <Cred />
        }
        
        if (mMeta != null)
        {
            baos.write(mMeta.toByteArray(charset)); // <Meta />
        }
        
        if (mCorrelator != null)
        {
        	// Same inline layout as CmdID: the content bit, the OPAQUE code, a one-byte length, the
        	// bytes, then 1. The value has to encode to at most 255 bytes.
        	baos.write(0 | 64 | 60);  // <Correlator>
            baos.write(Wbxml.OPAQUE);
            baos.write(mCorrelator.getBytes(charset).length);
            baos.write(mCorrelator.getBytes(charset));
            baos.write(Wbxml.END); // </Correlator>
        }
        
        int itemListSize = mItemList.size();
        for (int c = 0 ; c < itemListSize; c++)
        {
            temp = mItemList.get(c);
            baos.write(temp.toByteArray(charset)); // <Item />
        }
        
        baos.write(Wbxml.END); // </Exec>
        
        return baos.toByteArray();
    }
}
