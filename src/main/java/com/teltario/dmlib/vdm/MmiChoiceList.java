package com.teltario.dmlib.vdm;

/**
 * MmiChoiceList is the part of MMI subsystem interface that handles
 * choice list dialog requests from the VDM, for use in MMI Alert Display.
 */
public interface MmiChoiceList
{
    /**
     * The returned result only reports how the request went; the selection arrives through
     * MmiObserver.
     */
    public MmiResult display(MmiViewContext mvc, String[] itemDesc, int defSel, boolean multiChoice);
}
