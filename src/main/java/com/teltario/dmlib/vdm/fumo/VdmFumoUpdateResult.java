/*
 * Carries a firmware update outcome as a numeric result code and a flag saying whether the update
 * ran synchronously. The constructor stores only the enum's number, and getFumoResult maps it back
 * by scanning the enum values, throwing VdmException when nothing matches. The static
 * ResultCode.getFumoResult does the same lookup on any int but returns null instead.
 */
package com.teltario.dmlib.vdm.fumo;

import com.teltario.dmlib.util.DMLog;
import com.teltario.dmlib.vdm.VdmException;

public class VdmFumoUpdateResult {
	public enum ResultCode {
		
		SUCCESSFUL(200),
		CLIENT_ERROR(400),
		DOWNLOAD_CANCELED(401),
		FW_UP_CORRUPT(402),
		PACKAGE_MISMATCH(403),
		SIGNATURE_FAILED(404),
		NOT_ACCEPTABLE(405),
		AUTH_FAILED (406),
		REQUEST_TIMEOUT(407),
		NOT_IMPLEMENTED(408),
		UNDEFINED_ERROR(409),
		UPDATE_FAILED(410),
		BAD_URL(411),
		DL_SERVER_UNAVAILABLE(412),
		DL_SERVER_ERROR(500),
		OUT_OF_MEMORY_FOR_DOWNLOAD(501),
		OUT_OF_MEMORY_FOR_UPDATE(502),
		NETWORK(503);		
		
		
		private int mResultCode;
		
		ResultCode(int resultCode) {
			mResultCode = resultCode;
		}
		
		public int getRsltCode(){
			return mResultCode;
		}
		/**
		 * Scans the constants in order; for example 402 yields FW_UP_CORRUPT, while 999 matches
		 * nothing and returns null, so callers must check.
		 */
		public static ResultCode getFumoResult(int code){
			ResultCode codes[] = values();
			int count = codes.length;
			for (int i = 0; i < count; i++) {
				ResultCode rescode = codes[i];
				if (rescode.getRsltCode() == code) {
					DMLog.logD("VdmFumoUpdateResult", "Result == "+rescode.name());
					return rescode;
				}
				
			}
			return null;
			
		}
	}

	/**
	 * @param updResult
	 *            Result code.
	 * @param isSync
	 *            Whether the update is synchronous.
	 */
	public VdmFumoUpdateResult(ResultCode updResult, boolean isSync) {
		// updResult must not be null, because name() is called on it for logging.
		DMLog.logD("VdmFumoUpdateResult", "ResultCode == "+updResult.name());
		this.fumoResult = updResult.getRsltCode();
		this.isSynchronousUpdate = isSync;

	}

	private int fumoResult;
	private boolean isSynchronousUpdate;

	public boolean getSynchronousUpdate() {
		return isSynchronousUpdate;
	}
	public ResultCode getFumoResult() throws VdmException{
		for (ResultCode rescode : ResultCode.values()) {
			
			if(rescode.getRsltCode() == this.fumoResult){
				DMLog.logD("VdmFumoUpdateResult", "Result == "+rescode.name());
				return rescode;			
			}
		}
		throw new VdmException("ResultCode not in list");
	}
}
