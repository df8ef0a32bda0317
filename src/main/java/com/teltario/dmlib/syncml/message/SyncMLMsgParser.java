package com.teltario.dmlib.syncml.message;

import com.teltario.dmlib.syncml.exception.MsgParseException;
import com.teltario.dmlib.syncml.message.container.SyncML;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.kxml2.io.KXmlParser;
import org.kxml2.wap.WbxmlParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SyncMLMsgParser {
	

    /**
     * Parse SyncML xml format message
     * @param inputStream the source input stream of xml
     * @param encoding encoding string 
     * @return SyncML object
     * @throws MsgParseException 
     */
	public SyncML parseTextXml(InputStream inputStream, String encoding)
			throws MsgParseException {
		return this.parseImpl(inputStream,
				"application/vnd.syncml.dm+xml", encoding);
	}

	/**
     * Parse SyncML wbxml format message
     * @param inputStream the source input stream of xml
     * @param encoding encoding string 
     * @return SyncML object
     * @throws MsgParseException 
     */
	public SyncML parseBinaryXml(InputStream inputStream, String encoding)
			throws MsgParseException {
		return this.parseImpl(inputStream,
				"application/vnd.syncml.dm+wbxml", encoding);
	}
	
	private SyncML parseImpl(InputStream inputStream, String mediaType,
			String encoding) throws MsgParseException {
		XmlPullParser parser = null;
		SyncML syncml = null;
		
        //Create the pull parser.
        if ("application/vnd.syncml.dm+xml".equals(mediaType))   {
            parser = new KXmlParser();
        } else if ("application/vnd.syncml.dm+wbxml".equals(mediaType)) {
            parser = new WbxmlParser();
            ((WbxmlParser) parser).setTagTable(0, org.kxml2.wap.syncml.SyncML.TAG_TABLE_0);
            ((WbxmlParser) parser).setTagTable(1, org.kxml2.wap.syncml.SyncML.TAG_TABLE_1);
            ((WbxmlParser) parser).setAttrStartTable(0, new String[]{"xmlns=SYNCML:SYNCML1.2"});
        }
        
        //Parsing the message content.
        try {
        	parser.setInput(inputStream, encoding);

            //Process the token to get the SyncML object.
            int token;
            boolean goOn = true;
            while(goOn) {
                token = parser.nextToken();
                switch(token){
                case XmlPullParser.START_TAG:
                    //this is a start tag.
                    //element name is needed, but not enclosed with '<' and '>'
                    String elementName = parser.getName();
                    if ("SyncML".equals(elementName)) {
                    	syncml = new SyncML(parser);
                    }
                    break;
                case XmlPullParser.END_DOCUMENT:
                	// Elements still open mean the message was cut short.
                	if (parser.getDepth() > 0) {
                		throw new MsgParseException("Message ends inside an element");
                	}
                	goOn = false;
                    break;
                default:
                	//Other tokens are ignored.
                    break;
                }
            }
        } catch (FileNotFoundException e) {
        	throw new MsgParseException(e);
        } catch (XmlPullParserException e) {
        	throw new MsgParseException(e);
        } catch (IOException e) {
        	throw new MsgParseException(e);
        }
        
        return syncml;
	}
}
