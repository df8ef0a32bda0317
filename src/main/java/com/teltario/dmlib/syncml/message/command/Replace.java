/*
 * Parses a Replace command, builds one for sending, and applies it to the device management tree.
 * Parsing fills the CmdID, NoResp flag, credentials, meta and items from an XML or WBXML pull
 * parser, while the no-argument constructor plus addItem builds an outgoing instance. execute
 * writes each item's data to the node at its target URI and queues a single Status, starting at
 * 200, into the SyncML body. toString and toByteArray encode the same fields as text or WBXML
 * bytes.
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

public class Replace extends BaseCommand{
	private ArrayList<Item> mItemList;
	/**
	 * Starts with an empty item list; callers add items with addItem before serializing.
	 */
	public Replace(){
		super();
		mItemList = new ArrayList<Item>();
	}
	public Replace(XmlPullParser parser){
		super();
		mItemList = new ArrayList<Item>();
		boolean hasNext = true;
		String tempTag = null;
		while(hasNext){
			try {
				int eventType = parser.nextToken();
				String temp = null;
				switch (eventType) {
				case XmlPullParser.START_TAG:
					tempTag = parser.getName();
					if("NoResp".equals(tempTag)){
						mIsNoResp = true;
					}
					else if("Cred".equals(tempTag)){
						mCred = new Cred(parser);
					}
					else if("Meta".equals(tempTag)){
						mMeta = new Meta(parser);
					}
					else if("Item".equals(tempTag)){
						mItemList.add(new Item(parser));
					}
					break;
				case XmlPullParser.END_DOCUMENT:
					hasNext = false;
					break;
				case XmlPullParser.END_TAG:
					tempTag = parser.getName();
					if("Replace".equals(tempTag)){
						hasNext = false;
					}
					break;
				case XmlPullParser.TEXT:
				case XmlPullParser.CDSECT:
				case WbxmlParser.WAP_EXTENSION:
					if(parser instanceof KXmlParser){
						if(!parser.isWhitespace()){
							temp = parser.getText();
						}
						else continue;
					}
					else if(parser instanceof WbxmlParser){
						// An inline string comes as TEXT, opaque data as Wbxml.OPAQUE
						if(parser.getEventType() == XmlPullParser.TEXT){
							temp = parser.getText();
						}
						else if(((WbxmlParser)parser).getWapCode() == Wbxml.OPAQUE){
							temp = new String((byte[])((WbxmlParser)parser).getWapExtensionData());
						}
					}
					if("CmdID".equals(tempTag)){
						mCmdID = temp;
					}
				default:
					break;
				}
			} catch (XmlPullParserException e) {
				DMLog.logException(e);
				break;
			} catch (IOException e) {
				DMLog.logException(e);
				break;
			}
		}
		
	}
	@Override
	public void execute(SyncML syncML){
		SyncBody syncBody = syncML.getSyncBody();
		Status status = null;
		try {
			// One Status answers the whole command; if its construction throws, the exception is
			// logged and status stays null.
			status = new Status(this, 200);
		} catch (SyncMLElementNotSupportException e1) {
			DMLog.logException(e1);
		}
		// A target reference is added only for a single-item Replace; with two or more items the
		// status carries none.
		if(mItemList.size() == 1){
			status.addTargetRef(mItemList.get(0).getTarget().getLocURI());
		}
		for(Item item : mItemList){
			String locURI = item.getTarget().getLocURI();
			DMLog.logD("Replace", "locURI: "+locURI);
			String data = item.getData();
			DMLog.logD("Replace", "data: "+data);
			// Fetched from the shared tree accessor on every pass, and each locURI is looked up
			// there.
			DMTree dmTree = DMTree.getDMTree();
				DMNode node = dmTree.getDMNode(locURI);
				if(node != null){
					try {
						// A VdmException from the write sets the shared status to 500, and the
						// loop moves on to the next item.
						node.onWrite(data);
					} catch (VdmException e) {
						status.setStatusCode(500);
						DMLog.logException(e);
					}
				}else{
					try {
						// Status codes overwrite each other, so the last failing item decides: a
						// missing node (404) followed by a failed write (500) reports 500, and a
						// later success does not reset it to 200.
						status.setStatusCode(404);
					} catch (IllegalArgumentException e) {
						DMLog.logException(e);
					}
				}
		}
		// The status is queued even when every item succeeded, still carrying 200.
		syncBody.addStatus(status);
	}
	public void addItem(Item item){
		mItemList.add(item);
	}
	@Override
	public String toString(){
    	StringBuilder sb = new StringBuilder();
    	sb.append("<Replace>");
    	sb.append("<CmdID>").append(mCmdID).append("</CmdID>");
    	if(mIsNoResp){
    		sb.append("<NoResp/>");
    	}
    	if(mCred != null){
    		sb.append(mCred.toString());
    	}
    	if(mMeta != null){
    		sb.append(mMeta.toString());
    	}
    	for(int c = 0; c < mItemList.size(); c++){
    		Item temp = mItemList.get(c);
    		sb.append(temp.toString());
    	}
    	sb.append("</Replace>");
    	return sb.toString();
	}
	@Override
	public byte[] toByteArray(String encode) throws UnsupportedEncodingException, IOException{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// The layout matches the other commands: a fixed leading byte, the CmdID block or a single
		// byte, optional NoResp, Cred and Meta, the items, then END.
		baos.write(0x60);
    	if(mCmdID != null){
    		baos.write(0x4B);
    		baos.write(Wbxml.OPAQUE);
    		// A one-byte length, so the CmdID must encode to at most 255 bytes.
    		baos.write(mCmdID.getBytes(encode).length);
        	baos.write(mCmdID.getBytes(encode));
        	baos.write(Wbxml.END);
    	}else{
    		baos.write(0x0B);
    	}
    	if(mIsNoResp){
    		baos.write(0x1D);
    	}
    	if(mCred != null){
    		baos.write(mCred.toByteArray(encode));
    	}
    	if(mMeta != null){
    		baos.write(mMeta.toByteArray(encode));
    	}
    	for(int c = 0; c < mItemList.size(); c++){
    		Item temp = mItemList.get(c);
    		baos.write(temp.toByteArray(encode));
    	}
    	baos.write(Wbxml.END);
    	return baos.toByteArray();
	}
}
