/*
 * Represents the reply to one SyncML command: references to the command and its message, a status
 * code, optional source and target references, Chal, Cred and items. It is built from a command,
 * from explicit values, or by reading a Status element from an XML or WBXML pull parser. It is
 * written back as XML text by toString or as WBXML bytes by toByteArray. While parsing, each text
 * value is routed by the most recent start tag, and Item, Cred and Chal subtrees go to their own
 * classes.
 */
package com.teltario.dmlib.syncml.message.management;

import com.teltario.dmlib.syncml.common.Chal;
import com.teltario.dmlib.syncml.dm.message.description.Item;
import com.teltario.dmlib.syncml.exception.SyncMLElementNotSupportException;
import com.teltario.dmlib.syncml.message.command.BaseCommand;
import com.teltario.dmlib.syncml.message.common.Cred;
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

public class Status {

	private String mCmdID = null;
	private String mMsgRef = null;
	private String mCmdRef = null;
	private String mCmd = null;
	private ArrayList<String> mSourceRefList = new ArrayList<String>();
	private ArrayList<String> mTargetRefList = new ArrayList<String>();
	private Chal mChal = null;
	private Cred mCred = null;
	/**
	 * Stays -1 until set; both value constructors reject codes below 1.
	 */
	private int mStatusCode = -1;
	private ArrayList<Item> mItemList = new ArrayList<Item>();

	private Object mAppCommandRef = null;

	public Status() {
		super();
	}

	/**
	 * Copies the referenced command's message and command IDs and uses its Java class simple name
	 * as Cmd; CmdID stays null until setCmdID is called.
	 */
	public Status(BaseCommand p_cmdRef, int p_statusCode)
			throws IllegalArgumentException, SyncMLElementNotSupportException {
		super();
		if (p_cmdRef == null || p_statusCode < 1) {
			throw new IllegalArgumentException(
					"Cannot construct a new Status if command is null.");
		}

		mMsgRef = p_cmdRef.getMessageID();
		mCmdRef = p_cmdRef.getCmdID();
		mCmd = p_cmdRef.getClass().getSimpleName();
		mStatusCode = p_statusCode;
		mAppCommandRef = null;
	}

	/**
	 * Every argument, including the application command reference, must be non-null and the code
	 * at least 1, or IllegalArgumentException is thrown.
	 */
	public Status(String p_cmdID, String p_msgRef, String p_cmdRef,
			String p_cmd, int p_statusCode, Object p_appCommandRef)
			throws IllegalArgumentException {
		super();
		if (p_cmdID == null || p_msgRef == null || p_cmdRef == null
				|| p_cmd == null || p_statusCode < 1 || p_appCommandRef == null) {
			throw new IllegalArgumentException(
					"Cannot construct a new Status if any of the parameters is null.");
		}

		mCmdID = p_cmdID;
		mMsgRef = p_msgRef;
		mCmdRef = p_cmdRef;
		mCmd = p_cmd;
		mStatusCode = p_statusCode;
		mAppCommandRef = p_appCommandRef;
	}

	/**
	 * Reads tokens until a Status end tag or end of document; tag keeps the name of the latest
	 * start tag, and each text value is stored in the field that name selects.
	 */
	public Status(XmlPullParser p_parser) {

		boolean keepParsingStatus = true;
		int type = -1;
		String tag = null;

		while (keepParsingStatus) {
			try {
				type = p_parser.nextToken();
				switch (type) {
				case XmlPullParser.END_DOCUMENT:
					keepParsingStatus = false;
					break;
				case XmlPullParser.END_TAG:
					String name = p_parser.getName();
					if (name.equals("Status")) {
						keepParsingStatus = false;
					}
					break;
				case XmlPullParser.TEXT:
				case WbxmlParser.WAP_EXTENSION:
				case XmlPullParser.CDSECT:
					String value = null;
					// Whitespace-only text is skipped only for KXmlParser. For WbxmlParser only an
					// inline string or OPAQUE data gives a value; any other event leaves value null,
					// which is then stored as is.
					if (p_parser instanceof KXmlParser) {
						if (p_parser.isWhitespace()) {
							// This break leaves only the switch, so the loop goes on with the next
							// token and nothing is stored.
							break;
						}
						value = p_parser.getText();
					} else if (p_parser instanceof WbxmlParser) {
						// An inline string comes as TEXT; opaque data comes as the OPAQUE extension
						if (p_parser.getEventType() == XmlPullParser.TEXT) {
							value = p_parser.getText();
						} else if (((WbxmlParser) p_parser).getWapCode() == Wbxml.OPAQUE) {
							byte[] wapExtensionData = (byte[]) ((WbxmlParser) p_parser)
									.getWapExtensionData();

							// Opaque bytes are decoded with the platform default charset.
							value = new String(wapExtensionData);
						}
					}

					if ("CmdID".equals(tag)) {
						mCmdID = value;
					} else if ("MsgRef".equals(tag)) {
						mMsgRef = value;
					} else if ("CmdRef".equals(tag)) {
						mCmdRef = value;
					} else if ("Cmd".equals(tag)) {
						mCmd = value;
					} else if ("TargetRef".equals(tag)) {
						// Repeated TargetRef or SourceRef elements are each appended, keeping
						// document order.
						mTargetRefList.add(value);
					} else if ("SourceRef".equals(tag)) {
						mSourceRefList.add(value);
					} else if ("Data".equals(tag)) {
						// Data must be a decimal integer; a non-numeric or null value makes
						// parseInt throw NumberFormatException, which neither catch handles, so
						// construction fails.
						mStatusCode = Integer.parseInt(value);
					}
					break;

				case XmlPullParser.START_TAG:
					tag = p_parser.getName();
					if ("Item".equals(tag)) {
						// Item, Cred and Chal receive the same parser to read their own content;
						// several Items are each added in order, while a later Cred or Chal
						// replaces an earlier one.
						mItemList.add(new Item(p_parser));
					} else if ("Cred".equals(tag)) {
						mCred = new Cred(p_parser);
					} else if ("Chal".equals(tag)) {
						mChal = new Chal(p_parser);
					}
					break;
				}
			} catch (XmlPullParserException e) {
				DMLog.logException(e);
				// A parse or I/O error is logged and this break leaves the whole loop, keeping the
				// fields read so far.
				break;
			} catch (IOException e) {
				DMLog.logException(e);
				break;
			}
		}
	}

	/**
	 * @param p_cmdID
	 *            the cmdID to set
	 */
	public void setCmdID(String p_cmdID) {
		mCmdID = p_cmdID;
	}

	/**
	 * @param p_msgRef
	 *            the msgRef to set
	 */
	public void setMsgRef(String p_msgRef) {
		mMsgRef = p_msgRef;
	}

	/**
	 * @param p_cmdRef
	 *            the cmdRef to set
	 */
	public void setCmdRef(String p_cmdRef) {
		mCmdRef = p_cmdRef;
	}

	/**
	 * @return the cmd associated with this status
	 */
	public String getCmd() {
		return mCmd;
	}

	/**
	 * @param p_cmd
	 *            the cmd to associate with this status
	 */
	public void setCmd(String p_cmd) {
		mCmd = p_cmd;
	}

	/**
	 * @param p_sourceRef
	 *            the sourceRef to add
	 */
	public void addSourceRef(String p_sourceRef) {
		if (p_sourceRef == null) {
			throw new IllegalArgumentException("Cannot add a null sourceRef");
		}

		mSourceRefList.add(p_sourceRef);
	}

	/**
	 * @param p_targetRef
	 *            the targetRef to add
	 */
	public void addTargetRef(String p_targetRef) {
		if (p_targetRef == null) {
			throw new IllegalArgumentException("Cannot add a null targetRef");
		}

		mTargetRefList.add(p_targetRef);
	}

	/**
	 * @return the mChal
	 */
	public Chal getChal() {
		return mChal;
	}

	/**
	 * @param p_chal
	 *            the mChal to set
	 */
	public void setChal(Chal p_chal) {
		mChal = p_chal;
	}

	/**
	 * @return the mStatusCode
	 */
	public int getStatusCode() {
		return mStatusCode;
	}

	/**
	 * @param p_statusCode
	 *            the mStatusCode to set
	 */
	public void setStatusCode(int p_statusCode) {
		mStatusCode = p_statusCode;
	}

	/**
	 * @param p_item
	 *            the p_item to add
	 */
	public void addItem(Item p_item) {
		if (p_item == null) {
			throw new IllegalArgumentException("Cannot add a null item");
		}

		mItemList.add(p_item);
	}

	@Override
	public String toString() {
		StringBuilder stringRepresentation = new StringBuilder();

		stringRepresentation.append("<Status>");
		stringRepresentation.append("<CmdID>").append(mCmdID)
				.append("</CmdID>");
		stringRepresentation.append("<MsgRef>").append(mMsgRef)
				.append("</MsgRef>");
		stringRepresentation.append("<CmdRef>").append(mCmdRef)
				.append("</CmdRef>");
		stringRepresentation.append("<Cmd>").append(mCmd).append("</Cmd>");

		for (int c = 0; c < mTargetRefList.size(); c++) {
			stringRepresentation.append("<TargetRef>")
					.append(mTargetRefList.get(c)).append("</TargetRef>");
		}

		for (int c = 0; c < mSourceRefList.size(); c++) {
			stringRepresentation.append("<SourceRef>")
					.append(mSourceRefList.get(c)).append("</SourceRef>");
		}

		if (mCred != null) {
			stringRepresentation.append(mCred.toString());
		}

		if (mChal != null) {
			stringRepresentation.append(mChal.toString());
		}

		// The status code is written as decimal text, so an unset Status shows <Data>-1</Data>.
		stringRepresentation.append("<Data>").append(mStatusCode)
				.append("</Data>");
		for (int c = 0; c < mItemList.size(); c++) {
			stringRepresentation.append(mItemList.get(c).toString());
		}

		stringRepresentation.append("</Status>");

		return stringRepresentation.toString();
	}

	public byte[] toByteArray(String p_charset)
			throws UnsupportedEncodingException, IOException {
		// Every string is encoded with p_charset, so an unsupported name makes getBytes throw
		// UnsupportedEncodingException out of this method.
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		// 105 is the Status tag with the content bit set; the final END closes it.
		buffer.write(105);

		// CMDID
		if (mCmdID != null) {
			// 75 is the CmdID token 11 with the content bit (64) added, followed by an opaque
			// length and bytes; a null CmdID writes the bare 11, an empty element with no END.
			buffer.write(75);
			buffer.write(Wbxml.OPAQUE);
			buffer.write(mCmdID.getBytes(p_charset).length);
			buffer.write(mCmdID.getBytes(p_charset));
			buffer.write(Wbxml.END);
		} else {
			buffer.write(11);
		}

		// MSGREF
		if (mMsgRef != null) {
			// MsgRef has no empty form: a null value is left out entirely.
			buffer.write(92);
			buffer.write(Wbxml.OPAQUE);
			buffer.write(mMsgRef.getBytes(p_charset).length);
			buffer.write(mMsgRef.getBytes(p_charset));
			buffer.write(Wbxml.END);
		}

		// CMDREF
		if (mCmdRef != null) {
			// As with CmdID, 76 is 12 plus the content bit, and a null CmdRef writes the empty 12.
			buffer.write(76);
			buffer.write(Wbxml.OPAQUE);
			buffer.write(mCmdRef.getBytes(p_charset).length);
			buffer.write(mCmdRef.getBytes(p_charset));
			buffer.write(Wbxml.END);
		} else {
			buffer.write(12);
		}

		// CMD
		if (mCmd != null) {
			// Same pattern for Cmd: 74 with content when set, the bare 10 when null.
			buffer.write(74);
			buffer.write(Wbxml.OPAQUE);
			buffer.write(mCmd.getBytes(p_charset).length);
			buffer.write(mCmd.getBytes(p_charset));
			buffer.write(Wbxml.END);
		} else {
			buffer.write(10);
		}

		// TARGETREF
		for (int c = 0; c < mTargetRefList.size(); c++) {
			buffer.write(111);
			buffer.write(Wbxml.OPAQUE);
			// Unlike the single fields above, each reference's length goes through
			// Item.doWriteDataLength.
			Item.doWriteDataLength(mTargetRefList.get(c).getBytes(p_charset).length, buffer);
			buffer.write(mTargetRefList.get(c).getBytes(p_charset));
			buffer.write(Wbxml.END);
		}

		// SOURCEREF
		for (int c = 0; c < mSourceRefList.size(); c++) {
			buffer.write(104);
			buffer.write(Wbxml.OPAQUE);
			Item.doWriteDataLength(mSourceRefList.get(c).getBytes(p_charset).length, buffer);
			buffer.write(mSourceRefList.get(c).getBytes(p_charset));
			buffer.write(Wbxml.END);
		}

		// CHAL
		if (mChal != null) {
			// Chal writes its own complete element bytes.
			buffer.write(mChal.toByteArray(p_charset));
		}

		// DATA
		buffer.write(79);
		buffer.write(Wbxml.OPAQUE);
		// The code is sent as opaque decimal text, so 200 becomes the three bytes of "200" after a
		// length byte of 3.
		buffer.write(Integer.toString(mStatusCode).getBytes(p_charset).length);
		buffer.write(Integer.toString(mStatusCode).getBytes(p_charset));
		buffer.write(Wbxml.END);

		for (int c = 0; c < mItemList.size(); c++) {
			Item item = mItemList.get(c);
			// Items come after Data, each written whole by Item.toByteArray.
			buffer.write(item.toByteArray(p_charset));
		}
		// Closes the Status element opened by token 105.
		buffer.write(Wbxml.END);

		return buffer.toByteArray();
	}
}
