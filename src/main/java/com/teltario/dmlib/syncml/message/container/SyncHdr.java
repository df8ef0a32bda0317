/*
 * Holds the header of a SyncML message: DTD and protocol versions, session and message IDs, Target
 * and Source, and optional Cred, Meta, RespURI and NoResp. It is filled either through the setters
 * or by the parsing constructor, which remembers the last opened tag so the following text lands
 * in the matching field, and hands Target, Source, Cred and Meta to their own parsing
 * constructors. toString and toByteArray write the fields in the same order and call Target and
 * Source unconditionally, so both must be set before either is used.
 */
package com.teltario.dmlib.syncml.message.container;

import com.teltario.dmlib.syncml.dm.message.description.Meta;
import com.teltario.dmlib.syncml.message.common.Cred;
import com.teltario.dmlib.syncml.message.common.Source;
import com.teltario.dmlib.syncml.message.common.Target;
import com.teltario.dmlib.util.DMLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.kxml2.io.KXmlParser;
import org.kxml2.wap.Wbxml;
import org.kxml2.wap.WbxmlParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SyncHdr {
	private String mVerDTD;
	private String mVerProto;
	private String mSessionID;
	private String mMsgID;
	private Target mTarget;
	private Source mSource;

	private Cred mCred;
	private Meta mMeta;

	private String mRespURI;
	/**
	 * Set by a NoResp start tag; the element carries no value and is written as an empty element.
	 */
	private boolean mIsNoResp;

	/**
	 * Reads tokens until the SyncHdr end tag or the end of the document; a parse or I/O error is
	 * logged and ends the loop, leaving the fields read so far. tagName is not cleared on end
	 * tags, so any text is assigned to whichever tag was opened last.
	 */
	public SyncHdr(XmlPullParser parser) {

	    String tagName = null;
	    boolean bInSyncHdrParserLoop = true;
	    do {
            try {
                int event = parser.nextToken();

                switch (event) {
                    case XmlPullParser.START_TAG:
                        tagName = parser.getName();
                        // Each nested constructor consumes its element through its own end tag, so
                        // this loop resumes right after that element.
                        if ("Target".equals(tagName)) {
                            mTarget = new Target(parser);
                            continue;
                        }

                        if ("Source".equals(tagName)) {
                            mSource = new Source(parser);
                            continue;
                        }

                        if ("Cred".equals(tagName)) {
                            mCred = new Cred(parser);
                            continue;
                        }

                        if ("Meta".equals(tagName)) {
                            mMeta = new Meta(parser);
                            continue;
                        }

                        // NoResp is recognised by its start tag alone; any text it might carry
                        // matches none of the fields below.
                        if ("NoResp".equals(tagName)) {
                            mIsNoResp = true;
                        }
                        break;

                    case XmlPullParser.TEXT:
                    case XmlPullParser.CDSECT:
                    case WbxmlParser.WAP_EXTENSION:
                    // Entity references are taken as text so that an escaped character inside a
                    // value is kept rather than dropped.
                    case XmlPullParser.ENTITY_REF:
                        String value = null;
                        if (parser instanceof KXmlParser) {
                            // The whitespace test applies only to text and CDATA events, so an
                            // entity reference always contributes its text.
                            if (event != XmlPullParser.ENTITY_REF && parser.isWhitespace()) {
                                continue;
                            }
                            value = parser.getText();
                        } else if (parser instanceof WbxmlParser) {
                            // Inline strings and entities come as text; opaque data comes as the
                            // OPAQUE extension
                            if (parser.getEventType() != WbxmlParser.WAP_EXTENSION) {
                                value = parser.getText();
                            } else if (((WbxmlParser) parser).getWapCode() == Wbxml.OPAQUE) {
                                value = new String((byte[]) ((WbxmlParser) parser)
                                        .getWapExtensionData());
                            }
                        }

                        // For RespURI text a&amp;b the events a, & and b build a, then a&, then
                        // a&b; every other field keeps only its last piece.
                        if ("VerDTD".equals(tagName)) {
                            mVerDTD = value;
                        } else if ("VerProto".equals(tagName)) {
                            mVerProto = value;
                        } else if ("SessionID".equals(tagName)) {
                            mSessionID = value;
                        } else if ("MsgID".equals(tagName)) {
                            mMsgID = value;
                        } else if ("RespURI".equals(tagName)) {
                            // An escaped character splits the text; the pieces are joined.
                            mRespURI = mRespURI == null ? value : mRespURI + value;
                        }
                        break;

                    case XmlPullParser.END_TAG:
                        if ("SyncHdr".equals(parser.getName())) {
                            bInSyncHdrParserLoop = false;
                        }
                        break;
                    case XmlPullParser.END_DOCUMENT:
                        bInSyncHdrParserLoop = false;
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

        } while (bInSyncHdrParserLoop);
	}

	public SyncHdr() {
	}

	public void setVerProto(String pVersion)
			throws IllegalArgumentException {
		if (pVersion == null) {
			throw new IllegalArgumentException("Cannot set a null version");
		}
		mVerProto = pVersion;
	}

	public void setSessionID(String pSessionID)
			throws IllegalArgumentException {
		if (pSessionID == null) {
			throw new IllegalArgumentException("Cannot set a null sessionID");
		}

		mSessionID = pSessionID;
	}

	public void setVerDTD(String pVersion)
			throws IllegalArgumentException {
		if (pVersion == null) {
			throw new IllegalArgumentException("Cannot set a null version");
		}
		mVerDTD = pVersion;
	}

	public void setMsgID(String pMsgID) throws IllegalArgumentException {
		if (pMsgID == null) {
			throw new IllegalArgumentException("Cannot set a null msgID");
		}

		mMsgID = pMsgID;
	}

	public void setTarget(Target pTarget) throws IllegalArgumentException {
		if (pTarget == null) {
			throw new IllegalArgumentException("Cannot set a null target");
		}

		mTarget = pTarget;
	}

	public void setSource(Source pSource) throws IllegalArgumentException {
		if (pSource == null) {
			throw new IllegalArgumentException("Cannot set a null source");
		}

		mSource = pSource;
	}

	/**
	 * Unlike the other setters this accepts null, which removes the credentials so neither output
	 * includes a Cred element.
	 */
	public void setCred(Cred pCred) throws IllegalArgumentException {
		mCred = pCred;
	}

	public void setMetaData(Meta pMeta) throws IllegalArgumentException {
		if (pMeta == null) {
			throw new IllegalArgumentException("Cannot set a null meta");
		}

		mMeta = pMeta;
	}

	public String getSessionID() {
		return mSessionID;
	}

	public String getVerDTD() {
		return mVerDTD;
	}

	public String getMsgID() {
		return mMsgID;
	}

	public Target getTarget() {
		return mTarget;
	}

	public Source getSource() {
		return mSource;
	}

	public Cred getCred() {
		return mCred;
	}

	/**
	 * VerDTD, VerProto, SessionID and MsgID are appended without checks, while Target and Source
	 * are dereferenced, so those two must be set before calling.
	 */
	@Override
	public String toString() {
		StringBuilder theStrBuilder = new StringBuilder();

		theStrBuilder.append("<");
		theStrBuilder.append("SyncHdr");
		theStrBuilder.append(">");

		theStrBuilder.append("<");
		theStrBuilder.append("VerDTD");
		theStrBuilder.append(">");

		theStrBuilder.append(mVerDTD);

		theStrBuilder.append("</");
		theStrBuilder.append("VerDTD");
		theStrBuilder.append(">");

		theStrBuilder.append("<");
		theStrBuilder.append("VerProto");
		theStrBuilder.append(">");

		theStrBuilder.append(mVerProto);

		theStrBuilder.append("</");
		theStrBuilder.append("VerProto");
		theStrBuilder.append(">");

		theStrBuilder.append("<");
		theStrBuilder.append("SessionID");
		theStrBuilder.append(">");

		theStrBuilder.append(mSessionID);

		theStrBuilder.append("</");
		theStrBuilder.append("SessionID");
		theStrBuilder.append(">");

		theStrBuilder.append("<");
		theStrBuilder.append("MsgID");
		theStrBuilder.append(">");

		theStrBuilder.append(mMsgID);

		theStrBuilder.append("</");
		theStrBuilder.append("MsgID");
		theStrBuilder.append(">");

		theStrBuilder.append(mTarget.toString());

		theStrBuilder.append(mSource.toString());

		// RespURI, NoResp, Cred and Meta are optional and appear only when present, in the same
		// order toByteArray uses.
		if (mRespURI != null) {
			theStrBuilder.append("<");
			theStrBuilder.append("RespURI");
			theStrBuilder.append(">");

			theStrBuilder.append(mRespURI);

			theStrBuilder.append("</");
			theStrBuilder.append("RespURI");
			theStrBuilder.append(">");
		}

		if (mIsNoResp) {
			theStrBuilder.append("<");
			theStrBuilder
					.append("NoResp");
			theStrBuilder.append("/>");
		}

		if (mCred != null) {
			theStrBuilder.append(mCred.toString());
		}

		if (mMeta != null) {
			theStrBuilder.append(mMeta.toString());
		}

		theStrBuilder.append("</");
		theStrBuilder.append("SyncHdr");
		theStrBuilder.append(">");

		return theStrBuilder.toString();
	}

	/**
	 * Precondition: VerDTD, VerProto, SessionID, MsgID, Target and Source are all non-null. Field
	 * order matches toString. SyncHdr 108 (0x40 + 0x2C) has the content bit and is closed by the
	 * last END.
	 */
	public byte[] toByteArray(String charset)
			throws UnsupportedEncodingException, IOException {
		ByteArrayOutputStream theByteArray = new ByteArrayOutputStream();

		// SyncHdr tag
		theByteArray.write(108);

		// VerDTD tag, then opaque data with its length
		theByteArray.write(113);
		theByteArray.write(Wbxml.OPAQUE);
		// ByteArrayOutputStream.write(int) keeps only the low eight bits, so this single-byte
		// length covers 0 to 255; a 3-byte value writes 0x03 followed by its three bytes. The
		// string is encoded twice, and both calls must give the same bytes.
		theByteArray.write(mVerDTD.getBytes(charset).length);
		theByteArray.write(mVerDTD.getBytes(charset));
		theByteArray.write(Wbxml.END);

		// VerProto tag
		theByteArray.write(114);
		theByteArray.write(Wbxml.OPAQUE);
		theByteArray.write(mVerProto.getBytes(charset).length);
		theByteArray.write(mVerProto.getBytes(charset));
		theByteArray.write(Wbxml.END);

		// SessionID tag
		theByteArray.write(101);
		theByteArray.write(Wbxml.OPAQUE);
		theByteArray.write(mSessionID.getBytes(charset).length);
		theByteArray.write(mSessionID.getBytes(charset));
		theByteArray.write(Wbxml.END);

		// MsgID tag
		theByteArray.write(91);
		theByteArray.write(Wbxml.OPAQUE);
		theByteArray.write(mMsgID.getBytes(charset).length);
		theByteArray.write(mMsgID.getBytes(charset));
		theByteArray.write(Wbxml.END);

		// Target and Source write their own tags, fields and closing END, so nothing is added
		// around them here.
		theByteArray.write(mTarget.toByteArray(charset));

		theByteArray.write(mSource.toByteArray(charset));

		// RespURI uses the same single-byte length form as the required fields above.
		if (mRespURI != null) {
			// RespURI tag
			theByteArray.write(97);
			theByteArray.write(Wbxml.OPAQUE);
			theByteArray.write(mRespURI.getBytes(charset).length);
			theByteArray.write(mRespURI.getBytes(charset));
			theByteArray.write(Wbxml.END);
		}

		// NoResp tag 29 (0x1D) lacks the 0x40 content bit, so no END follows it.
		if (mIsNoResp) {
			// NoResp tag
			theByteArray.write(29);
		}

		if (mCred != null) {
			theByteArray.write(mCred.toByteArray(charset));
		}

		if (mMeta != null) {
			theByteArray.write(mMeta.toByteArray(charset));
		}

		// Closes SyncHdr; every child written above has already closed itself.
		theByteArray.write(Wbxml.END);

		return theByteArray.toByteArray();

	}

}
