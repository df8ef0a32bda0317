/*
 * Models a results command. It is built either from a command id and two reference strings, or by
 * reading its elements from a pull parser, and it writes itself back out as XML text or as WBXML
 * bytes. The parsing constructor stores text in the reference field named by the most recent start
 * tag, and hands Meta and Item elements to their own constructors on the same parser. The item
 * list is shared by getItems, addItem and addItems, and both toString and toByteArray write it
 * last, in insertion order.
 */
package com.teltario.dmlib.syncml.message.command;

import com.teltario.dmlib.syncml.dm.message.description.Item;
import com.teltario.dmlib.syncml.dm.message.description.Meta;
import com.teltario.dmlib.syncml.exception.SyncMLElementNotSupportException;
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

public class Results extends BaseCommand {

    /**
     * Each reference field stays null until it is set or parsed; both serializers leave out
     * MsgRef, TargetRef and SourceRef while null but always emit CmdRef.
     */
    private String mMsgRef;
    private String mCmdRef;
    private String mSourceRef;
    private String mTargetRef;
    /**
     * Items in the order they were parsed or added; getItems returns this same list object, so
     * changes made through either path reach both serializers.
     */
    private ArrayList<Item> mItemList = new ArrayList<Item>();

    public Results(String cmdID, String msgRef, String cmdRef) {
        // A SyncMLElementNotSupportException from setCmdID is only logged, so construction goes on
        // and both references are still stored.
        try {
            setCmdID(cmdID);
        } catch (SyncMLElementNotSupportException ex) {
            DMLog.logException(ex);
        }
        setMsgRef(msgRef);
        setCmdRef(cmdRef);
    }

    /**
     * Reads tokens until the closing Results tag or the end of the document; a parser or I/O error
     * is logged and ends the loop, keeping whatever was read so far.
     */
    public Results(XmlPullParser parser) {
        // Holds the name of the most recently opened tag; text is assigned by it, so the text
        // inside CmdID lands in mCmdID even though that start tag matches no branch below.
        String tagName = null;
        boolean loop = true;
        int type;
        while (loop) {
            try {
                type = parser.nextToken();
                switch (type) {
                    case XmlPullParser.START_TAG: {
                        tagName = parser.getName();
                        if ("Meta".equals(tagName)) {
                            mMeta = new Meta(parser);
                        } else if ("Item".equals(tagName)) {
                            // Each Item element adds a new entry, so repeated items are all kept
                            // in document order.
                            mItemList.add(new Item(parser));
                        }
                        break;
                    }
                    case XmlPullParser.CDSECT:
                    case XmlPullParser.TEXT:
                    case WbxmlParser.WAP_EXTENSION: {
                        String value = null;
                        if (parser instanceof KXmlParser) {
                            // Whitespace from the text parser, such as indentation between tags,
                            // is skipped so it cannot overwrite a field.
                            if (parser.isWhitespace()) {
                                break;
                            }
                            value = parser.getText();
                        } else if (parser instanceof WbxmlParser) {
                            // From a WbxmlParser only an inline string or OPAQUE extension data
                            // yields a value, the latter decoded with the platform default
                            // charset; other tokens leave it null.
                            if (parser.getEventType() == XmlPullParser.TEXT) {
                                value = parser.getText();
                            } else if (((WbxmlParser) parser).getWapCode() == Wbxml.OPAQUE) {
                                value = new String((byte[]) ((WbxmlParser) parser).getWapExtensionData());
                            }
                        }
                        // Text under any other open tag is dropped; a later text event for the
                        // same tag replaces the earlier value.
                        if ("CmdID".equals(tagName)) {
                            mCmdID = value;
                        } else if ("MsgRef".equals(tagName)) {
                            mMsgRef = value;
                        } else if ("CmdRef".equals(tagName)) {
                            mCmdRef = value;
                        } else if ("SourceRef".equals(tagName)) {
                            mSourceRef = value;
                        } else if ("TargetRef".equals(tagName)) {
                            mTargetRef = value;
                        }
                        break;
                    }
                    case XmlPullParser.END_DOCUMENT: {
                        loop = false;
                        break;
                    }
                    case XmlPullParser.END_TAG: {
                        // Only the Results end tag stops the loop; closing tags of child elements
                        // are passed over.
                        if ("Results".equals(parser.getName())) {
                            loop = false;
                        }
                    }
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
    public void execute(SyncML syncml) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void setMsgRef(String msgRef) {
        mMsgRef = msgRef;
    }

    public void setCmdRef(String cmdRef) {
        mCmdRef = cmdRef;
    }

    public void setSourceRef(String sourceRef) {
        mSourceRef = sourceRef;
    }

    public void setTargetRef(String targetRef) {
        mTargetRef = targetRef;
    }

    /**
     * Returns the live list rather than a copy, so a caller that modifies it changes what gets
     * serialized.
     */
    public ArrayList<Item> getItems() {
        return mItemList;
    }

    public void addItem(Item item) {
        mItemList.add(item);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // CmdID is always written; a null id is appended as the text "null", and so is a null
        // CmdRef below.
        sb.append("<Results>")
                .append("<CmdID>").append(mCmdID).append("</CmdID>");

        if (mMsgRef != null) {
            sb.append("<MsgRef>").append(mMsgRef).append("</MsgRef>");
        }

        sb.append("<CmdRef>").append(mCmdRef).append("</CmdRef>");

        if (mMeta != null) {
            sb.append(mMeta.toString());
        }

        if (mTargetRef != null) {
            sb.append("<TargetRef>").append(mTargetRef).append("</TargetRef>");
        }

        if (mSourceRef != null) {
            sb.append("<SourceRef>").append(mSourceRef).append("</SourceRef>");
        }

        for (int c = 0; c < mItemList.size(); c++) {
            sb.append(mItemList.get(c).toString());
        }

        sb.append("</Results>");

        return sb.toString();
    }
    /**
     * Appends each item through addItem in iteration order; a null list makes the loop throw
     * NullPointerException.
     */
    public void addItems(ArrayList<Item> pItems) {

        for (Item item : pItems) {
            addItem(item);
        }
    }

    @Override
    public byte[] toByteArray(String charset) throws UnsupportedEncodingException, IOException {
        // Elements are written in the same order as toString. Each string value is written as its
        // tag code with the 0x40 content bit, then OPAQUE, one length byte (a multi-byte integer
        // for the references), the bytes, and END.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        baos.write(0x62); // <Results>

        // Example: a CmdID of "5" in UTF-8 becomes 0x4b, OPAQUE, 0x01, the byte for '5', then END;
        // 0x4b is the CmdID code 0x0b with the content bit set.
        if (mCmdID != null) {
            baos.write(0x4b);
            baos.write(Wbxml.OPAQUE);
            baos.write(mCmdID.getBytes(charset).length);
            baos.write(mCmdID.getBytes(charset));
            baos.write(Wbxml.END);
        } else {
            // A null CmdID is written as the bare code, an element with no content.
            baos.write(0x0b);
        }

        // A null MsgRef is left out entirely, unlike CmdID and CmdRef, which always produce an
        // element.
        if (mMsgRef != null) {
            baos.write(0x5c);
            baos.write(Wbxml.OPAQUE);
            baos.write(mMsgRef.getBytes(charset).length);
            baos.write(mMsgRef.getBytes(charset));
            baos.write(Wbxml.END);
        }

        if (mCmdRef != null) {
            baos.write(0x4c);
            baos.write(Wbxml.OPAQUE);
            baos.write(mCmdRef.getBytes(charset).length);
            baos.write(mCmdRef.getBytes(charset));
            baos.write(Wbxml.END);
        } else {
            // With no CmdRef, 0x0c, the code without the content bit, still places an empty CmdRef
            // element.
            baos.write(0x0c);
        }

        if (mMeta != null) {
            // Meta appends its own complete encoding, using the same charset.
            baos.write(mMeta.toByteArray(charset));
        }

        if (mTargetRef != null) {
            baos.write(0x6f);
            baos.write(Wbxml.OPAQUE);
            // The length counts encoded bytes, not characters, so a reference with multi-byte
            // characters is measured in bytes.
            Item.doWriteDataLength(mTargetRef.getBytes(charset).length, baos);
            baos.write(mTargetRef.getBytes(charset));
            baos.write(Wbxml.END);
        }

        if (mSourceRef != null) {
            baos.write(0x68);
            baos.write(Wbxml.OPAQUE);
            Item.doWriteDataLength(mSourceRef.getBytes(charset).length, baos);
            baos.write(mSourceRef.getBytes(charset));
            baos.write(Wbxml.END);
        }

        for (int c = 0; c < mItemList.size(); c++) {
            Item temp = mItemList.get(c);

            // Each item appends its own full encoding, in list order.
            baos.write(temp.toByteArray(charset));
        }

        // Closes the Results element opened by 0x62.
        baos.write(Wbxml.END);
        return baos.toByteArray();
    }
}
