package com.teltario.dmlib.vdm;

import com.teltario.dmlib.syncml.message.management.Status;

/**
 * An abstract interface to handle a Node Execution Event (for leaf node ONLY)
 * The Execute Event results from an Exec command that is to be handled by
 * an Execute Handlers.
 */
public interface NodeExecuteHandler
{
    /**
     * Called for leaf nodes only; report failure by throwing VdmException.
     */
    public void execute(Status status, String correlator) throws VdmException;
}
