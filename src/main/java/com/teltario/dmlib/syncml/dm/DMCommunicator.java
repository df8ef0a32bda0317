/*
 * Handles one received SyncML DM bearer package per call to process and builds the reply package
 * for it. process reads the bearer headers, resolves the session through mSessionHandler and
 * checks the Source LocName. It then authenticates the peer and either answers with a 401/407
 * challenge, finishes the session, or buffers the message and passes control to the subclass's
 * handlePackage or requests the next message with Alert 1222. Reply SyncML goes through
 * prepareRespMsg, which handles the peer's SyncHdr status, may drop the reply and finish the
 * session, numbers messages and commands, encodes the body and can add an HMAC header. The
 * received header, body and package fields are set by process, and the helpers read them
 * afterwards.
 */
package com.teltario.dmlib.syncml.dm;

import com.teltario.dmlib.mo.DMAcc;
import com.teltario.dmlib.mo.DevInfo;
import com.teltario.dmlib.syncml.common.Chal;
import com.teltario.dmlib.syncml.dm.message.description.Meta;
import com.teltario.dmlib.syncml.exception.DMException;
import com.teltario.dmlib.syncml.exception.SyncMLElementNotSupportException;
import com.teltario.dmlib.syncml.exception.SyncMLException;
import com.teltario.dmlib.syncml.message.command.Alert;
import com.teltario.dmlib.syncml.message.command.Atomic;
import com.teltario.dmlib.syncml.message.command.BaseCommand;
import com.teltario.dmlib.syncml.message.command.Results;
import com.teltario.dmlib.syncml.message.command.Sequence;
import com.teltario.dmlib.syncml.message.common.Cred;
import com.teltario.dmlib.syncml.message.common.Source;
import com.teltario.dmlib.syncml.message.container.SyncBody;
import com.teltario.dmlib.syncml.message.container.SyncHdr;
import com.teltario.dmlib.syncml.message.container.SyncML;
import com.teltario.dmlib.syncml.message.management.Status;
import com.teltario.dmlib.syncml.pack.BearerPackage;
import com.teltario.dmlib.syncml.pack.ClientPackage;
import com.teltario.dmlib.util.Base64;
import com.teltario.dmlib.util.DMLog;
import com.teltario.dmlib.util.DMUtils;
import com.teltario.dmlib.vdm.SessionStateObserver.SessionErrCode;
import com.teltario.dmlib.vdm.VdmConfig;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public abstract class DMCommunicator {
	protected VdmConfig mConfig;
	/**
	 * Supplies the server address and ID, the auth preferences, the client credentials and both
	 * nonces; the client nonce is rewritten when the peer sends a NextNonce.
	 */
	protected DMAcc mDMAcc;
	protected DevInfo mDevInfo;

	/**
	 * Parts of the package given to the latest process call; each call replaces them.
	 */
	private SyncBody mRcvSyncBody;
	private SyncHdr mRcvSyncHdr;
	private SyncML mRcvSyncMLMsg;
	private BearerPackage mRcvBearerPkg;

	protected IDMSessionHandler mSessionHandler;
	/**
	 * Exact Content-Type of the received package, later echoed as the reply's "accept" header.
	 */
	protected String mContentType;
	/**
	 * Normalized to exactly one of the two DM MIME types by getBearerHeaderAttributes.
	 */
	protected String mAcceptType;
	protected String mAcceptCharset;
	/**
	 * Only updated when the received header carries complete credentials, so it keeps the last
	 * seen type otherwise.
	 */
	protected String mAuthType;
	/**
	 * Set when authenticate returns 0; the next checkSyncHdrStatus call uses it to mark the reply
	 * with 212 and then clears it.
	 */
	private boolean isServAuthOK;

	/**
	 * Becomes true only when createAlertResponse builds a session-abort (1223) alert.
	 */
	protected boolean mLastMessage;
	protected int mOverhead;
	protected DMSession mSession;
	protected DMSessionState mSessionState;

	/**
	 * Subclasses build the reply from the buffered input; pIsPackageOne is true only when the
	 * session state is 1.
	 */
	protected abstract BearerPackage handlePackage(SyncHdr pSyncHdr, boolean pIsPackageOne) throws SyncMLException, DMException, SyncMLElementNotSupportException, UnsupportedEncodingException;
	
	/**
	 * Returns null when the peer aborted the session, when the challenge limit is reached, or when
	 * prepareRespMsg decides no reply is needed.
	 */
	public BearerPackage process(BearerPackage pPkg) throws SyncMLException,
			DMException, IllegalArgumentException, UnsupportedEncodingException {
		BearerPackage returnPkg = null;
		if (pPkg == null) {
			throw new IllegalArgumentException(
					SessionErrCode.ERROR_INVALID_CALL.getErrCodeStr());
		}
		mRcvSyncMLMsg = pPkg.getSyncML();
		// Header parsing comes first, so an unsupported Content-Type or Accept value fails before
		// any session lookup or state change.
		getBearerHeaderAttributes(pPkg.getHeader());

		DMLog.logD("DMCommunicator", mRcvSyncMLMsg.toString());
		
		mRcvSyncHdr = mRcvSyncMLMsg.getSyncHdr();
		mRcvSyncBody = mRcvSyncMLMsg.getSyncBody();
		mRcvBearerPkg = pPkg;
		mSession = getSession();
		// The first package of a session creates its state with the server address; later packages
		// reuse the stored state and its counters.
		if (mSession.getSessionState() == null) {
			DMLog.logD("DMCommunicator", "Initializing DMSessionState");
			mSessionState = new DMSessionState(mDMAcc.getServAddr());
			mSession.setSessionState(mSessionState);
		} else {
			mSessionState = mSession.getSessionState();
		}
		// A missing LocName passes; any LocName other than the account's server ID is a protocol
		// violation.
		if (mRcvSyncHdr.getSource().getLocName() != null
				&& !mRcvSyncHdr.getSource().getLocName()
						.equals(mDMAcc.getServerID())) {
			DMLog.logE("DMCommunicator",
					"<LocName> in <Source> must be " + mDMAcc.getServerID());
			throw new SyncMLException(
					SessionErrCode.ERROR_VIOLATE_PROTOCOL.getErrCodeStr());
		}
		
		// A received Alert 1223 skips authentication and dispatch entirely, and the method returns
		// null.
		if (!isSessionAbort(mRcvSyncBody)) {
			int authResult = authenticate();
			// Codes from authenticate: 0 credentials matched, 1 no credentials but the session is
			// already authenticated, 3 wrong credentials (challenge with 401), 4 no credentials
			// (challenge with 407), 5 challenge limit reached, so the session is finished without
			// a reply.
			switch (authResult) {
			case 0:
				isServAuthOK = true;
				break;
			case 1:
				break;
			case 3:
				returnPkg = createChallengeMessage(401);
				return returnPkg;
			case 4:
				returnPkg = createChallengeMessage(407);
				return returnPkg;
			case 5:
				finish(mSession);
				DMLog.logD("DMCommunicator", "AUTHENTICATION_STATE_REACH_CHELLENGE_MAX_COUNT");
				return returnPkg;
			default:
				finish(mSession);
				return returnPkg;
			}
			DMLog.logD("DMCommunicator", "finish authenticate()...");

			// State 1 hands the first package straight to the subclass; state 2 buffers messages
			// until one is marked Final; any other state is an error.
			switch (mSessionState.getState()) {
			case 1:
				mSessionState.getInputMessageBuf().add(mRcvSyncMLMsg);
				returnPkg = handlePackage(mRcvSyncHdr, true);
				break;
			case 2:
				if (mRcvSyncBody.isFinal()) {
					mSessionState.getInputMessageBuf().add(mRcvSyncMLMsg);
					returnPkg = handlePackage(mRcvSyncHdr, false);
				} else {
					// The message is buffered in both branches, so the input buffer holds every
					// message of a multi-message package once the final one arrives.
					mSessionState.getInputMessageBuf().add(mRcvSyncMLMsg);
					// not the final message yet: ask the server for the next one
					SyncML alertSyncML = createAlertResponse(
							mRcvSyncHdr, 1222, false);
					returnPkg = prepareRespMsg(alertSyncML);
				}
				break;
			default:
				throw new DMException(
						SessionErrCode.ERROR_SESSION_STATTE.getErrCodeStr());
			}
		}
		return returnPkg;
	}

	/**
	 * One challenge is allowed per session state: wrong credentials with a challenge count of 0
	 * raise the count to 1 and return 3; a second failure finds the count at 1 and returns 5. A
	 * successful match resets the count to 0.
	 */
	private int authenticate() throws DMException, SyncMLException {
		int retCode = 0;
		DMLog.logD("DMCommunicator", "Entering method authenticate().");
		if (isCredentialsSet()) {
			mAuthType = mRcvSyncHdr.getCred().getMeta().getType();
			DMLog.logD("DMCommunicator", "Credentials of received message set. AuthType="
					+ mAuthType);
			
			boolean isAuthOk = syncMLAuthMatches();

			if (isAuthOk) {
				DMLog.logD("DMCommunicator","Rceived credentials OK.");
				mSession.setAuthenticated(true);
				mSessionState.setChallengeCount(0);
			} else {
				DMLog.logD("DMCommunicator","Rceived credentials is not OK, challenging.");
				mSession.setAuthenticated(false);
				retCode = challengeProcedure(3);
			}

		} else {
			DMLog.logD("Client credentials not set.");
			// Without credentials, an already-authenticated session passes as 1 instead of being
			// challenged again.
			if (mSession.isAuthenticated()) {
				retCode = 1;
			} else {
				mSession.setAuthenticated(false);
				retCode = challengeProcedure(4);
			}
		}
		return retCode;
	}

	/**
	 * All four parts must be present; a Cred lacking data or a Meta type counts as absent and
	 * leads to the 407 path.
	 */
	private boolean isCredentialsSet() {
		return mRcvSyncHdr.getCred() != null
				&& mRcvSyncHdr.getCred().getData() != null
				&& mRcvSyncHdr.getCred().getMeta() != null
				&& mRcvSyncHdr.getCred().getMeta().getType() != null;
	}

	/**
	 * Values are read by the exact key strings shown; Accept-Charset defaults to utf-8 when
	 * missing.
	 */
	private void getBearerHeaderAttributes(Map pHttpHeader)
			throws SyncMLException {
		mAcceptCharset = (String) pHttpHeader.get("Accept-Charset");
		mAcceptCharset = mAcceptCharset == null ? "utf-8" : mAcceptCharset;

		mContentType = (String) pHttpHeader.get("Content-Type");

		// The comparison is exact, so a value with parameters, such as
		// "application/vnd.syncml.dm+xml; charset=utf-8", is rejected.
		if (!"application/vnd.syncml.dm+xml".equals(mContentType)
				&& !"application/vnd.syncml.dm+wbxml".equals(mContentType)) {
			DMLog.logE(
					"DMCommunicator",
					mContentType
							+ " is not a valid value for Content-Type - must be either application/vnd.syncml.dm+xml or application/vnd.syncml.dm+wbxml.");
			throw new SyncMLException(
					SessionErrCode.ERROR_UNKNOWN_MIME_TYPE.getErrCodeStr());
		}

		mAcceptType = (String) pHttpHeader.get("Accept");
		// A missing Accept falls back to the Content-Type. WBXML wins when both types appear:
		// "application/vnd.syncml.dm+xml, application/vnd.syncml.dm+wbxml" becomes the WBXML type.
		mAcceptType = mAcceptType == null ? mContentType : mAcceptType;

		if (mAcceptType.contains("application/vnd.syncml.dm+wbxml")) {
			mAcceptType = "application/vnd.syncml.dm+wbxml";
		} else if (mAcceptType.contains("application/vnd.syncml.dm+xml")) {
			mAcceptType = "application/vnd.syncml.dm+xml";
		} else {
			DMLog.logE("DMCommunicator", "Unknown accept content type: " + mAcceptType);
			throw new SyncMLException(SessionErrCode.ERROR_UNKNOWN_ACCEPT_MIME_TYPE.getErrCodeStr());
		}

	}

	/**
	 * The session checks the received Cred using the negotiated charset; its encoding and argument
	 * errors are rethrown as SyncMLException codes.
	 */
	private boolean syncMLAuthMatches() throws SyncMLException {
		boolean isMatch;
		try {
			isMatch = mSession.syncMLAuthMatches(mRcvSyncHdr.getCred(),
					mAcceptCharset);
		} catch (UnsupportedEncodingException e) {
			throw new SyncMLException(
					SessionErrCode.ERROR_UNSUPPORT_ENCODING.getErrCodeStr());
		} catch (IllegalArgumentException e) {
			throw new SyncMLException(
					SessionErrCode.ERROR_INVALID_CALL.getErrCodeStr());
		}
		return isMatch;
	}

	private void finish(DMSession pSession) {
		mSessionHandler.finish(pSession);
	}

	private DMSession getSession() throws DMException {
		return mSessionHandler.getDMSession(mRcvSyncHdr);
	}

	/**
	 * Builds a final reply carrying a header status with the given code and a Chal, plus a status
	 * with the same code for every received command, so no received command is executed.
	 */
	private BearerPackage createChallengeMessage(int pUnauthorizedCode)
			throws DMException, SyncMLException, IllegalArgumentException,
			SyncMLElementNotSupportException, UnsupportedEncodingException {
		SyncHdr outHdr = ClientPackage.getResponseHeader(
				mSession.getSessionID(), mDMAcc.getServAddr());
		Status hdrStatus = new Status("-1", mRcvSyncHdr.getMsgID(),
				"0", "SyncHdr", pUnauthorizedCode, "");
		hdrStatus.setChal(createChallenge(mAcceptCharset));
		hdrStatus.addTargetRef(mRcvSyncHdr.getTarget().getLocURI());
		hdrStatus.addSourceRef(mRcvSyncHdr.getSource().getLocURI());

		SyncBody outBody = new SyncBody();
		outBody.addStatus(hdrStatus);
		outBody.setFinal(true);

		BaseCommand[] cmdFromInMsg = mRcvSyncBody.getCommandArray();

		for (int i = 0; i < cmdFromInMsg.length; i++) {
			// The Cmd name of each status is the simple class name of the received command object.
			Status cmdStatus = new Status("-1", mRcvSyncHdr.getMsgID(),
					cmdFromInMsg[i].getCmdID(), cmdFromInMsg[i].getClass().getSimpleName(), pUnauthorizedCode,
					"");
			// Command IDs of these statuses are reassigned in prepareRespMsg by
			// setCommandAndMessageIDs.
			outBody.addStatus(cmdStatus);
		}

		SyncML sync = new SyncML(outHdr, outBody);
		return prepareRespMsg(sync);
	}

	/**
	 * The type is the account's client auth preference unless the peer challenged, in which case
	 * the peer's type wins. The credential is computed in b64 format from the client name,
	 * password and current client nonce.
	 */
	protected void setCredToSyncHdr(SyncHdr pSyncHdr, boolean pIsChalByOpposite, String pAuthTypeFromOpposite, String pCharsetName)
			throws UnsupportedEncodingException, IllegalArgumentException {
		String credType;
		credType = mDMAcc.getClientAuthPref();
		if (pIsChalByOpposite) {
			credType = pAuthTypeFromOpposite;
		}

		byte[] credData = DMUtils.calculateCred(credType,
				"b64", mDMAcc.getClientUserName(),
				mDMAcc.getClientPassword().getBytes(),
				mDMAcc.getClientNonce().getBytes(), pCharsetName);
		Cred defaultCred = new Cred(new String(credData,
				mConfig.getCharset()));

		defaultCred.setMeta(new Meta("b64", credType));

		pSyncHdr.setCred(defaultCred);
		boolean isAuthBasic = credType.equals("syncml:auth-basic");
		// For every type except basic, the Source LocName is set to the device IMEI.
		if (!isAuthBasic) {
			pSyncHdr.getSource().setLocName(mDevInfo.getImei());
		}

	}

	/**
	 * The Meta always uses b64 format with the account's server auth preference as type; only MD5
	 * adds a NextNonce in the syncml:metinf namespace, the next server nonce Base64-encoded in the
	 * given charset.
	 */
	protected Chal createChallenge(String pCharsetName)
			throws UnsupportedEncodingException {
		String authPrefType = mDMAcc.getServerAuthPref();
		Meta chalMeta = new Meta("b64", authPrefType);
		if (authPrefType.equals("syncml:auth-md5")) {
			chalMeta.setTag("NextNonce", Base64.encode(
					mDMAcc.getNextDMServNonce(), pCharsetName),
					"xmlns", "syncml:metinf");
		}
		return new Chal(chalMeta);
	}

	/**
	 * checkSyncHdrStatus returns null when nothing needs sending; the session is then finished and
	 * null returned. Otherwise IDs are assigned before encoding, so the body bytes include them.
	 */
	protected BearerPackage prepareRespMsg(SyncML pSyncMLMsgOut)
			throws SyncMLException, DMException, UnsupportedEncodingException,
			IllegalArgumentException, SyncMLException {
		BearerPackage returnPackage = null;
		HashMap<String, String> bearerHeader = getRespBearerPkgHdr();
		returnPackage = checkSyncHdrStatus(pSyncMLMsgOut, bearerHeader);

		if (returnPackage == null) {
			finish(mSession);

			// for this dm command, do not need to reply anything.
			returnPackage = null;
		} else {
			setCommandAndMessageIDs(pSyncMLMsgOut);
			DMLog.logI("DMCommunicator", "Sending package from "
					+ pSyncMLMsgOut.getSyncHdr().getSource().getLocURI()
					+ " to "
					+ pSyncMLMsgOut.getSyncHdr().getTarget().getLocURI());

			DMLog.logD("DMCommunicator", pSyncMLMsgOut.toString());
			// The body is WBXML or XML according to mConfig, not the peer's Accept value, and is
			// always UTF-8.
			if (mConfig.getEncodeWBXMLMsg()) {
				returnPackage.setBody(pSyncMLMsgOut.toByteArray("utf-8"));
			} else {
				returnPackage.setBody(pSyncMLMsgOut.toString().getBytes("utf-8"));
			}

			// HMAC is on when the received package used it or createResponseToChallenge switched
			// it on for a MAC challenge. The MAC covers the final body bytes, so it must follow
			// setBody.
			if (mRcvBearerPkg.isHmacInUse()) {
				HashMap<String, String> tmpHeader = returnPackage.getHeader();
				String clientNonce = mDMAcc.getClientNonce();
				String username = mDMAcc.getClientUserName();
				byte[] password = mDMAcc.getClientPassword().getBytes();
				returnPackage.setHmacInUse(true);

				String result = DMUtils.calculateHmac("MD5", username, password, clientNonce.getBytes(), returnPackage.getBody());
				DMLog.logD("DMCommunicator", "========== calculate HMAC related data start =========== ");
				DMLog.logD("DMCommunicator", "Client Nonce: " + clientNonce);
				DMLog.logD("DMCommunicator", "User Name: " + username);
				DMLog.logD("DMCommunicator", "Msg Body: " + returnPackage.getBody() + ", Body Length: " + returnPackage.getBody().length);
				DMLog.logD("DMCommunicator", "Calculate Result: " + result);
				DMLog.logD("DMCommunicator", "========== calculate HMAC related data end =========== ");
				// Produces a value such as: algorithm=MD5, username="name", mac=result.
				String hmacHdrValue = "algorithm=MD5, ";
				hmacHdrValue += "username=\"" + username + "\", ";
				hmacHdrValue += "mac=" + result;
				tmpHeader.put("x-syncml-hmac", hmacHdrValue);

			}
		}

		return returnPackage;
	}

	/**
	 * Processes the peer's status for our header first, which can add credentials to the outgoing
	 * header or throw, then decides whether a reply is needed at all. The outgoing message must
	 * carry at least one status, the first for the header.
	 */
	private BearerPackage checkSyncHdrStatus(SyncML pMessageOut,
			HashMap<String, String> bearerHdr) throws DMException, UnsupportedEncodingException, IllegalArgumentException, SyncMLException {
		BearerPackage returnPkg = new BearerPackage(bearerHdr, pMessageOut);

		checkStatusCorrespondingToSyncHdr(mRcvSyncBody, returnPkg);

		Status[] statusArray = pMessageOut.getSyncBody().getStatusArray();

		// After a successful authentication the header status becomes 212, with a fresh MD5
		// challenge when the peer used MD5. A reply with only that status is dropped when the
		// peer's header status was already 200 or 212. The flag is then cleared, so only one reply
		// gets 212.
		if (isServAuthOK) {
			if (mAuthType.equals("syncml:auth-md5")) {
				statusArray[0].setChal(createChallenge(mAcceptCharset));
			}

			statusArray[0].setStatusCode(212);
			int syncHdrStatusCodeFromInMsg = mRcvSyncBody.getStatusArray()[0].getStatusCode();

			if (statusArray.length == 1 && (syncHdrStatusCodeFromInMsg == 200 || syncHdrStatusCodeFromInMsg == 212)) {
				returnPkg = null;
			}
			
			
			isServAuthOK = false;
		} else if (mRcvSyncBody.getCommandArray().length == 0) {
			Status[] inMsgStatusArray = mRcvSyncBody.getStatusArray();
			boolean isNeedResponse = true;
			for (int i = 0; i < inMsgStatusArray.length; i++) {
				if (!(inMsgStatusArray[i].getStatusCode() == 200 || 
					  inMsgStatusArray[i].getStatusCode() == 212)) {
					break;
				}

				if (i == inMsgStatusArray.length - 1) {
					isNeedResponse = false;
				}
			}
			if (!isNeedResponse) {
				returnPkg = null;
			}
		}

		return returnPkg;
	}

	/**
	 * The first received status must answer our SyncHdr. An empty status list raises an
	 * authentication error, and codes other than 200, 212, 401 or 407 are a protocol violation.
	 */
	private void checkStatusCorrespondingToSyncHdr(SyncBody pSyncBodyFromInMsg,
			BearerPackage pPkg) throws UnsupportedEncodingException,
			IllegalArgumentException, DMException, SyncMLException {
		Status[] statusArray = pSyncBodyFromInMsg.getStatusArray();
		if (statusArray.length == 0) {
			DMLog.logE(
					"DMCommunicator",
					"OMA DM Protocol error. Client send pkg without Status corresponding to SyncHdr.");
			throw new DMException(
					SessionErrCode.ERROR_AUTHENTICATION.getErrCodeStr());
		}

		Status status = statusArray[0];
		int statusCode = status.getStatusCode();
		// On acceptance, an MD5 Chal must carry NextNonce, which becomes the client nonce for the
		// next credentials; the resend counter is reset.
		if (statusCode == 200 || statusCode == 212) {
			Chal chal = status.getChal();
			if (chal != null) {
				Meta meta = chal.getMeta();
				if (meta != null) {
					if (meta.getType().equals("syncml:auth-md5")) {
						String nextClientNonce = meta.getTagValue("NextNonce");
						if (nextClientNonce != null) {
							mDMAcc.setClientNonce(nextClientNonce);
						} else {
							DMLog.logE("DMCommunicator",
									"Protocol error. Client challenged without NextNonce.");
							throw new DMException(SessionErrCode.ERROR_VIOLATE_PROTOCOL.getErrCodeStr());
						}
					}
				}
			}
			mSessionState.setSendCredCount(0);
		} else if (statusCode == 401 || statusCode == 407) {
			Chal chal = status.getChal();
			if (chal != null) {
				Meta meta = chal.getMeta();
				if (meta != null) {
					DMLog.logD("DMCommunicator", "mSessionState.getSendCredCount() < MAX_RESEND_CRED_COUNT ==> " + mSessionState.getSendCredCount() + " < 1");
					// Only one credential resend is allowed: a count of 0 answers the challenge
					// and raises it to 1, and a second 401/407 before any acceptance fails
					// authentication.
					if (mSessionState.getSendCredCount() < 1) {
						createResponseToChallenge(pPkg, meta, mAcceptCharset);
						mSessionState.increaseSendCredCount();
					} else {
						throw new SyncMLException(
								SessionErrCode.ERROR_AUTHENTICATION
										.getErrCodeStr());
					}
				} else {
					DMLog.logE("DMCommunicator",
							"OMA DM Protocol error. Client send Status corresponding to SyncHdr without correct <Chal> element.");
					throw new DMException(
							SessionErrCode.ERROR_AUTHENTICATION
									.getErrCodeStr());
				}
			} else {
				DMLog.logE("DMCommunicator",
						"OMA DM Protocol error. Client send Status corresponding to SyncHdr without correct <Chal> element.");
				throw new DMException(
						SessionErrCode.ERROR_AUTHENTICATION.getErrCodeStr());
			}
		} else {
			DMLog.logE(
					"DMCommunicator",
					"OMA DM Protocol error. Client send Status corresponding to SyncHdr without status code 200, 212, 401 or 407.");
			throw new DMException(
					SessionErrCode.ERROR_VIOLATE_PROTOCOL.getErrCodeStr());
		}
	}

	/**
	 * Edits the SyncHdr of the outgoing SyncML inside pInMsgPkg according to the challenged type,
	 * matched case-insensitively; an unknown type changes nothing.
	 */
	private void createResponseToChallenge(BearerPackage pInMsgPkg,
			Meta pMeta, String pCharsetName)
			throws UnsupportedEncodingException, IllegalArgumentException,
			DMException {
		SyncML msgOut = pInMsgPkg.getSyncML();
		SyncHdr msgOutSyncHdr = msgOut.getSyncHdr();

		pInMsgPkg.getHeader();

		String type = pMeta.getTagValue("Type");
		DMLog.logD("DMCommunicator", "Challenge type is: " + type);

		// A MAC challenge sends no Cred; it stores the nonce and turns HMAC on so prepareRespMsg
		// adds the x-syncml-hmac header.
		if (type.equalsIgnoreCase("syncml:auth-mac")) {
			String nextClientNonceB64 = pMeta.getTagValue("NextNonce");
			if (nextClientNonceB64 != null) {
				mDMAcc.setClientNonce(nextClientNonceB64);
				mRcvBearerPkg.setHmacInUse(true);
			} else {
				DMLog.logE("DMCommunicator",
						"Protocol error. Client challenged without NextNonce.");
				throw new DMException(SessionErrCode.ERROR_VIOLATE_PROTOCOL.getErrCodeStr());
			}
		} else if (type.equalsIgnoreCase("syncml:auth-basic")) {
			setCredToSyncHdr(msgOutSyncHdr, true, "syncml:auth-basic", pCharsetName);
			// Basic credentials go without a LocName, so the Source is replaced with one holding
			// only the LocURI.
			if (msgOutSyncHdr.getSource().getLocName() != null) {
				Source newSource = new Source(msgOutSyncHdr.getSource()
						.getLocURI());
				msgOutSyncHdr.setSource(newSource);
			} else {
				DMLog.logD("DMCommunicator", "in createResponseToChallenge(): getLocName() is null");
			}
		} else if (type.equalsIgnoreCase("syncml:auth-md5")) {
			String nextClientNonceB64 = pMeta.getTagValue("NextNonce");
			// The nonce is stored before setCredToSyncHdr, so the MD5 credential is computed with
			// the nonce just received.
			if (nextClientNonceB64 != null) {
				mDMAcc.setClientNonce(nextClientNonceB64);
			} else {
				DMLog.logE("DMCommunicator",
						"Protocol error. Client challenged without NextNonce.");
				throw new DMException(SessionErrCode.ERROR_VIOLATE_PROTOCOL.getErrCodeStr());
			}
			setCredToSyncHdr(msgOutSyncHdr, true, "syncml:auth-md5", pCharsetName);
		}

	}

	/**
	 * The message ID and all command IDs come from session-state counters; statuses are numbered
	 * before commands, all from one command counter.
	 */
	private void setCommandAndMessageIDs(SyncML pMessage) throws SyncMLElementNotSupportException {
		String nextMsgId = mSessionState.getNextMsgID();
		DMLog.logD("DMCommunicator", "msgID: " + nextMsgId);
		pMessage.getSyncHdr().setMsgID(nextMsgId);

		Status[] statusArray = pMessage.getSyncBody().getStatusArray();
		for (int i = 0; i < statusArray.length; i++) {
			statusArray[i].setCmdID(mSessionState.getNextCommandID());
		}

		BaseCommand[] commandArray = pMessage.getSyncBody().getCommandArray();
		setCommandIDs(commandArray, nextMsgId);
	}

	/**
	 * Each command gets the next ID, and the children of Atomic or Sequence are numbered right
	 * after their container, depth first.
	 */
	private void setCommandIDs(BaseCommand[] pDMCommandArray,
			String pParentCommandId) throws SyncMLElementNotSupportException {
		for (int i = 0; i < pDMCommandArray.length; i++) {
			String newCommandId = mSessionState.getNextCommandID();
			
			pDMCommandArray[i].setCmdID(newCommandId);
			
			if(pDMCommandArray[i].getClass().getSimpleName().equals(Atomic.class.getSimpleName()) ||
			   pDMCommandArray[i].getClass().getSimpleName().equals(Sequence.class.getSimpleName())) {
				if(pDMCommandArray[i] instanceof Atomic) {
					ArrayList<BaseCommand> cmdList = ((Atomic) pDMCommandArray[i]).getCmdList();
					setCommandIDs(cmdList.toArray(new BaseCommand[cmdList.size()]) ,  pParentCommandId);
				} else {
					ArrayList<BaseCommand> cmdList = ((Sequence) pDMCommandArray[i]).getCmdList();
					setCommandIDs(cmdList.toArray(new BaseCommand[cmdList.size()]), pParentCommandId);
				}

			}
		}

	}

	/**
	 * Returns the requested action (3 or 4) and counts the challenge while under the limit;
	 * otherwise returns 5 without counting.
	 */
	private int challengeProcedure(int pAuthAction) {

		int retCode = pAuthAction;

		if (maxChallengesDone()) {
			retCode = 5;
		} else {
			mSessionState.increaseChallengeCount();
		}

		return retCode;
	}

	private boolean maxChallengesDone() {
		boolean isMax = false;
		DMLog.logD("DMCommunicator", "mSession: " + mSession);
		DMLog.logD("DMCommunicator", "mSessionState.getChallengeCount(): " + mSessionState.getChallengeCount());
		// The limit is one: any recorded challenge means the maximum is reached.
		if (mSessionState.getChallengeCount() >= 1) {
			isMax = true;
		}

		return isMax;
	}

	/**
	 * Builds a reply with a header status of 200 (command ID 1) and a single Alert. Code 1223 ends
	 * the session: the message is final and, in the auth case, the status becomes 401 with
	 * credentials present or 407 without. Any other code, such as 1222, leaves the body non-final.
	 */
	private SyncML createAlertResponse(SyncHdr pRcvSyncHdr,
			int pAlertCode, boolean pAuthCase) {
		SyncHdr outHdr = ClientPackage.getResponseHeader(
				mSession.getSessionID(), mDMAcc.getServAddr());

		Status hdrStatus = new Status();
		hdrStatus.setCmdID("1");
		hdrStatus.setMsgRef(pRcvSyncHdr.getMsgID());
		hdrStatus.setCmdRef("0");
		hdrStatus.setCmd("SyncHdr");
		hdrStatus.setStatusCode(200);
		hdrStatus.addTargetRef(pRcvSyncHdr.getTarget().getLocURI());
		hdrStatus.addSourceRef(pRcvSyncHdr.getSource().getLocURI());

		Alert alert = new Alert();
		alert.setAlertCode(pAlertCode);

		SyncBody outBody = new SyncBody();

		if (pAlertCode == 1223) {
			if (pAuthCase) {
				if (isCredentialsSet()) {
					hdrStatus.setStatusCode(401);
				} else {
					hdrStatus.setStatusCode(407);
				}
			}
			mLastMessage = true;
			outBody.setFinal(true);
		} else {
			outBody.setFinal(false);
		}

		outBody.addStatus(hdrStatus);
		outBody.addCmd(alert);

		return new SyncML(outHdr, outBody);
	}

	/**
	 * Merges a non-empty message list into one final message: statuses of all messages in order,
	 * commands of later messages appended to the first message's body (which changes that body),
	 * and the header of the last message.
	 */
	protected SyncML combineMessages(SyncML[] pListArray) {
		SyncML firstMessage = pListArray[0];
		SyncHdr lastHeader = pListArray[pListArray.length - 1].getSyncHdr();

		SyncBody firstBody = firstMessage.getSyncBody();
		SyncBody returnBody = new SyncBody();
		returnBody.addStatuses(firstBody.getStatusArray());

		if (pListArray.length > 1) {
			for (int i = 1; i < pListArray.length; i++) {
				SyncBody current = pListArray[i].getSyncBody();
				returnBody.addStatuses(current.getStatusArray());
				firstBody.addCommands(current.getCommandArray());
			}
		}

		BaseCommand[] commands = firstBody.getCommandArray();

		// Adjacent Results with the same app command ref fold into the first: for [Results ref 5,
		// Results ref 5, Get], i reaches 2, j jumps to 1, and the output is one Results with both
		// item sets followed by Get. Merged Results lose their TargetRef and SourceRef; a lone
		// Results keeps them.
		for (int j = 0; j < commands.length; j++) {
			if (commands[j] instanceof Results) {
				Results results = (Results) commands[j];
				int i = 1;
				while ((j + i < commands.length)
						&& commands[j + i].getAppCommandRef().equals(
								results.getAppCommandRef())) {
					results.setTargetRef(null);
					results.setSourceRef(null);
					results.addItems(((Results) commands[j + i]).getItems());
					i++;
				}
				j += i - 1;
				returnBody.addCmd(results);
			} else {
				returnBody.addCmd(commands[j]);
			}
		}
		returnBody.setFinal(true);

		return new SyncML(lastHeader, returnBody);
	}

	/**
	 * True as soon as any command is an Alert with code 1223.
	 */
	private boolean isSessionAbort(SyncBody syncBody) {

		boolean isSessionAbort = false;
		BaseCommand baseCommand[] = syncBody.getCommandArray();
		for (BaseCommand command : baseCommand) {
			if (command instanceof Alert) {
				Alert alert = (Alert) command;
				if (alert.getAlertCode() == 1223) {
					DMLog.logD("DMCommunicator", "****** notified ALERT_1223_SESSION_ABORT by server ******");
					isSessionAbort = true;
					break;
				}
			}
		}
		return isSessionAbort;
	}

	/**
	 * The "accept" entry carries the received Content-Type and "content-type" the normalized
	 * Accept value; both charset entries are fixed at utf-8, the encoding prepareRespMsg uses for
	 * the body.
	 */
	private HashMap<String, String> getRespBearerPkgHdr() {

		HashMap<String, String> hdr = new HashMap<String, String>();

		hdr.put("accept", mContentType);
		hdr.put("content-type", mAcceptType);
		hdr.put("charset", "utf-8");
		hdr.put("accept-charset", "utf-8");
		return hdr;
	}

}
