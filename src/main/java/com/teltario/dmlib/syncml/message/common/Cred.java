package com.teltario.dmlib.syncml.message.common;

import com.teltario.dmlib.syncml.dm.message.description.Meta;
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
 * Credential element of a SyncML message: an optional Meta plus the Data string. It is read from
 * an XML or WBXML pull parser, or built from a string.
 */
public class Cred {
	private Meta mMeta;

	private String mData;

	/**
	 * Reads tokens until the closing Cred tag. A parser or I/O exception is logged and ends the
	 * loop, keeping whatever was read so far; nothing is thrown to the caller.
	 */
	public Cred(XmlPullParser parser) {

	    String tagName = null;
	    boolean blnInCredParserLoop = true;

	    do {
            try {
                int event = parser.nextToken();

                switch (event) {
                    case XmlPullParser.START_TAG:
                        tagName = parser.getName();
                        if ("Meta".equals(tagName)) {
                            // Meta reads from the same parser. tagName stays "Meta" afterwards, so
                            // text that follows it is not taken as Data.
                            mMeta = new Meta(parser);
                            continue;
                        }
                        break;

                    case XmlPullParser.TEXT:
                    case XmlPullParser.CDSECT:
                    case WbxmlParser.WAP_EXTENSION:
                        String value = null;
                        if (parser instanceof KXmlParser) {
                            // Whitespace between tags is skipped so indentation never overwrites
                            // Data.
                            if (parser.isWhitespace()) {
                                continue;
                            }
                            value = parser.getText();
                        } else if (parser instanceof WbxmlParser) {
                            // An inline string comes as TEXT; opaque data comes as the OPAQUE extension
                            if (parser.getEventType() == XmlPullParser.TEXT) {
                                value = parser.getText();
                            } else if (((WbxmlParser) parser).getWapCode() == Wbxml.OPAQUE) {
                                // Decoded with the platform default charset. Any other extension
                                // code leaves value null, and that null is still stored if the
                                // current tag is Data.
                                value = new String((byte[]) ((WbxmlParser) parser)
                                        .getWapExtensionData());
                            }
                        }

                        if ("Data".equals(tagName)) {
                            mData = value;
                            continue;
                        }
                        break;

                    case XmlPullParser.END_TAG:
                        String strTagName = parser.getName();

                        if ("Cred".equals(strTagName)) {

                            // Only the Cred end tag stops the loop; the end tags of Data or Meta
                            // inside it are passed over.
                            blnInCredParserLoop = false;
                            continue;
                        }

                        break;

                    case XmlPullParser.END_DOCUMENT:
                        blnInCredParserLoop = false;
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

        } while (blnInCredParserLoop);
	}

	/**
	 * <p>
	 * This constructor accepts the following parameters as input and returns a
	 * new object of this class as output
	 * </p>
	 * 
	 * @param pData
	 *            - Access credentials associated with the data message author.
	 * @throws IllegalArgumentException
	 */
	public Cred(String pData) throws IllegalArgumentException {
		if (pData == null) {
			throw new IllegalArgumentException(
					"Cannot construct a new Cred if data is null.");
		}

		mData = pData;
	}

	/**
	 * <p>
	 * This is the getter method of Data.
	 * </p>
	 * 
	 * @return mData
	 */
	public String getData() {
		return mData;
	}

	/**
	 * <p>
	 * This is the getter method of meta
	 * </p>
	 * 
	 * @return mMeta
	 */
	public Meta getMeta() {
		return mMeta;
	}

	/**
	 * <p>
	 * Set action done by the setters are automatically performed only in case
	 * the input parameters are not null.
	 * </p>
	 * 
	 * <p>
	 * It is responsibility of the setter client to verify that the object are
	 * set as expected. If this is not the case, an IllegalArgumentException
	 * shall be thrown.
	 * </p>
	 * 
	 * <p>
	 * Throwing an exception signals the prompt detection of a wrong setter
	 * usage.
	 * </p>
	 * 
	 * <p>
	 * This is the setter method of meta
	 * </p>
	 * 
	 * @param pMeta
	 * @throws IllegalArgumentException
	 *             when the input is null
	 */
	public void setMeta(Meta pMeta) throws IllegalArgumentException {
		if (pMeta == null) {
			throw new IllegalArgumentException("Cannot set a null meta");
		}

		mMeta = pMeta;
	}

	public String toString() {

		StringBuilder strBuilder = new StringBuilder();

		strBuilder.append("<");
		strBuilder.append("Cred");
		strBuilder.append(">");

		if (mMeta != null) {
			strBuilder.append(mMeta.toString());
		}

		if (mData != null) {
			strBuilder.append("<");
			strBuilder.append("Data");
			strBuilder.append(">");

			strBuilder.append(mData);

			strBuilder.append("</");
			strBuilder.append("Data");
			strBuilder.append(">");
		}

		strBuilder.append("</");
		strBuilder.append("Cred");
		strBuilder.append(">");

		return strBuilder.toString();
	}

	public byte[] toByteArray(String charset)
			throws UnsupportedEncodingException, IOException {
		// Layout: Cred tag, optional Meta, Data tag, opaque token, one-byte length, bytes, then
		// END for Data and END for Cred. Tags 78 and 79 carry the WBXML 0x40 content bit (78 =
		// 0x40 + 0x0E), which is why each needs a closing END.
		ByteArrayOutputStream theByteArray = new ByteArrayOutputStream();

		// Cred tag
		theByteArray.write(78);

		if (mMeta != null) {
			theByteArray.write(mMeta.toByteArray(charset));
		}

		// Data tag, then opaque data with its length
		theByteArray.write(79);
		// mData must be non-null here; the parsing constructor can leave it null.
		theByteArray.write(Wbxml.OPAQUE);
		// The length is a single byte, so Data in the given charset must be under 128 bytes to
		// read back as a WBXML multi-byte integer. For example, a 20-byte value writes 0x14.
		theByteArray.write(mData.getBytes(charset).length);
		theByteArray.write(mData.getBytes(charset));

		// END of Data and Cred
		theByteArray.write(Wbxml.END);
		// The first END closes Data, the second closes Cred.
		theByteArray.write(Wbxml.END);

		return theByteArray.toByteArray();

	}

}
