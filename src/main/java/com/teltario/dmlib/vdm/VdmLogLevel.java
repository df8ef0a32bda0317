package com.teltario.dmlib.vdm;

/**
 * VDM log level.
 */
public enum VdmLogLevel {
	ERROR,
	WARNING,
	NOTICE,
	INFO,
	/**
	 * The only level that enables debug logging; every other level disables it.
	 */
	DEBUG;	
}
