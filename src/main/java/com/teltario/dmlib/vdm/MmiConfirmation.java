package com.teltario.dmlib.vdm;

/**
 * MmiConfirmation is the part of MMI subsystem interface that handles
 * confirmation dialog requests from the VDM, for use in MMI Alert Display.
 */
public interface MmiConfirmation
{
    public enum ConfirmCommand {
        UNDEFINED,
        NO,
        YES
    }
    /**
     * The user's answer arrives later as a boolean through notifyConfirmationResult.
     */
    public MmiResult display(MmiViewContext mvc, ConfirmCommand def);
}
