package com.teltario.dmlib.vdm;

/**
 * MmiFactory is the factory interface for creating MMI subsystem objects
 * that implement the various MMI interfaces.
 */

public interface MmiFactory
{
    public MmiChoiceList createChoiceListDlg(MmiObserver observer);
    public MmiConfirmation createConfirmationDlg(MmiObserver observer);
    public MmiInfoMsg createInfoMsgDlg(MmiObserver observer);
    public MmiInputQuery createInputQueryDlg(MmiObserver observer);
    /**
     * Unlike the dialogs, progress takes no observer, since MmiProgress only receives updates.
     */
    public MmiProgress createProgress(int totalSteps);
}
