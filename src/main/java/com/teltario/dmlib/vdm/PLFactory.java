package com.teltario.dmlib.vdm;

/**
 * This interface allows the VDM to have access to objects in the Platform Layer (PL).
 */

public interface PLFactory
{
    /**
     * Each accessor returns one Platform Layer service used by the VDM.
     */
    public PLDlPkg getDownloadPkg();
    public PLRegistry getRegistry();
    public PLStorage getStorage();
}
