package com.teltario.dmlib.vdm;

/**
 * An abstract interface to handle a Node read or a node write
 * to be handled by an IO Handler.
 */
public interface NodeIoHandler
{
    /**
     * No length is passed, so buffer.length is the only size bound.
     */
    public int read(int offset, byte[] buffer) throws VdmException;

    /**
     * Throw exception on failure
     */
    public void write(int offset, byte[] buffer, int len) throws VdmException;
}
