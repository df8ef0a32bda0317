/*
 * Holds the body of a SyncML message: an ordered list of Status elements, an ordered list of other
 * commands and a Final flag. A body is either built by callers through the add methods and
 * setFinal, or read from a pull parser positioned inside SyncBody, which hands each child element
 * to that element's own parsing constructor. Both toString and toByteArray write all statuses
 * first, then all commands, then Final, whatever order they were added or parsed in. Each child
 * supplies its own XML text or WBXML bytes, and this class only adds the enclosing SyncBody tag
 * and its closing END.
 */
package com.teltario.dmlib.syncml.message.container;

import com.teltario.dmlib.syncml.message.command.Add;
import com.teltario.dmlib.syncml.message.command.Alert;
import com.teltario.dmlib.syncml.message.command.Atomic;
import com.teltario.dmlib.syncml.message.command.BaseCommand;
import com.teltario.dmlib.syncml.message.command.Copy;
import com.teltario.dmlib.syncml.message.command.Delete;
import com.teltario.dmlib.syncml.message.command.Exec;
import com.teltario.dmlib.syncml.message.command.Get;
import com.teltario.dmlib.syncml.message.command.Map;
import com.teltario.dmlib.syncml.message.command.Move;
import com.teltario.dmlib.syncml.message.command.Put;
import com.teltario.dmlib.syncml.message.command.Replace;
import com.teltario.dmlib.syncml.message.command.Results;
import com.teltario.dmlib.syncml.message.command.Search;
import com.teltario.dmlib.syncml.message.command.Sequence;
import com.teltario.dmlib.syncml.message.command.Sync;
import com.teltario.dmlib.syncml.message.management.Status;
import com.teltario.dmlib.util.DMLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.kxml2.wap.Wbxml;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SyncBody {
	/**
	 * Set by setFinal or by a Final start tag while parsing; when true, both outputs end the body
	 * with an empty Final element.
	 */
	private boolean mIsFinal = false;
	private boolean mHasMoreData = false;

	/**
	 * Commands other than Status, kept in insertion order; addCmd rejects null and the parsing
	 * constructor adds only non-null results, so no entry is null.
	 */
	private ArrayList<BaseCommand> mCommandList = new ArrayList<BaseCommand>();

	/**
	 * Statuses, kept apart from the commands so they can always be written ahead of them.
	 */
	private ArrayList<Status> mStatusList = new ArrayList<Status>();

	public void addCmd(BaseCommand pCmd) throws IllegalArgumentException {
		if (pCmd == null) {
			throw new IllegalArgumentException("Cannot add a null command");
		}
		mCommandList.add(pCmd);
	}

	public void addStatus(Status pStatus) throws IllegalArgumentException {
		if (pStatus == null) {
			throw new IllegalArgumentException("Cannot add a null status");
		}

		mStatusList.add(pStatus);
	}

	/**
	 * Passing a zero-length array makes ArrayList.toArray allocate a new array of exactly the
	 * list's size, so the caller gets a fresh array in insertion order; the command objects
	 * themselves are shared with this body.
	 */
	public BaseCommand[] getCommandArray() {
		BaseCommand aCmds[] = new BaseCommand[] {};
		aCmds = mCommandList.toArray(aCmds);
		return aCmds;
	}

	public Status[] getStatusArray() {
		Status aStatuses[] = new Status[] {};
		aStatuses = mStatusList.toArray(aStatuses);
		return aStatuses;
	}

	public boolean isFinal() {
		return mIsFinal;
	}

	public void setFinal(boolean pIsFinal) {
		this.mIsFinal = pIsFinal;
	}

	/**
	 * Adds elements one at a time through addCmd; if an element is null, the exception comes after
	 * the earlier elements have already been added, so the body is left partly filled.
	 */
	public void addCommands(BaseCommand[] pCommands)
			throws IllegalArgumentException {
		if (pCommands == null) {
			throw new IllegalArgumentException("Cannot set a null commands");
		} else {
			for (int i = 0; i < pCommands.length; i++) {
				addCmd(pCommands[i]);
			}
		}
	}

	/**
	 * Works like addCommands: a null element stops the loop with an exception, keeping the
	 * statuses added before it.
	 */
	public void addStatuses(Status[] pStatuses) throws IllegalArgumentException {
		if (pStatuses == null) {
			throw new IllegalArgumentException("Cannot set a null statuses");
		} else {
			for (int i = 0; i < pStatuses.length; i++) {
				addStatus(pStatuses[i]);
			}
		}
	}

	public String toString() {

		StringBuilder strBuilder = new StringBuilder();
		int i = 0;

		strBuilder.append("<");
		strBuilder.append("SyncBody");
		strBuilder.append(">");

		/*
		 * Status elements come first, the other commands follow and Final is
		 * the last element.
		 */
		for (i = 0; i < mStatusList.size(); i++) {
			Status currentStatus = mStatusList.get(i);
			strBuilder.append(currentStatus.toString());
		}

		for (i = 0; i < mCommandList.size(); i++) {
			BaseCommand element = mCommandList.get(i);
			strBuilder.append(element.toString());
		}

		if (mIsFinal) {
			strBuilder.append("<");
			strBuilder.append("Final");
			strBuilder.append("/>");
		}

		strBuilder.append("</");
		strBuilder.append("SyncBody");
		strBuilder.append(">");

		return strBuilder.toString();

	}

	/**
	 * Same order as toString: SyncBody tag 107 (0x40 + 0x2B, content bit set), statuses, commands,
	 * optional Final, then END. Each child writes its own closing bytes.
	 */
	public byte[] toByteArray(String charset)
			throws UnsupportedEncodingException, IOException {
		ByteArrayOutputStream theByteArray = new ByteArrayOutputStream();

		// SyncBody tag
		theByteArray.write(107);

		for (int i = 0; i < mStatusList.size(); i++) {
			Status currentStatus = mStatusList.get(i);
			theByteArray.write(currentStatus.toByteArray(charset));
		}

		for (int i = 0; i < mCommandList.size(); i++) {
			BaseCommand element = mCommandList.get(i);
			theByteArray.write(element.toByteArray(charset));
		}

		// Final is the bare tag 18 (0x12), without the 0x40 content bit, so it takes no END of its
		// own.
		if (mIsFinal) {
			// Final tag
			theByteArray.write(18);
		}

		// This END closes SyncBody; statuses and commands have each closed themselves.
		theByteArray.write(Wbxml.END);

		return theByteArray.toByteArray();

	}

	public SyncBody() {
	}

	/**
	 * Reads tokens until the SyncBody end tag or the end of the document. On a parse or I/O error
	 * the exception is logged and the loop is left, keeping whatever was collected so far. pMsgID
	 * is stamped on each parsed command but not on the statuses.
	 */
	public SyncBody(XmlPullParser parser, String pMsgID) {

	    boolean bInSyncBodyParserLoop = true;

	    do {
            try {
                int event = parser.nextToken();

                switch (event) {
                    case XmlPullParser.START_TAG:
                        String strTagName = parser.getName();

                        // The Status constructor consumes tokens through its own end tag, so this
                        // loop resumes after the whole Status element.
                        if ("Status".equals(strTagName)) {
                            Status rvStatus = new Status(parser);
                            mStatusList.add(rvStatus);
                            continue;
                        }

                        // Final has no content; only its flag is set, and its end tag later
                        // reaches the END_TAG case without matching.
                        if ("Final".equals(strTagName)) {
                            mIsFinal = true;
                            continue;
                        }

                        // Any start tag not matched below leaves bc null and adds nothing; each
                        // matched command's constructor reads through its own end tag.
                        BaseCommand bc = null;
                        if ("Alert".equals(strTagName)) {
                            bc = new Alert(parser);
                            bc.setMessageID(pMsgID);
                        } else if ("Atomic".equals(strTagName)) {
                            bc = new Atomic(parser);
                            bc.setMessageID(pMsgID);
                        } else if ("Copy".equals(strTagName)) {
                            bc = new Copy(parser);
                            bc.setMessageID(pMsgID);
                        } else if ("Exec".equals(strTagName)) {
                            bc = new Exec(parser);
                            bc.setMessageID(pMsgID);
                        } else if ("Get".equals(strTagName)) {
                            bc = new Get(parser);
                            bc.setMessageID(pMsgID);
                        } else if ("Map".equals(strTagName)) {
                            bc = new Map(parser);
                            bc.setMessageID(pMsgID);
                        } else if ("Move".equals(strTagName)) {
                            bc = new Move(parser);
                            bc.setMessageID(pMsgID);
                        } else if ("Put".equals(strTagName)) {
                            bc = new Put(parser);
                            bc.setMessageID(pMsgID);
                        } else if ("Results".equals(strTagName)) {
                            bc = new Results(parser);
                            bc.setMessageID(pMsgID);
                        } else if ("Search".equals(strTagName)) {
                            bc = new Search(parser);
                            bc.setMessageID(pMsgID);
                        } else if ("Sequence".equals(strTagName)) {
                            bc = new Sequence(parser);
                            bc.setMessageID(pMsgID);
                        } else if ("Sync".equals(strTagName)) {
                            bc = new Sync(parser);
                            bc.setMessageID(pMsgID);
                        } else if ("Add".equals(strTagName)) {
                            bc = new Add(parser);
                            bc.setMessageID(pMsgID);
                        } else if ("Replace".equals(strTagName)) {
                            bc = new Replace(parser);
                            bc.setMessageID(pMsgID);
                        } else if ("Delete".equals(strTagName)) {
                            bc = new Delete(parser);
                            bc.setMessageID(pMsgID);
                        }

                        if (bc != null) {
                            mCommandList.add(bc);
                        }
                        break;

                    case XmlPullParser.END_TAG:
                        String strEndTag = parser.getName();
                        // Only the SyncBody end tag stops the loop; end tags of other elements,
                        // such as Final, are passed over.
                        if ("SyncBody".equals(strEndTag)) {
                            bInSyncBodyParserLoop = false;
                        }
                        break;

                    case XmlPullParser.END_DOCUMENT:
                        bInSyncBodyParserLoop = false;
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
        } while (bInSyncBodyParserLoop);
	}
}
