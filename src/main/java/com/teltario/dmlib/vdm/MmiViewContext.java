package com.teltario.dmlib.vdm;

/**
 * MmiViewContext encapsulates information about dialog requests from the VDM,
 * for use in MMI Alert Display.
 */
public class MmiViewContext
{
    public String displayText;
    public String displayTitle;
    public int    minDT;
    public  int   maxDT;

    /**
     * Arguments map in order to displayText, displayTitle, minDT and maxDT; nothing keeps minDT at
     * or below maxDT.
     */
    public MmiViewContext(String text, String title, int minDisplayTime, int maxDisplayTime)
    {
        displayText = text;
        displayTitle = title;
        minDT = minDisplayTime;
        maxDT = maxDisplayTime;
    }
}
