package com.teltario.dmlib.vdm;

/**
 * MmiInfoMsg is the part of MMI subsystem interface that handles
 * informational message dialog requests from the VDM, for use in
 * MMI Alert Display.
 */
public interface MmiInfoMsg
{
    public enum InfoType {
        STARTUP,
        GENERIC,
        EXITING
    }
    /**
     * Closing the message is reported through MmiObserver.notifyInfoMsgClosed.
     */
    public MmiResult display(MmiViewContext mvc, InfoType type);
}
