package com.teltario.dmlib.tree;

/**
 * If the DMTree is invalid, we should throw this paser exception.
 */

public class TreePaserException extends Exception {

	/**
	 * Fixed id for Java serialization of this exception.
	 */
	private static final long serialVersionUID = 1L;

	public TreePaserException(String exception) {
		super(exception);
	}

}
