/*
 * Models a search command that is read from a pull parser and written back as XML text or WBXML.
 * The constructor loops over tokens: it sets flags for the empty NoResp and NoResults elements,
 * passes Cred, Meta, Target and Source elements to their own constructors, and routes text to
 * CmdID, Lang or Data by the last start tag name. Both serializers emit the same element order and
 * write Meta unconditionally, so Meta must be set before either one is called, and Data must be
 * set before toByteArray.
 */
package com.teltario.dmlib.syncml.message.command;

import com.teltario.dmlib.syncml.dm.message.description.Item;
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

public class Search extends BaseCommand {

    /**
     * Set only by a NoResults start tag and never cleared once true.
     */
    private boolean mIsNoResults = false;
    /**
     * Every Source element is kept in document order, while mTarget holds only the last Target
     * read.
     */
    private ArrayList<Source> mSourceList = new ArrayList<Source>();
    private String mData;
    private String mLang;
    private Target mTarget;

    /**
     * Parses until the closing Search tag or the end of the document; parser and I/O errors are
     * logged and end the loop with whatever was read.
     */
    public Search(XmlPullParser parser) {
        String tagName = null;
        boolean loop = true;
        int type;
        while (loop) {
            try {
                type = parser.nextToken();
                switch (type) {
                    case XmlPullParser.START_TAG: {
                        tagName = parser.getName();
                        // NoResp and NoResults are empty elements, so their start tag alone sets
                        // the flag.
                        if ("NoResp".equals(tagName)) {
                            mIsNoResp = true;
                        } else if ("NoResults".equals(tagName)) {
                            mIsNoResults = true;
                        } else if ("Cred".equals(tagName)) {
                            mCred = new Cred(parser);
                        } else if ("Meta".equals(tagName)) {
                            mMeta = new Meta(parser);
                        } else if ("Target".equals(tagName)) {
                            mTarget = new Target(parser);
                        } else if ("Source".equals(tagName)) {
                            mSourceList.add(new Source(parser));
                        }
                        break;
                    }
                    case XmlPullParser.CDSECT:
                    case XmlPullParser.TEXT:
                    case WbxmlParser.WAP_EXTENSION: {
                        String value = null;
                        if (parser instanceof KXmlParser) {
                            if (parser.isWhitespace()) {
                                break;
                            }
                            value = parser.getText();
                        } else if (parser instanceof WbxmlParser) {
                            if (parser.getEventType() == XmlPullParser.TEXT) {
                                value = parser.getText();
                            } else if (((WbxmlParser) parser).getWapCode() == Wbxml.OPAQUE) {
                                value = new String((byte[]) ((WbxmlParser) parser).getWapExtensionData());
                            }
                        }
                        // Text goes to the field named by the most recently opened tag; a later
                        // text event for the same tag overwrites the earlier value.
                        if ("CmdID".equals(tagName)) {
                            mCmdID = value;
                        } else if ("Lang".equals(tagName)) {
                            mLang = value;
                        } else if ("Data".equals(tagName)) {
                            mData = value;
                        }
                        break;
                    }
                    case XmlPullParser.END_DOCUMENT: {
                        loop = false;
                        break;
                    }
                    case XmlPullParser.END_TAG: {
                        // Only the Search end tag ends the loop; closing tags of children are
                        // skipped.
                        if ("Search".equals(parser.getName())) {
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
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("<Search>");
        sb.append("<CmdID>").append(mCmdID).append("</CmdID>");
        if (mIsNoResp) {
            sb.append("<NoResp/>");
        }
        if (mIsNoResults) {
            sb.append("<NoResults/>");
        }

        if (mCred != null) {
            sb.append(mCred.toString());
        }
        if (mTarget != null) {
            sb.append(mTarget.toString());
        }

        for (int c = 0; c < mSourceList.size(); c++) {
            sb.append(mSourceList.get(c).toString());
        }

        if (mLang != null) {
            sb.append("<Lang>").append(mLang).append("</Lang>");
        }

        sb.append(mMeta.toString());

        // Data is always written, and a null value is appended as the text "null".
        sb.append("<Data>").append(mData).append("</Data>");

        sb.append("</Search>");

        return sb.toString();
    }

    @Override
    public byte[] toByteArray(String charset) throws UnsupportedEncodingException, IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        // Each string value is its tag code, OPAQUE, length, bytes and END. With no
        // CmdID, 0x0b writes an empty element.
        baos.write(0x63);   // <Search>
        if (mCmdID != null) {
            baos.write(0x4b);
            baos.write(Wbxml.OPAQUE);
            baos.write(mCmdID.getBytes(charset).length);
            baos.write(mCmdID.getBytes(charset));
            baos.write(Wbxml.END);
        } else {
            baos.write(0x0b);
        }

        // 0x1d and 0x1e are written bare, without the content bit or END, as the empty NoResp and
        // NoResults elements.
        if (mIsNoResp) {
            baos.write(0x1d);
        }

        if (mIsNoResults) {
            baos.write(0x1e);
        }

        // Cred, Target and each Source write their own complete encodings with the charset
        // argument.
        if (mCred != null) {
            baos.write(mCred.toByteArray(charset));
        }
        if (mTarget != null) {
            baos.write(mTarget.toByteArray(charset));
        }

        for (int c = 0; c < mSourceList.size(); c++) {
            Source temp = mSourceList.get(c);

            baos.write(temp.toByteArray(charset));
        }

        // Lang uses a one-byte length like CmdID; example: "en" gives 0x55, OPAQUE, 0x02, the
        // bytes for 'e' and 'n', then END.
        if (mLang != null) {
            baos.write(0x55);   // Lang
            baos.write(Wbxml.OPAQUE);
            baos.write(mLang.getBytes(charset).length);
            baos.write(mLang.getBytes(charset));
            baos.write(Wbxml.END);
        }

        baos.write(mMeta.toByteArray(charset));

        baos.write(0x4f);   // Data
        baos.write(Wbxml.OPAQUE);
        // Both the length and the bytes come from getBytes() with the platform default charset, so
        // the length always matches the bytes written after it.
        int dataSize = mData.getBytes().length;
        Item.doWriteDataLength(dataSize, baos);
        baos.write(mData.getBytes());
        baos.write(Wbxml.END);

        // The first END above closes Data and this one closes Search.
        baos.write(Wbxml.END);   // </Search>

        return baos.toByteArray();
    }
}
