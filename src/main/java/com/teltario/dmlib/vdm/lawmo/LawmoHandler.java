package com.teltario.dmlib.vdm.lawmo;

/**
 * This abstract class leaves callback abilities for an application user to
 * be able to listen to LAWMO commands.
 */
public abstract class LawmoHandler {

	/**
	 * Each callback returns true on success. Only then is the status set to 1200 and, for the lock
	 * operations, State updated.
	 */
	public abstract boolean fullyLock();
	public abstract boolean partiallyLock();
	public abstract boolean unLock();
	public abstract boolean factoryReset();
	public abstract boolean wipe();
	
}
