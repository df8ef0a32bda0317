/*
 * Reads a download descriptor XML document from a stream with a namespace-aware pull parser and
 * fills the field array of a new DownloadDescriptor. Each recognized start tag selects a field
 * slot by its ordinal, and the first non-blank text after it is stored in that slot. The slot is
 * then cleared, so later text is ignored until another recognized tag appears. At the end, the
 * descriptor is returned only if a closing media tag was seen and name, objectURI and a positive
 * size are present; otherwise the result is null.
 */
package com.teltario.dmlib.fumo;

import android.text.TextUtils;

import com.teltario.dmlib.util.DMLog;
import com.teltario.dmlib.vdm.DownloadDescriptor;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class DDParser {
	/**
	 * Malformed XML or stream errors propagate as the declared exceptions, and a size text that is
	 * not a decimal long makes Long.parseLong throw NumberFormatException.
	 */
	public DownloadDescriptor parse(InputStream inIS) throws XmlPullParserException, IOException {
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        factory.setNamespaceAware(true);
        XmlPullParser xpp = factory.newPullParser();
        // A null encoding lets the parser detect it from the document itself.
        xpp.setInput(inIS, null);
        int eventType = xpp.getEventType();
        boolean mediaEnd = false;
        // Holds the ordinal of the field slot the next text goes to, or -1 when no slot is
        // selected.
        int save = -1;
        DownloadDescriptor dd = new DownloadDescriptor();
        while (eventType!=XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    DMLog.logI("DDParser", "Start tag " + xpp.getName());
                    // Tag names are matched case-insensitively on the local name. Any other start
                    // tag, media included, resets save to -1 so its text is not stored. For
                    // example, <name>fw</name> selects the NAME slot, and the text "fw" lands in
                    // it.
                    if ("installParam".equalsIgnoreCase(xpp.getName()))
                        save = DownloadDescriptor.Field.INSTALL_PARAM.ordinal();
                    else if ("DDVersion".equalsIgnoreCase(xpp.getName()))
                        save= DownloadDescriptor.Field.VERSION.ordinal();
                    else if ("description".equalsIgnoreCase(xpp.getName()))
                        save= DownloadDescriptor.Field.DESCRIPTION.ordinal();
                    else if ("name".equalsIgnoreCase(xpp.getName()))
                        save= DownloadDescriptor.Field.NAME.ordinal();
                    else if ("objectURI".equalsIgnoreCase(xpp.getName()))
                        save= DownloadDescriptor.Field.OBJECT_URI.ordinal();
                    else if ("size".equalsIgnoreCase(xpp.getName()))
                        save= DownloadDescriptor.Field.SIZE.ordinal();
                    else if ("type".equalsIgnoreCase(xpp.getName()))
                        save= DownloadDescriptor.Field.TYPE.ordinal();
                    else if ("vendor".equalsIgnoreCase(xpp.getName()))
                        save= DownloadDescriptor.Field.VENDOR.ordinal();
                    else if ("installNotifyURI".equalsIgnoreCase(xpp.getName()))
                        save= DownloadDescriptor.Field.INSTALL_NOTIFY_URI.ordinal();
                    else if ("nextURL".equalsIgnoreCase(xpp.getName()))
                        save= DownloadDescriptor.Field.NEXT_URL.ordinal();
                    else if ("infoURL".equalsIgnoreCase(xpp.getName()))
                        save= DownloadDescriptor.Field.INFO_URL.ordinal();
                    else if ("iconURI".equalsIgnoreCase(xpp.getName()))
                        save= DownloadDescriptor.Field.INCON_URL.ordinal();
                    else
                        save= -1;
                    break;
                case XmlPullParser.END_TAG:
                    // Only a closing media tag marks the descriptor as complete; without one, the
                    // whole result is discarded below.
                    if ("media".equalsIgnoreCase(xpp.getName())) mediaEnd = true;
                    break;
                case XmlPullParser.TEXT:
                    String str = xpp.getText();
                    if (str != null && save!=-1) {
                        // Whitespace-only text, such as indentation between tags, is skipped
                        // without clearing save, so the selected slot stays open.
                        if (str.replace("\n", "").trim().length() != 0){
                        	// Remaining newlines become the two characters backslash and n, so
                        	// "a\nb" is stored as "a\\nb". Surrounding spaces are kept, because
                        	// trim only feeds the blank test.
                        	str = str.replace("\n", "\\n"); 
                            dd.field[save] = str;
                            // Clearing the slot means only the first non-blank text event after a
                            // tag is kept.
                            save = -1;
                        }
                    }
                    break;
                case XmlPullParser.START_DOCUMENT:
                    DMLog.logI("DDParser", "Start document");
                    break;
                case XmlPullParser.END_DOCUMENT:
                    DMLog.logI("DDParser", "End document");
                    break;
                default:
                    DMLog.logW("DDParser", "parse: default eventType="+eventType);
            }
            // next() rather than nextToken() is used, so comments and processing instructions
            // never reach the switch.
            eventType = xpp.next();
        }
        if (mediaEnd == true) {
            // The size is parsed only when its text is present; otherwise dd.size keeps whatever
            // value DownloadDescriptor gives it.
            if (TextUtils.isEmpty(dd.field[DownloadDescriptor.Field.SIZE.ordinal()]) == false)
            	dd.size = Long.parseLong(dd.field[DownloadDescriptor.Field.SIZE.ordinal()]);

            // Name, objectURI and a size above zero are required. For example, a size text of "0"
            // parses to 0, and the descriptor is rejected.
            if (TextUtils.isEmpty(dd.getField(DownloadDescriptor.Field.NAME)) ||
                    TextUtils.isEmpty(dd.getField(DownloadDescriptor.Field.OBJECT_URI)) || dd.size<=0) {
            	DMLog.logE("DDParser", "no Reauest field: " +
            			"name='" + dd.getField(DownloadDescriptor.Field.NAME) + "'," +
            			"size='" + dd.size + "'" +
            			" or objUri");
                dd = null;
            } else
                DMLog.logD("DDParser", "==================== parse out with no problem");
        } else {
        	DMLog.logE("DDParser", "==================== parse out with no end tag, set dd to null");
            dd = null;
        }
        return dd;
	}
}
