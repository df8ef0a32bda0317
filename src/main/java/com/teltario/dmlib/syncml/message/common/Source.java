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
 * Source element of a SyncML message: LocURI and an optional LocName, with both a text form and a
 * WBXML form.
 */
public class Source {
	private String mLocURI = null;

	private String mLocName = null;

	/**
	 * <p>
	 * This constructor accepts the following parameters as input and returns a
	 * new object of this class as output
	 * </p>
	 * 
	 * @param pLocURI
	 *            - Source will be used to specify the originator of the
	 *            Package. The locURI field is the mandatory field in a source
	 *            element.
	 * @throws IllegalArgumentException
	 *             when any of the input is null
	 */
	public Source(String pLocURI) throws IllegalArgumentException {
		if (pLocURI == null) {
			throw new IllegalArgumentException("Cannot construct a new Source"
					+ " if any of the parameters is null.");
		}

		mLocURI = pLocURI;

	}

	/**
	 * Reads until the closing Source tag. A parser or I/O error is logged and ends the loop early,
	 * so either field may stay null, even LocURI, which the String constructor requires.
	 */
	public Source(XmlPullParser parser) {

	    String tagName = null;
	    boolean blnInSourceParserLoop = true;

	    do {
            try {
                int event = parser.nextToken();

                switch (event) {
                    case XmlPullParser.START_TAG:
                        // The last start tag name decides where the next text goes; after a
                        // child's end tag it still names that child.
                        tagName = parser.getName();
                        break;

                    case XmlPullParser.TEXT:
                    case XmlPullParser.CDSECT:
                    case WbxmlParser.WAP_EXTENSION:
                        String value = null;
                        if (parser instanceof KXmlParser) {
                            if (parser.isWhitespace()) {
                                continue;
                            }
                            value = parser.getText();
                        } else if (parser instanceof WbxmlParser) {
                            // An inline string comes as TEXT; opaque data comes as the OPAQUE extension
                            if (parser.getEventType() == XmlPullParser.TEXT) {
                                value = parser.getText();
                            } else if (((WbxmlParser) parser).getWapCode() == Wbxml.OPAQUE) {
                                // Bytes are decoded with the platform default charset, not the
                                // charset later passed to toByteArray. Any other extension code
                                // yields null, which still overwrites the field for the current
                                // tag.
                                value = new String((byte[]) ((WbxmlParser) parser)
                                        .getWapExtensionData());
                            }
                        }

                        if ("LocName".equals(tagName)) {
                            mLocName = value;
                        } else if ("LocURI".equals(tagName)) {
                            mLocURI = value;
                        }
                        break;

                    case XmlPullParser.END_TAG:
                        if ("Source".equals(parser.getName())) {
                            blnInSourceParserLoop = false;
                        }
                        break;

                    case XmlPullParser.END_DOCUMENT:
                        blnInSourceParserLoop = false;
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
        } while (blnInSourceParserLoop);
	}

	/**
	 * <p>
	 * This is the getter method of locName
	 * </p>
	 * 
	 * @return mLocName
	 */
	public String getLocName() {
		return mLocName;
	}

	/**
	 * <p>
	 * This is the getter method of locURI
	 * </p>
	 * 
	 * @return mLocURI
	 */
	public String getLocURI() {
		return mLocURI;
	}

	/**
	 * <p>
	 * This is the setter method of locName
	 * </p>
	 * 
	 * @param pLocName
	 * @throws IllegalArgumentException
	 *             when the input is null
	 */
	public void setLocName(String pLocName) throws IllegalArgumentException {
		if (pLocName == null) {
			throw new IllegalArgumentException("Cannot set a null locName");
		}

		mLocName = pLocName;
	}

	public String toString() {

		StringBuilder theStringBuilder = new StringBuilder();

		theStringBuilder.append("<");
		theStringBuilder.append("Source");
		theStringBuilder.append(">");

		if (mLocURI != null) {
			theStringBuilder.append("<");
			theStringBuilder.append("LocURI");
			theStringBuilder.append(">");

			theStringBuilder.append(mLocURI);

			theStringBuilder.append("</");
			theStringBuilder.append("LocURI");
			theStringBuilder.append(">");
		}

		if (mLocName != null) {
			theStringBuilder.append("<");
			theStringBuilder.append("LocName");
			theStringBuilder.append(">");

			theStringBuilder.append(mLocName);

			theStringBuilder.append("</");
			theStringBuilder.append("LocName");
			theStringBuilder.append(">");
		}

		theStringBuilder.append("</");
		theStringBuilder.append("Source");
		theStringBuilder.append(">");

		return theStringBuilder.toString();
	}

	/**
	 * Each present field is written as tag, opaque token, multi-byte length, bytes and END; the
	 * last END closes Source. Tag bytes carry the 0x40 content bit, e.g. 103 = 0x40 + 0x27.
	 */
	public byte[] toByteArray(String charset)
			throws UnsupportedEncodingException, IOException {

		ByteArrayOutputStream theByteArray = new ByteArrayOutputStream();

		// Source tag
		theByteArray.write(103);

		if (mLocURI != null) {
			// LocURI tag, then opaque data with its length
			theByteArray.write(87);
			theByteArray.write(Wbxml.OPAQUE);
			// The length is a multi-byte integer. For example, "./DevInfo" in UTF-8 gives 9.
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

		theByteArray.write(Wbxml.END);

		return theByteArray.toByteArray();
	}
}
