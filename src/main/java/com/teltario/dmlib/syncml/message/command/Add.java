/*
 * Reads one Add command from a pull parser, filling CmdID, NoResp, Cred, Meta and Items into the
 * fields inherited from BaseCommand. execute then adds one tree node per Item through the DMTree
 * singleton and appends a single Status to the reply. toString and toByteArray write the command
 * back out in the same child order, as XML text and as WBXML.
 */
package com.teltario.dmlib.syncml.message.command;

import com.teltario.dmlib.syncml.dm.message.description.Item;
import com.teltario.dmlib.syncml.dm.message.description.Meta;
import com.teltario.dmlib.syncml.message.common.Cred;
import com.teltario.dmlib.syncml.exception.SyncMLElementNotSupportException;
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

public class Add extends BaseCommand {
	
	/**
	 * Items are kept in document order, and execute, toString and toByteArray all walk them in
	 * that order.
	 */
	private ArrayList<Item> mItemList = new ArrayList<Item>();;
	
	/**
	 * Reads tokens until the closing Add tag or end of document; a parse error is logged, not
	 * thrown, so the command may come back half filled.
	 */
	public Add(XmlPullParser parser) {
		
		// Holds the last start tag seen, so a later text token can be tied to it; only text under
		// CmdID is stored.
		String elementName = null;
		
		boolean goOn = true;
		int token = 0;
		while (goOn) {
			try {
				token = parser.nextToken();
				switch (token) {
				case XmlPullParser.START_TAG:
					//this is a start tag.
					elementName = parser.getName();
					if ("NoResp".equals(elementName)) {
						mIsNoResp = true;
					} else if ("Cred"
							.equals(elementName)) {
						mCred = new Cred(parser);
					} else if ("Meta"
							.equals(elementName)) {
						mMeta = new Meta(parser);
					} else if ("Item"
							.equals(elementName)) {
						mItemList.add(new Item(parser));
					}
					break;
				case XmlPullParser.TEXT:
				case XmlPullParser.CDSECT:
				// WAP_EXTENSION is how WBXML reports opaque data, which the branch below turns
				// into text.
				case WbxmlParser.WAP_EXTENSION:
					//Plain text encountered. This should be taged into a element.
					//Based on business logic, this text should be add into object's attribute with current tag value.
					//As SyncML version > 1.1, KXmlParser and WbxmlParser is not only different in parsing plain text 
					//, both methods are necessary when judging "CmdID".
					String value = null;
					if (parser instanceof KXmlParser) {
						// Whitespace between tags in text XML is skipped so that indentation
						// cannot overwrite a value.
						if (parser.isWhitespace() == true) {
							break;
						}
						value = parser.getText();
					} else if (parser instanceof WbxmlParser
							&& parser.getEventType() == XmlPullParser.TEXT) { // inline string
						value = parser.getText();
					} else if (parser instanceof WbxmlParser
							&& ((WbxmlParser) parser).getWapCode() == Wbxml.OPAQUE) { // opaque data
						// The opaque bytes are turned into a String with the platform default
						// charset.
						value = new String(
								(byte[]) ((WbxmlParser) parser).getWapExtensionData());
					}
					if ("CmdID".equals(elementName)) {
						mCmdID = value;
					} 
					break;
				case XmlPullParser.END_DOCUMENT:
					goOn = false;
					break;
				case XmlPullParser.END_TAG:
					//end tag found.
					//if cmd name found for end tag, means current tag is over, set goOn to false.
					String tagName = parser.getName();
					// Only the closing Add tag ends the loop; closing tags of child elements fall
					// through to the next token.
					if ("Add"
							.equals(tagName)) {
						goOn = false;
					}
					break;
				default:
					break;
				}

			} catch (XmlPullParserException e1) {
				DMLog.logException(e1);
				// This break is outside the switch, so it leaves the whole read loop.
				break;
			} catch (IOException e1) {
				DMLog.logException(e1);
				break;
			}

		}		
	}
	
	@Override
	public void execute(SyncML syncml) {
		
		String locURI;
		Status status = null;
		try {
			// A single Status serves every item; it starts at 200 and each failing item overwrites
			// it. For example, items that succeed, then fail with 404, then with 418 leave 418.
			status = new Status(this, 200);
		} catch (SyncMLElementNotSupportException e1) {
			DMLog.logException(e1);
		}
		for(Item item : mItemList) {
			locURI = item.getTarget().getLocURI();
			DMLog.logD("BaseCommand", "locURI: " + locURI);
			String dataString = item.getData();
			Meta meta = item.getMeta();
			String format =null;
			String type = null;
			DMLog.logD("BaseCommand", "data: " + dataString);
			if(meta != null) {
				format = meta.getFormat();
				type = meta.getType();
			}
			
			DMTree dmTree = DMTree.getDMTree();
			/*parent node URI*/
			String parentURI = locURI.substring(0, locURI.lastIndexOf('/'));
			
			DMNode parentNode = dmTree.getDMNode(parentURI);
			// If the parent node does not exist, the item fails with 404 and the next item is
			// tried.
			if(parentNode == null) {
				status.setStatusCode(404);
				continue;
			}
			DMNode node = dmTree.getDMNode(locURI);
			// A node that already exists at the target fails with 418 and is not replaced.
			if(node != null) {
				status.setStatusCode(418);
				continue;
			}
			// Format "node" (any case) makes an interior node without data; any other format,
			// including none when Meta is missing, makes a leaf.
			if("node".equalsIgnoreCase(format)) {
				try {
					dmTree.addInteriorNode(locURI, type);
				} catch (VdmException e) {
					status.setStatusCode(500);
					DMLog.logException(e);
				}
				continue;
			}
			try {
				// The leaf data is stored as the platform default-charset bytes of the item's data
				// string.
				dmTree.addLeafNode(locURI, format, type, dataString.getBytes());
			} catch (VdmException e) {
				status.setStatusCode(500);
				DMLog.logException(e);
			}	
		}		
		// The Status is added once, after all items have been handled.
		syncml.getSyncBody().addStatus(status);
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("<Add>");
		builder.append("<CmdID>").append(mCmdID).append("</CmdID>");
		if (mIsNoResp) {
			builder.append("<NoResp/>");
		}
		if (mCred != null) {
			builder.append(mCred.toString());
		}
		if(mMeta != null) {
			builder.append(mMeta.toString());
		}
		Item temp;
		for (int c = 0; c < mItemList.size(); c++) {
			temp = mItemList.get(c);
			builder.append(temp.toString());
		}
		builder.append("</Add>");

		return builder.toString();
	}

	@Override
	public byte[] toByteArray(String charsetStr) throws UnsupportedEncodingException,
			IOException {
		// CmdID is written as opaque data: a length, then the bytes in charsetStr.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		baos.write(69); // Add with content
		if (mCmdID != null) {
			baos.write(75); // CmdID with content
			baos.write(Wbxml.OPAQUE);
			baos.write( mCmdID.getBytes(charsetStr).length);
			baos.write( mCmdID.getBytes(charsetStr));
			baos.write(Wbxml.END);
		} else { // CmdID without content
			// When there is no CmdID, the tag is written without content, so no END follows it.
			baos.write(11);
		}

		if (mIsNoResp) {
			baos.write(29); // NoResp
		}

		if (mCred != null) {
			baos.write(mCred.toByteArray(charsetStr));
		}

		if (mMeta != null) {
			baos.write(mMeta.toByteArray(charsetStr));
		}
		Item temp;
		for (int c = 0; c < mItemList.size(); c++) {
			temp = mItemList.get(c);
			baos.write(temp.toByteArray(charsetStr));
		}
		// This END closes the Add element opened at the first byte.
		baos.write(Wbxml.END);

		return baos.toByteArray();
	}
}
