/*
 * Holds one Target and Source pair inside a Map, parsed from a pull parser and written back as
 * text or WBXML bytes. It reuses the command base type but has no command identifier: reading or
 * setting one throws, and execute does nothing.
 */
package com.teltario.dmlib.syncml.message.command;

import com.teltario.dmlib.syncml.exception.SyncMLElementNotSupportException;
import com.teltario.dmlib.syncml.message.common.Source;
import com.teltario.dmlib.syncml.message.common.Target;
import com.teltario.dmlib.syncml.message.container.SyncML;
import com.teltario.dmlib.util.DMLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.kxml2.wap.Wbxml;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class MapItem extends BaseCommand{
	private Target mTarget;
	private Source mSource;

	public MapItem(XmlPullParser parser){
		boolean hasNext = true;
		while(hasNext){
			try {
				int eventType = parser.nextToken();
				// Reset on every event, unlike in the enclosing commands, because a MapItem reads
				// no text of its own; only tag names matter here.
				String tempTag = null;
				switch (eventType) {
				case XmlPullParser.START_TAG:
					tempTag = parser.getName();
					if("Target".equals(tempTag)){
						mTarget = new Target(parser);
					}
					else if("Source".equals(tempTag)){
						mSource = new Source(parser);
					}
					break;
				case XmlPullParser.END_DOCUMENT:
					hasNext = false;
					break;
				case XmlPullParser.END_TAG:
					tempTag = parser.getName();
					// Stops at its own end tag, so the enclosing Map loop continues with the next
					// sibling element.
					if("MapItem".equals(tempTag)){
						hasNext = false;
					}
					break;
				default:
					break;
				}
			} catch (XmlPullParserException e) {
				DMLog.logException(e);
				// Logs and leaves the loop, so a broken stream can yield a MapItem whose Target or
				// Source is still null.
				break;
			} catch (IOException e) {
				DMLog.logException(e);
				break;
			}
		}
	}
	@Override
	public void execute(SyncML m){
	}
	@Override
	public String getCmdID() throws SyncMLElementNotSupportException {
		// Always throws: a MapItem carries no CmdID, so code that walks BaseCommand objects has to
		// handle this exception.
		throw new SyncMLElementNotSupportException("CmdID");
	}
	@Override
	public void setCmdID(String cmdID) throws SyncMLElementNotSupportException {
		throw new SyncMLElementNotSupportException("CmdID");
	}
	@Override
	public String toString(){
    	StringBuilder sb = new StringBuilder();
    	sb.append("<MapItem>");
    	// Both parts must be set; a null Target or Source throws NullPointerException here and in
    	// toByteArray.
    	sb.append(mTarget.toString());
    	sb.append(mSource.toString());
    	sb.append("</MapItem>");
    	return sb.toString();
	}
	@Override
	public byte[] toByteArray(String encode) throws UnsupportedEncodingException, IOException{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		baos.write(0x59);
    	baos.write(mTarget.toByteArray(encode));
    	baos.write(mSource.toByteArray(encode));
    	baos.write(Wbxml.END);
    	return baos.toByteArray();
	}
}
