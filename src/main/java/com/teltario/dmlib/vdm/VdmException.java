package com.teltario.dmlib.vdm;

/**
 * Checked exception for engine failures. The error code is set only by the two-argument
 * constructor.
 */
public class VdmException extends Exception {

	private static final long serialVersionUID = -6511390365465966887L;
	private SessionStateObserver.SessionErrCode mErrorCode;

	/**
	 * Construct an VdmException with an error name.
	 * 
	 * @param errorDescription
	 */
	public VdmException(String errorDescription) {
		super(errorDescription);
	}
	
	public VdmException(String errorDescription, SessionStateObserver.SessionErrCode err){
		super(errorDescription);
		this.mErrorCode= err;
	}

	/**
	 * get the error name of the error.
	 */
	public char[] getError() {
		return null;
	}
	
	/**
	 * Returns null when the exception was built with the one-argument constructor.
	 */
	public SessionStateObserver.SessionErrCode getErrorCode(){
		return this.mErrorCode;
	}

}
