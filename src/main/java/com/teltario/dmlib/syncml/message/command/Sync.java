/*
 * Models a sync command that carries credentials, target and source addressing, a change count and
 * nested commands. The parsing constructor reads tokens until the closing Sync tag. It passes
 * Cred, Target, Source, Meta and each recognized command element to their own constructors on the
 * same parser, and stores CmdID and NumberOfChanges text by the last opened tag. toString and
 * toByteArray both write CmdID, NoResp, Cred, Target, Source, Meta and NumberOfChanges, then each
 * child command in list order, and skip any optional part that is null or unset.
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

public class Sync extends BaseCommand {

    private Target mTarget;
    private Source mSource;
    /**
     * Child commands in the order they were parsed.
     */
    private ArrayList<BaseCommand> mCmdList = new ArrayList<BaseCommand>();
    /**
     * Kept as the text read from the message, with no numeric parsing; null means the element is
     * absent.
     */
    private String mNumberOfChanges;

    /**
     * Reads until the closing Sync tag; errors are logged and end the loop early. Cred, Target,
     * Source and Meta keep only the last occurrence, and any other start tag that names a command is
     * taken as a child command.
     */
    public Sync(XmlPullParser parser) {
        // Holds the name of the most recently opened tag, which decides the field that the
        // following text is stored in.
        String tagName = null;
        boolean loop = true;
        int type;
        while (loop) {
            try {
                type = parser.nextToken();
                switch (type) {
                    case XmlPullParser.START_TAG: {
                        tagName = parser.getName();
                        // NoResp is an empty element, so its start tag alone sets the flag.
                        if ("NoResp".equals(tagName)) {
                            mIsNoResp = true;
                        } else if ("Cred".equals(tagName)) {
                            mCred = new Cred(parser);
                        } else if ("Target".equals(tagName)) {
                            mTarget = new Target(parser);
                        } else if ("Source".equals(tagName)) {
                            mSource = new Source(parser);
                        } else if ("Meta".equals(tagName)) {
                            mMeta = new Meta(parser);
                        } else {
                            // Seven command names are accepted here (Atomic, Copy, Move, Sequence,
                            // Add, Replace and Delete); any other start tag, including CmdID and
                            // NumberOfChanges, leaves bc null and only updates tagName.
                            BaseCommand bc = null;
                            if ("Atomic".equals(tagName)) {
                                bc = new Atomic(parser);
                            } else if ("Copy".equals(tagName)) {
                                bc = new Copy(parser);
                            } else if ("Move".equals(tagName)) {
                                bc = new Move(parser);
                            } else if ("Sequence".equals(tagName)) {
                                // A Sequence child reads through its own closing tag before
                                // control returns, and it may itself contain Sync children.
                                bc = new Sequence(parser);
                            } else if ("Add".equals(tagName)) {
                                bc = new Add(parser);
                            } else if ("Replace".equals(tagName)) {
                                bc = new Replace(parser);
                            } else if ("Delete".equals(tagName)) {
                                bc = new Delete(parser);
                            }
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
                        // Whitespace between tags is skipped on the text parser; from the WBXML
                        // parser an inline string or OPAQUE data gives the value, decoded with the
                        // platform default charset, and other tokens leave it null.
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
                        // A later value for the same tag replaces the earlier one, and text under
                        // other tags is dropped.
                        if ("CmdID".equals(tagName)) {
                            mCmdID = value;
                        } else if ("NumberOfChanges".equals(tagName)) {
                            mNumberOfChanges = value;
                        }
                        break;
                    }
                    case XmlPullParser.END_DOCUMENT: {
                        loop = false;
                        break;
                    }
                    case XmlPullParser.END_TAG: {
                        // End tags of child elements are ignored; only the Sync end tag stops the
                        // loop.
                        if ("Sync".equals(parser.getName())) {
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
        sb.append("<Sync>");
        // CmdID is always emitted, showing "null" when it is unset.
        sb.append("<CmdID>").append(mCmdID).append("</CmdID>");
        if (mIsNoResp) {
            sb.append("<NoResp/>");
        }

        if (mCred != null) {
            sb.append(mCred.toString());
        }

        if (mTarget != null) {
            sb.append(mTarget.toString());
        }

        if (mSource != null) {
            sb.append(mSource.toString());
        }

        if (mMeta != null) {
            sb.append(mMeta.toString());
        }

        // NumberOfChanges sits after Meta and before the child commands, the same place
        // toByteArray puts it.
        if (mNumberOfChanges != null) {
            sb.append("<NumberOfChanges>").append(mNumberOfChanges).append("</NumberOfChanges>");
        }

        for (int c = 0; c < mCmdList.size(); c++) {
            BaseCommand element = mCmdList.get(c);
            sb.append(element.toString());
        }

        sb.append("</Sync>");

        return sb.toString();
    }

    @Override
    public byte[] toByteArray(String charset) throws UnsupportedEncodingException, IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        // Each string value is its tag code, OPAQUE, length, bytes and END. With no
        // CmdID, 0x0b writes an empty element.
        baos.write(0x6a);   // <Sync>
        // Example: a CmdID of "7" in UTF-8 becomes 0x4b, OPAQUE, 0x01, the byte for '7', then END;
        // a null CmdID gives the bare 0x0b instead.
        if (mCmdID != null) {
            baos.write(0x4b);
            baos.write(Wbxml.OPAQUE);
            baos.write(mCmdID.getBytes(charset).length);
            baos.write(mCmdID.getBytes(charset));
            baos.write(Wbxml.END);
        } else {
            baos.write(0x0b);
        }

        if (mIsNoResp) {
            baos.write(0x1d);
        }
        if (mCred != null) {
            baos.write(mCred.toByteArray(charset));
        }
        if (mTarget != null) {
            baos.write(mTarget.toByteArray(charset));
        }
        if (mSource != null) {
            baos.write(mSource.toByteArray(charset));
        }

        if (mMeta != null) {
            baos.write(mMeta.toByteArray(charset));
        }
        // The length and the bytes both come from getBytes() with the platform default charset, so
        // they agree; example: "10" gives 0x73, OPAQUE, 0x02, the bytes for '1' and '0', then END.
        if (mNumberOfChanges != null) {
            baos.write(0x73);
            baos.write(Wbxml.OPAQUE);
            baos.write(mNumberOfChanges.getBytes().length);
            baos.write(mNumberOfChanges.getBytes());
            baos.write(Wbxml.END);
        }

        for (int c = 0; c < mCmdList.size(); c++) {
            BaseCommand element = mCmdList.get(c);

            // Each child command writes its full encoding with the given charset, in parse order.
            baos.write(element.toByteArray(charset));
        }

        // Closes the Sync element opened by 0x6a.
        baos.write(Wbxml.END);

        return baos.toByteArray();
    }


}
