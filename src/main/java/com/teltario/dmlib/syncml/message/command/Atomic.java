/*
 * Parses and re-serialises a SyncML Atomic container whose children are other commands. The
 * parsing constructor reads NoResp, Meta and the CmdID text itself. It hands each recognised child
 * start tag to that command's own parsing constructor, which recurses for a nested Atomic, and
 * collects the results in document order. toString and toByteArray write CmdID, NoResp and Meta,
 * followed by each child's own output in that same order.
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

public class Atomic extends BaseCommand {
    
    /**
     * Child commands in the order their start tags appeared. toString and toByteArray emit them in
     * this order, and getCmdList returns this list itself rather than a copy.
     */
    private ArrayList<BaseCommand> mCmdList = new ArrayList<BaseCommand>();
    
    /**
     * Reads tokens until the Atomic end tag or the end of the document. A nested Atomic is read by
     * a recursive call, which stops at the first Atomic end tag it meets, and this loop then
     * resumes with the next token.
     */
    public Atomic(XmlPullParser parser) {
        String tempTagName = null;
        boolean tempFlag = true;
        
        while (tempFlag) {
            try {
                int tempEventType = parser.nextToken();
                
                switch (tempEventType) {
                case KXmlParser.START_TAG:
                    tempTagName = parser.getName();
                    if ("NoResp".equals(tempTagName)) {
                        mIsNoResp = true;
                    } else {
                        // NoResp is tested first and Meta next, so neither is ever mistaken for a
                        // command. A second Meta replaces the first.
                        if ("Meta".equals(tempTagName)) {
                            this.mMeta = new Meta(parser);
                        } else {
                            BaseCommand tempCmd = null;
                            if ("Alert".equals(tempTagName)) {
                                tempCmd = new Alert(parser);
                            } else if ("Atomic".equals(tempTagName)) {
                                tempCmd = new Atomic(parser);
                            } else if ("Copy".equals(tempTagName)) {
                                tempCmd = new Copy(parser);
                            } else if ("Exec".equals(tempTagName)) {
                                tempCmd = new Exec(parser);
                            } else if ("Get".equals(tempTagName)) {
                                tempCmd = new Get(parser);
                            } else if ("Map".equals(tempTagName)) {
                                tempCmd = new Map(parser);
                            } else if ("Move".equals(tempTagName)) {
                                tempCmd = new Move(parser);
                            } else if ("Sequence".equals(tempTagName)) {
                                tempCmd = new Sequence(parser);
                            } else if ("Sync".equals(tempTagName)) {
                                tempCmd = new Sync(parser);
                            } else if ("Add".equals(tempTagName)) {
                                tempCmd = new Add(parser);
                            } else if ("Replace".equals(tempTagName)) {
                                tempCmd = new Replace(parser);
                            } else if ("Delete".equals(tempTagName)) {
                                tempCmd = new Delete(parser);
                            }
                            // Adds the child in the order it appears. Tags that match no command,
                            // such as CmdID, add nothing.
                            if (tempCmd != null) {
                                mCmdList.add(tempCmd);
                            }
                        }
                    }
                    break;
                
                case KXmlParser.TEXT:
                case KXmlParser.CDSECT:
                case WbxmlParser.WAP_EXTENSION:
                    String tempValue = null;
                    if (parser instanceof KXmlParser) {
                        if (parser.isWhitespace()) {
                            continue;
                        }
                        tempValue = parser.getText();
                    } else if (parser instanceof WbxmlParser) {
                        // An inline string comes as TEXT, opaque data as Wbxml.OPAQUE
                        if (parser.getEventType() == XmlPullParser.TEXT) {
                            tempValue = parser.getText();
                        } else if (((WbxmlParser) parser).getWapCode() == Wbxml.OPAQUE) {
                            tempValue = new String((byte[]) ((WbxmlParser) parser)
                                    .getWapExtensionData());
                        }
                    }
                    // Only CmdID text is kept. After a child command's start tag, tempTagName
                    // keeps that child's name, so any text this loop then sees is dropped.
                    if ("CmdID".equals(tempTagName)) {
                        this.mCmdID = tempValue;
                    }
                    break;
                
                case KXmlParser.END_DOCUMENT:
                    tempFlag = false;
                    break;
                case KXmlParser.END_TAG:
                    // Only the Atomic end tag ends the loop; end tags of fields such as CmdID are
                    // passed over.
                    if ("Atomic".equals(parser.getName())) {
                        tempFlag = false;
                    }
                    break;
                
                }
            } catch (XmlPullParserException e) {
                // Errors are logged and parsing stops, leaving the children read so far in the
                // list.
                DMLog.logException(e);
                break;
            } catch (IOException e) {
                DMLog.logException(e);
                break;
            }
            
        }
    }
    
    @Override
    public void execute(SyncML message) {
    }
    
    public ArrayList<BaseCommand> getCmdList() {
        return mCmdList;
    }
    
    @Override
    public String toString() {
        // CmdID is always written, even when null, and each child renders itself in list order.
        StringBuilder sb = new StringBuilder();
        
        sb.append("<Atomic>");
        sb.append("<CmdID>").append(this.mCmdID)
                .append("</CmdID>");
        if (this.mIsNoResp) {
            sb.append("<NoResp/>");
        }
        if (this.mMeta != null) {
            sb.append(this.mMeta.toString());
        }
        for (int c = 0; c < mCmdList.size(); c++) {
            BaseCommand element = mCmdList.get(c);
            sb.append(element.toString());
        }
        sb.append("</Atomic>");
        
        return sb.toString();
    }
    
    @Override
    public byte[] toByteArray(String charset) throws UnsupportedEncodingException, IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        
        // Element order is CmdID, NoResp, Meta, then children, the same as toString. A null CmdID
        // writes only the empty CmdID token, with no content and no END.
        baos.write(72);// Atomic
        
        if (this.mCmdID != null) {
            baos.write(75);// CmdID
            baos.write(Wbxml.OPAQUE);
            baos.write(this.mCmdID.getBytes(charset).length);
            baos.write(this.mCmdID.getBytes(charset));
            baos.write(Wbxml.END);
        } else {
            baos.write(11);// empty CmdID
        }
        if (this.mIsNoResp) {
            baos.write(29);// NoResp
        }
        if (this.mMeta != null) {
            baos.write(this.mMeta.toByteArray(charset));
        }
        for (int c = 0; c < mCmdList.size(); c++) {
            BaseCommand element = mCmdList.get(c);
            // Each child's bytes are appended whole, in list order.
            baos.write(element.toByteArray(charset));
        }
        // Closes the Atomic element opened by the first token.
        baos.write(Wbxml.END);
        
        return baos.toByteArray();
    }
}
