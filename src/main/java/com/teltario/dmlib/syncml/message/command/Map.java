/*
 * Reads a Map element from an XML or WBXML pull parser into a target, a source, optional
 * credentials and meta, and a list of MapItem entries. It writes the same data back as tagged text
 * or as a WBXML byte stream. The constructor consumes events until the closing Map tag and hands
 * nested elements to their own parsing constructors. toString and toByteArray emit the children in
 * one fixed order, and executing a Map has no effect.
 */
package com.teltario.dmlib.syncml.message.command;

import com.teltario.dmlib.syncml.dm.message.description.Meta;
import com.teltario.dmlib.syncml.message.common.Cred;
import com.teltario.dmlib.syncml.message.common.Source;
import com.teltario.dmlib.syncml.message.common.Target;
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

public class Map extends BaseCommand{
	private Target mTarget;
	private Source mSource;
	/**
	 * Filled in document order, one entry per MapItem element, and written back in that same order
	 * by both output methods.
	 */
	private ArrayList<MapItem> mMapItemList;
	public Map(XmlPullParser parser){
		super();
		mMapItemList = new ArrayList<MapItem>();
		boolean hasNext = true;
		// Declared outside the loop so it keeps the name of the last start or end tag; a later
		// text event is credited to that element, which is how CmdID text reaches mCmdID.
		String tempTag = null;
		while(hasNext){
			try {
				int eventType = parser.nextToken();
				String temp = null;
				switch (eventType) {
				case XmlPullParser.START_TAG:
					tempTag = parser.getName();
					if("Target".equals(tempTag)){
						// The nested constructor reads on from the current event, and this loop
						// resumes from wherever it leaves the parser.
						mTarget = new Target(parser);
					}
					else if("Source".equals(tempTag)){
						mSource = new Source(parser);
					}
					else if("Cred".equals(tempTag)){
						mCred = new Cred(parser);
					}
					else if("Meta".equals(tempTag)){
						mMeta = new Meta(parser);
					}
					else if("MapItem".equals(tempTag)){
						mMapItemList.add(new MapItem(parser));
					}
					break;
				case XmlPullParser.END_DOCUMENT:
					hasNext = false;
					break;
				case XmlPullParser.END_TAG:
					tempTag = parser.getName();
					if("Map".equals(tempTag)){
						hasNext = false;
					}
					break;
				case XmlPullParser.TEXT:
				case XmlPullParser.CDSECT:
				case WbxmlParser.WAP_EXTENSION:
					if(parser instanceof KXmlParser){
						// Whitespace between tags is skipped with continue, so indentation text is
						// never stored as the CmdID.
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
				// This break leaves the while loop, not just the switch, so a malformed stream
				// ends parsing with only the fields filled so far.
				break;
			} catch (IOException e) {
				DMLog.logException(e);
				break;
			}
		}
	}
	/**
	 * Receiving a Map changes nothing: the body is empty and adds no status to syncML.
	 */
	@Override
	public void execute(SyncML syncML){
	}
	@Override
	public String toString(){
    	StringBuilder sb = new StringBuilder();
    	sb.append("<Map>");
    	sb.append("<CmdID>").append(mCmdID).append("</CmdID>");
    	// Target and Source are dereferenced without checks, so both must have been parsed; a
    	// missing CmdID prints as the text null through StringBuilder.append.
    	sb.append(mTarget.toString());
    	sb.append(mSource.toString());
    	if(mCred != null){
    		sb.append(mCred.toString());
    	}
    	if(mMeta != null){
    		sb.append(mMeta.toString());
    	}
    	for(int c = 0; c < mMapItemList.size(); c++){
    		MapItem temp = mMapItemList.get(c);
    		sb.append(temp.toString());
    	}
    	sb.append("</Map>");
    	return sb.toString();
	}
	@Override
	public byte[] toByteArray(String encode) throws UnsupportedEncodingException, IOException{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// Fixed leading byte, then CmdID, Target, Source, Cred, Meta and the items, the same order
		// as toString.
		baos.write(0x58);
    	if(mCmdID != null){
    		baos.write(0x4B);
    		baos.write(Wbxml.OPAQUE);
    		// write(int) keeps only the low eight bits, so the CmdID is expected to encode to at
    		// most 255 bytes; "12" in UTF-8 gives length byte 2.
    		baos.write(mCmdID.getBytes(encode).length);
        	baos.write(mCmdID.getBytes(encode));
        	baos.write(Wbxml.END);
    	}else{
    		// Without a CmdID a different single byte is written and no OPAQUE block follows.
    		baos.write(0x0B);
    	}
    	baos.write(mTarget.toByteArray(encode));
    	baos.write(mSource.toByteArray(encode));
    	if(mCred != null){
    		baos.write(mCred.toByteArray(encode));
    	}
    	if(mMeta != null){
    		baos.write(mMeta.toByteArray(encode));
    	}
    	for(int c = 0; c < mMapItemList.size(); c++){
    		MapItem temp = mMapItemList.get(c);
    		baos.write(temp.toByteArray(encode));
    	}
    	// Closes the element opened by the leading byte.
    	baos.write(Wbxml.END);
    	return baos.toByteArray();
	}
}
