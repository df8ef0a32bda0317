/*
 * Holds one SyncML message as a header and a body, read from a pull parser and written back as XML
 * text by toString or as WBXML bytes by toByteArray. Both writers delegate to SyncHdr and
 * SyncBody, so both must be set first; only the two-argument constructor checks this. getLength
 * returns a fixed count per content type and reads no state.
 */
package com.teltario.dmlib.syncml.message.container;

import com.teltario.dmlib.util.DMLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.kxml2.wap.Wbxml;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SyncML {
	private SyncHdr mSyncHdr = null;
	private SyncBody mSyncBody = null;

	public SyncML() {
	}

	public SyncML(SyncHdr p_syncHeader, SyncBody p_syncBody)
			throws IllegalArgumentException {

		if ((p_syncHeader == null) || (p_syncBody == null)) {
			throw new IllegalArgumentException(
					"Cannot construct a new SyncML if any of the parameters is null.");
		}

		mSyncHdr = p_syncHeader;
		mSyncBody = p_syncBody;
	}

	/**
	 * Reads tokens until a SyncML end tag or end of document, passing the same parser to SyncHdr
	 * and SyncBody at their start tags.
	 */
	public SyncML(XmlPullParser p_parser) {

		boolean keepParsing = true;
		int type = -1;

		while (keepParsing) {
			try {
				type = p_parser.nextToken();
				switch (type) {
				case XmlPullParser.END_DOCUMENT:
					keepParsing = false;
					break;
				case XmlPullParser.END_TAG:
					String name = p_parser.getName();
					if ("SyncML".equals(name)) {
						keepParsing = false;
					}
					break;
				case XmlPullParser.START_TAG:
					name = p_parser.getName();
					if ("SyncHdr".equals(name)) {
						mSyncHdr = new SyncHdr(p_parser);
					} else if ("SyncBody".equals(name)) {
						// The header must be parsed first: its message ID is passed here, and
						// mSyncHdr is set only by the SyncHdr branch above.
						mSyncBody = new SyncBody(p_parser, mSyncHdr.getMsgID());
					}
				}

			} catch (XmlPullParserException e) {
				DMLog.logException(e);
				// An error is logged and this break leaves the whole loop, keeping whatever parts
				// were already read.
				break;
			} catch (IOException e) {
				DMLog.logException(e);
				break;
			}
		}
	}

	/**
	 * @return the mSyncHdr
	 */
	public SyncHdr getSyncHdr() {
		return mSyncHdr;
	}

	/**
	 * @return the mSyncBody
	 */
	public SyncBody getSyncBody() {
		return mSyncBody;
	}

	@Override
	public String toString() {
		StringBuilder stringRepresentation = new StringBuilder();

		// A VerDTD of 1.2 gives the namespace SYNCML:SYNCML1.2.
		stringRepresentation.append(
				"<?xml version=\"1.0\" encoding=\"UTF-8\"?><SyncML xmlns=\"SYNCML:SYNCML")
				.append(mSyncHdr.getVerDTD()).append("\">");

		stringRepresentation.append(mSyncHdr.toString());
		stringRepresentation.append(mSyncBody.toString());

		stringRepresentation.append("</SyncML>");

		return stringRepresentation.toString();
	}

	public byte[] toByteArray(String p_charset)
			throws UnsupportedEncodingException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			baos.write(2); // WBXML version 1.2
			// Written as 0xA4, a continuation byte carrying 36, so with the next byte 1 the value
			// is 36 * 128 + 1 = 4609.
			baos.write(-92); // public identifier (multi-byte)
			baos.write(1);
			insertCharsetWBXMLToken(p_charset, baos);
			baos.write(0); // string table length
			baos.write(109); // SyncML tag token

			baos.write(mSyncHdr.toByteArray(p_charset));
			baos.write(mSyncBody.toByteArray(p_charset));

			// Closes the SyncML element opened by the tag token above.
			baos.write(Wbxml.END);
		} catch (IOException ex) {
			// UnsupportedEncodingException from the parts is an IOException too, so it is logged
			// here and the bytes written so far are returned.
			DMLog.logException(ex);
		}

		return baos.toByteArray();
	}

	// Writes the WBXML charset (IANA MIBenum, multi-byte encoded) for the given name
	private void insertCharsetWBXMLToken(String p_charset,
			ByteArrayOutputStream p_baos) {
		// Names match case-insensitively in their standard or Java alias form; a null name throws
		// NullPointerException at this first call.
		if (p_charset.equalsIgnoreCase("UTF-8")
				|| p_charset.equalsIgnoreCase("UTF8")) {
			p_baos.write(106);
		} else if (p_charset.equalsIgnoreCase("ISO-8859-1")
				|| p_charset.equalsIgnoreCase("ISO8859_1")) {
			p_baos.write(4);
		} else if (p_charset.equalsIgnoreCase("US-ASCII")
				|| p_charset.equalsIgnoreCase("ASCII")) {
			p_baos.write(3);
		} else if (p_charset.equalsIgnoreCase("ISO-8859-2")
				|| p_charset.equalsIgnoreCase("ISO8859_2")) {
			p_baos.write(5);
		} else if (p_charset.equalsIgnoreCase("ISO-8859-4")
				|| p_charset.equalsIgnoreCase("ISO8859_4")) {
			p_baos.write(7);
		} else if (p_charset.equalsIgnoreCase("ISO-8859-5")
				|| p_charset.equalsIgnoreCase("ISO8859_5")) {
			p_baos.write(8);
		} else if (p_charset.equalsIgnoreCase("ISO-8859-7")
				|| p_charset.equalsIgnoreCase("ISO8859_7")) {
			p_baos.write(10);
		} else if (p_charset.equalsIgnoreCase("ISO-8859-13")
				|| p_charset.equalsIgnoreCase("ISO8859_13")) {
			p_baos.write(109);
		} else if (p_charset.equalsIgnoreCase("ISO-8859-15")
				|| p_charset.equalsIgnoreCase("ISO8859_15")) {
			p_baos.write(111);
		} else if (p_charset.equalsIgnoreCase("UTF-16")) {
			// Values of 128 or more take two bytes: -121 is written as 0x87, a continuation byte
			// carrying 7, so with 119 the value is 7 * 128 + 119 = 1015.
			p_baos.write(-121);
			p_baos.write(119);
		} else if (p_charset.equalsIgnoreCase("UTF-16BE")
				|| p_charset.equalsIgnoreCase("UnicodeBigUnmarked")) {
			p_baos.write(-121);
			p_baos.write(117);
		} else if (p_charset.equalsIgnoreCase("UTF-16LE")
				|| p_charset.equalsIgnoreCase("UnicodeLittleUnmarked")) {
			p_baos.write(-121);
			p_baos.write(118);
		} else if (p_charset.equalsIgnoreCase("KOI8-R")
				|| p_charset.equalsIgnoreCase("KOI8_R")) {
			p_baos.write(-112);
			p_baos.write(36);
		} else { // UTF-8 is a default
			p_baos.write(106);
		}
	}

	public int getLength(String p_xmlType) {
		int length = 0;
		// Exact, case-sensitive match; any other type, null included, yields -1 and a warning.
		if ("application/vnd.syncml.dm+xml".equals(p_xmlType)) {
			length += 42;
		} else if ("application/vnd.syncml.dm+wbxml".equals(p_xmlType)) {
			length += 2;
		} else {
			DMLog.logW("SyncML", "SyncML getLength() returning -1, xml type is "
					+ p_xmlType);
			length = -1;
		}

		return length;
	}

}
