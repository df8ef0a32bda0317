/*
 * Parses a SyncML Get command from an XmlPullParser, runs it against the tree returned by
 * DMTree.getDMTree(), and writes it back as XML text or WBXML. Parsing stores CmdID, Lang and the
 * NoResp flag and builds Cred, Meta and Item objects from the same parser. execute looks up each
 * item's target URI and reads each node it finds into a Results command, with a Source, a format
 * and the node's data. One Status covers the whole command and is added to the body after the
 * lookups; the Results go in only if that Status ends at 200.
 */
package com.teltario.dmlib.syncml.message.command;

import com.teltario.dmlib.syncml.dm.message.description.Item;
import com.teltario.dmlib.syncml.dm.message.description.Meta;
import com.teltario.dmlib.syncml.exception.SyncMLElementNotSupportException;
import com.teltario.dmlib.syncml.message.common.Cred;
import com.teltario.dmlib.syncml.message.common.Source;
import com.teltario.dmlib.syncml.message.container.SyncBody;
import com.teltario.dmlib.syncml.message.container.SyncML;
import com.teltario.dmlib.syncml.message.management.Status;
import com.teltario.dmlib.tree.DMNode;
import com.teltario.dmlib.tree.DMTree;
import com.teltario.dmlib.tree.Interior;
import com.teltario.dmlib.tree.Leaf;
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

public class Get extends BaseCommand
{
    /**
     * Text of the Lang element, or null; written after NoResp in both output forms.
     */
    private String mLang;
    /**
     * Items in parse order, each naming a target URI to read.
     */
    private ArrayList<Item> mItemList = new ArrayList<Item>();
    
    /**
     * Reads until the Get end tag or end of document. A parse or I/O error is logged and ends
     * parsing, leaving the fields read so far.
     */
    public Get(XmlPullParser pullParser) 
    {
        // Latest start tag name; text is stored only when it is CmdID or Lang.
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
                            // Item reads its own content from the shared parser before this loop
                            // continues.
                            Item item = new Item(pullParser);
                            mItemList.add(item);
                        }
                        
                        break;
                    
                    case XmlPullParser.END_DOCUMENT:
                        startParsing = false;
                        break;
                    case XmlPullParser.END_TAG:
                        
                        if ("Get".equals(pullParser.getName()))
                        {
                            startParsing = false;
                            return;
                        }
                        
                        break;
                        
                    case XmlPullParser.TEXT:
                    case XmlPullParser.CDSECT:
                    case WbxmlParser.WAP_EXTENSION:
                        
                        // Text comes as non-whitespace text from a text-XML parser, as a WBXML
                        // inline string, or as WBXML opaque bytes decoded with the platform
                        // default charset.
                        if (pullParser instanceof KXmlParser)
                        {
                            // Let's avoid to have the \n\t\r and stuff parsed between tags
                            if (pullParser.isWhitespace())
                            {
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
                        }
                        else if ("Lang".equals(tagName))
                        {
                            mLang = value;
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
    
    public void execute(SyncML pSyncML)
    {
    	DMNode dmNode;
    	
        SyncBody body = pSyncML.getSyncBody();
        Status status = null;
        // Results is built alongside the Status and carries this Get's message and command IDs;
        // mMsgID is null unless setMessageID was called before execute.
        Results results = new Results("-1", mMsgID, mCmdID);
        
		try {
			// The code starts at 200 and changes only on a missing node or a caught exception.
			status = new Status(this, 200);
			
	        // A single-item Get names its target in the Status; with several items, no target is
	        // named.
	        if (mItemList.size() == 1) {
	        	status.addTargetRef(mItemList.get(0).getTarget().getLocURI());
	        }

	        for (Item item: mItemList){
	        	String locURI = item.getTarget().getLocURI();
	        	DMLog.logD("Get", "============locURI: " + locURI);
	        	
	        	DMTree dmTree = DMTree.getDMTree();	        	
	        	dmNode = dmTree.getDMNode(locURI);
	        	        	
	        	if(dmNode != null){
		        	Item resultItem = new Item();
		        	Meta resultMeta = new Meta();
		        	// Format rule: a Leaf with a null or empty format reports chr, an Interior
		        	// always reports node, and any other node keeps its own format.
		        	String format = dmNode.getFormat();
		        	if(dmNode instanceof Leaf){
		        		if(format == null || "".equals(format)){
		        			format = "chr"; // Default Format
		        		}		        		
		        	}else if(dmNode instanceof Interior){		        		
		        		format = "node";
		        	}
		        	resultMeta.setFormat(format);
		        	
		        	// The result item names the node by a Source holding the same URI that was
		        	// requested.
		        	Source source = new Source(locURI);
		        	
		        	resultItem.setSource(source);
		        	resultItem.setMeta(resultMeta);   		        	
		        	// onRead may throw VdmException, which jumps to the catch below, skips any
		        	// remaining items and sets 500.
		        	resultItem.setData(dmNode.onRead());
		        	results.addItem(resultItem);
	        	}else{
	        		try {
						// A missing node sets 404, but the loop goes on, so later nodes are still
						// read even though their data will not be sent.
						status.setStatusCode(404);
					} catch (IllegalArgumentException e) {
						DMLog.logException(e);
					}
	        	}
	        }
		} catch (VdmException e) {
			// Each of the three caught failures maps to 500, and the Status is still added to the
			// body below.
			status.setStatusCode(500);
			DMLog.logException(e);
		} catch (IllegalArgumentException e) {
			status.setStatusCode(500);
			DMLog.logException(e);
		} catch (SyncMLElementNotSupportException e) {
			status.setStatusCode(500);
			DMLog.logException(e);
		}

		body.addStatus(status);
      
        // Results follow the Status and are added only when the code is still 200. Example: a Get
        // for two URIs where the second is missing ends at 404, so no Results are sent, not even
        // for the first URI.
        if (status.getStatusCode() ==  200) {
            body.addCmd(results);
        }
    }
    
    /**
     * XML text in the order CmdID, NoResp, Lang, Cred, Meta, items; CmdID always appears and the
     * rest only when set.
     */
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        
        sb.append("<Get>");
        sb.append("<CmdID>").append(mCmdID).append("</CmdID>");
        
        if (mIsNoResp)
        {
            sb.append("<NoResp/>");
        }
        
        if (mLang != null)
        {
            sb.append("<Lang>").append(mLang).append("</Lang>");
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
        
        sb.append("</Get>");
        return sb.toString();
    }

    @Override
    public byte[] toByteArray(String charset)
            throws UnsupportedEncodingException, IOException
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        Item temp;
        
        // 0 | 64 | 19 is 83, the Get tag with the content bit, closed by the END written last.
        baos.write(0 | 64 | 19); // <Get/>
        
        if (mCmdID != null)
        {
            baos.write(0 | 64 | 11);  // <CmdID>
            baos.write(Wbxml.OPAQUE);
            // For CmdID "5" in UTF-8 this emits 75, OPAQUE, 1, the byte for '5', then END.
            baos.write(mCmdID.getBytes(charset).length);
            baos.write(mCmdID.getBytes(charset));
            baos.write(Wbxml.END); // </CmdID>
        }
        else
        {
            // With no ID, the bare CmdID tag, without the content bit, is an empty element needing
            // no END.
            baos.write(11);
        }
        
        if (mIsNoResp)
        {
            baos.write(29); // NoResp
        }
        
        if (mLang != null)
        {
            // Same inline layout as CmdID: the content bit, the OPAQUE code, a one-byte length, the
            // bytes, then 1. Lang has to encode to at most 255 bytes.
            baos.write(0 | 64 | 21);  // <Lang>
            baos.write(Wbxml.OPAQUE);
            baos.write(mLang.getBytes(charset).length);
            baos.write(mLang.getBytes(charset));
            baos.write(Wbxml.END); // </Lang>
        }
        
        
        if (mCred != null)
        {
            // Nested elements encode themselves; their bytes are appended whole, in the same order
            // as toString.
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
        
        baos.write(Wbxml.END); // </Get>
        
        return baos.toByteArray();
    }
}
