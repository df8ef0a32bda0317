/*
 * Models a sequence command that holds nested commands in document order. The parsing constructor
 * sets the NoResp flag and Meta, builds a child command object on the same parser for each
 * recognized command start tag, and takes CmdID from text under the last opened tag. toString and
 * toByteArray write CmdID, NoResp and Meta, then each child in list order, and leave each child's
 * encoding to that child.
 */
package com.teltario.dmlib.syncml.message.command;

import com.teltario.dmlib.syncml.dm.message.description.Meta;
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

public class Sequence extends BaseCommand {

    /**
     * Child commands in the order their start tags were read; getCmdList hands out this same list.
     */
    private ArrayList<BaseCommand> mCmdList = new ArrayList<BaseCommand>();

    /**
     * Any start tag other than NoResp and Meta that names a command is taken as a child command. On
     * a parser or I/O error the loop logs and stops with the children read so far.
     */
    public Sequence(XmlPullParser parser) {
        String tagName = null;
        boolean loop = true;
        int type;
        while (loop) {
            try {
                type = parser.nextToken();
                switch (type) {
                    case XmlPullParser.START_TAG: {
                        tagName = parser.getName();
                        if ("NoResp".equals(tagName)) {
                            mIsNoResp = true;
                        } else if ("Meta".equals(tagName)) {
                            mMeta = new Meta(parser);
                        } else {
                            // A CmdID start tag also reaches this branch; it matches no command
                            // and adds nothing, but tagName still records it so the following text
                            // is stored as the command id.
                            BaseCommand bc = null;
                            // Twelve command names are recognized, and each child constructor
                            // reads on from the same parser; Sequence and Sync children read
                            // through their own closing tags before control returns here.
                            if ("Alert".equals(tagName)) {
                                bc = new Alert(parser);
                            } else if ("Atomic".equals(tagName)) {
                                bc = new Atomic(parser);
                            } else if ("Copy".equals(tagName)) {
                                bc = new Copy(parser);
                            } else if ("Exec".equals(tagName)) {
                                bc = new Exec(parser);
                            } else if ("Get".equals(tagName)) {
                                bc = new Get(parser);
                            } else if ("Map".equals(tagName)) {
                                bc = new Map(parser);
                            } else if ("Move".equals(tagName)) {
                                bc = new Move(parser);
                            } else if ("Sequence".equals(tagName)) {
                                // Because the nested Sequence consumes its own closing tag, the
                                // outer loop never sees it and keeps reading its remaining
                                // children.
                                bc = new Sequence(parser);
                            } else if ("Sync".equals(tagName)) {
                                bc = new Sync(parser);
                            } else if ("Add".equals(tagName)) {
                                bc = new Add(parser);
                            } else if ("Replace".equals(tagName)) {
                                bc = new Replace(parser);
                            } else if ("Delete".equals(tagName)) {
                                bc = new Delete(parser);
                            }
                            // Start tags that match no command leave bc null, so nothing is added
                            // for them.
                            if (bc != null) {
                                mCmdList.add(bc);
                            }
                        }
                        break;
                    }
                    case XmlPullParser.CDSECT:
                    case XmlPullParser.TEXT:
                    case WbxmlParser.WAP_EXTENSION: {
                        String value = null;
                        // The text parser's whitespace is skipped; from the WBXML parser an inline
                        // string or OPAQUE data becomes the value, the latter decoded with the
                        // platform default charset.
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
                        // Only CmdID text is kept; text under any other tag is discarded.
                        if ("CmdID".equals(tagName)) {
                            mCmdID = value;
                        }
                        break;
                    }
                    case XmlPullParser.END_DOCUMENT: {
                        loop = false;
                        break;
                    }
                    case XmlPullParser.END_TAG: {
                        // Only a Sequence end tag ends the loop, and since nested sequences
                        // consume their own, the one that reaches here closes this element.
                        if ("Sequence".equals(parser.getName())) {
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

    /**
     * Returns the live list, so changes a caller makes show up in toString and toByteArray.
     */
    public ArrayList<BaseCommand> getCmdList() {
        return mCmdList;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("<Sequence>");
        // CmdID is always written, as the text "null" if it was never set.
        sb.append("<CmdID>").append(mCmdID).append("</CmdID>");
        if (mIsNoResp) {
            sb.append("<NoResp/>");
        }

        if (mMeta != null) {
            sb.append(mMeta.toString());
        }

        for (int c = 0; c < mCmdList.size(); c++) {
            BaseCommand element = mCmdList.get(c);
            sb.append(element.toString());
        }

        sb.append("</Sequence>");

        return sb.toString();
    }

    @Override
    public byte[] toByteArray(String charset) throws UnsupportedEncodingException, IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        // Each string value is its tag code, OPAQUE, length, bytes and END. With no
        // CmdID, 0x0b writes an empty element.
        baos.write(0x64);   // <Sequence>
        // Example: a CmdID of "3" in UTF-8 gives 0x4b, OPAQUE, 0x01, the byte for '3', then END.
        if (mCmdID != null) {
            baos.write(0x4b);
            baos.write(Wbxml.OPAQUE);
            baos.write(mCmdID.getBytes(charset).length);
            baos.write(mCmdID.getBytes(charset));
            baos.write(Wbxml.END);
        } else {
            baos.write(0x0b);
        }

        // NoResp is the bare 0x1d, with no content and no END.
        if (mIsNoResp) {
            baos.write(0x1d);
        }
        if (mMeta != null) {
            baos.write(mMeta.toByteArray(charset));
        }

        for (int c = 0; c < mCmdList.size(); c++) {
            BaseCommand element = mCmdList.get(c);

            // Each child writes its complete encoding with the same charset, so a nested Sequence
            // recurses through this method.
            baos.write(element.toByteArray(charset));
        }

        // Closes the Sequence element opened by 0x64.
        baos.write(Wbxml.END);

        return baos.toByteArray();
    }


}
