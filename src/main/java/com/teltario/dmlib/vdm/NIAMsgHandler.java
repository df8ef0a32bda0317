package com.teltario.dmlib.vdm;

/**
 * Allows the VDM to notify the UI of a NIA message.
 */
public interface NIAMsgHandler {

    public enum UIMode {
        NOT_SPECIFIED,
        BACKGROUND,
        INFORMATIVE,
        UI;

        private int val;
    };

    /**
     * Implementations may throw VdmException to reject the message.
     */
    public void notify(UIMode uiMode, short appId, byte[] data, SessionInitiator initiator) throws VdmException;

}
