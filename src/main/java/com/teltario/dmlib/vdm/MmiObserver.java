package com.teltario.dmlib.vdm;

/**
 * MmiObserver defines a common interface by which the MMI subsystem
 * notifies the VDM of events initiated by the user through any of the other
 * MMI sub-interfaces.
 */

public interface MmiObserver
{
    public void notifyConfirmationResult(boolean action);
    public void notifyInfoMsgClosed();
    /**
     * Implementations must declare this exact name, notifyChoicelistSelection, or they will not
     * compile.
     */
    public void notifyChoicelistSelection(int item);
    public void notifyInputResult(String result);
    public void notifyCancelEvent();
    public void notifyTimeoutEvent();
}
