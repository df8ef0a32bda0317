package com.teltario.dmlib.syncml.message.common;

import com.teltario.dmlib.syncml.dm.message.description.Item;
import com.teltario.dmlib.util.DMLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.kxml2.io.KXmlParser;
import org.kxml2.wap.Wbxml;
import org.kxml2.wap.WbxmlParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Target element of a SyncML message. It has the same layout as Source but its own tag byte, 110
 * (0x40 + 0x2E).
 */
public class Target {
	private String mLocURI = null;

	private String mLocName = null;

	/**
	 * 
	 * * <p>
	 * This constructor accepts the following parameters as input and returns a
	 * new object of this class as output
	 * </p>
	 * 
	 * @param pLocURI
	 *            - the locURI field is mandatory.
	 * @throws IllegalArgumentException
	 */
	public Target(String pLocURI) throws IllegalArgumentException {

		if (pLocURI == null) {
			throw new IllegalArgumentException(
					"Cannot construct a new Target if locURI is null.");
		}

		mLocURI = pLocURI;
	}

	/**
	 * Stops at the closing Target tag. Errors are logged and end the loop, so a partly read Target
	 * can come back with a null LocURI.
	 */
	public Target(XmlPullParser parser) {

	    String tagName = null;
	    boolean bInTargetParserLoop = true;

	    do {
            try {
                int event = parser.nextToken();

                switch (event) {
                    case XmlPullParser.START_TAG:
                        tagName = parser.getName();
                        break;

                    case XmlPullParser.TEXT:
                    case XmlPullParser.CDSECT:
                    case WbxmlParser.WAP_EXTENSION:
                        String value = null;
                        if (parser instanceof KXmlParser) {
                            // Whitespace text between tags is skipped so indentation does not
                            // replace LocURI or LocName.
                            if (parser.isWhitespace()) {
                                continue;
                            }
                            value = parser.getText();
                        } else if (parser instanceof WbxmlParser) {
                            // An inline string comes as TEXT; opaque data comes as the OPAQUE extension
                            if (parser.getEventType() == XmlPullParser.TEXT) {
                                value = parser.getText();
                            } else if (((WbxmlParser) parser).getWapCode() == Wbxml.OPAQUE) {
                                // Uses the platform default charset; extension codes other than
                                // opaque data give null.
                                value = new String((byte[]) ((WbxmlParser) parser)
                                        .getWapExtensionData());
                            }
                        }

                        if ("LocURI".equals(tagName)) {
                            mLocURI = value;
                        } else if ("LocName".equals(tagName)) {
                            mLocName = value;
                        }
                        break;

                    case XmlPullParser.END_TAG:
                        if ("Target".equals(parser.getName())) {
                            bInTargetParserLoop = false;
                        }
                        break;

                    case XmlPullParser.END_DOCUMENT:
                        bInTargetParserLoop = false;
                        break;
                    case XmlPullParser.START_DOCUMENT:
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
        } while (bInTargetParserLoop);
	}

	/**
	 * 
	 * This is the getter method of locURI
	 * 
	 * @return mLocURI
	 */
	public String getLocURI() {
		return mLocURI;
	}

	public String toString() {

		StringBuilder strBuilder = new StringBuilder();

		strBuilder.append("<");
		strBuilder.append("Target");
		strBuilder.append(">");

		if (mLocURI != null) {
			strBuilder.append("<");
			strBuilder.append("LocURI");
			strBuilder.append(">");

			strBuilder.append(mLocURI);

			strBuilder.append("</");
			strBuilder.append("LocURI");
			strBuilder.append(">");
		}

		if (mLocName != null) {
			strBuilder.append("<");
			strBuilder.append("LocName");
			strBuilder.append(">");

			strBuilder.append(mLocName);

			strBuilder.append("</");
			strBuilder.append("LocName");
			strBuilder.append(">");
		}

		strBuilder.append("</");
		strBuilder.append("Target");
		strBuilder.append(">");

		return strBuilder.toString();
	}

	public byte[] toByteArray(String charset)
			throws UnsupportedEncodingException, IOException {
		ByteArrayOutputStream theByteArray = new ByteArrayOutputStream();

		// Target tag
		theByteArray.write(110);

		if (mLocURI != null) {
			// LocURI tag, then opaque data with its length
			theByteArray.write(87);
			theByteArray.write(Wbxml.OPAQUE);
			// The length is a multi-byte integer; 12 bytes write 0x0C. The string is encoded
			// twice, and both calls must give the same bytes.
			Item.doWriteDataLength(mLocURI.getBytes(charset).length, theByteArray);

			theByteArray.write(mLocURI.getBytes(charset));
			theByteArray.write(Wbxml.END);
		}

		if (mLocName != null) {
			// LocName tag, then opaque data with its length
			theByteArray.write(86);
			theByteArray.write(Wbxml.OPAQUE);
			Item.doWriteDataLength(mLocName.getBytes(charset).length, theByteArray);
			theByteArray.write(mLocName.getBytes(charset));
			theByteArray.write(Wbxml.END);
		}

		// This END closes Target; the END inside each branch closes only that child.
		theByteArray.write(Wbxml.END);

		return theByteArray.toByteArray();
	}
}
