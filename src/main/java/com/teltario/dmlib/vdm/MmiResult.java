package com.teltario.dmlib.vdm;

/**
 * Enumeration of Dialog result return values.
 */
public enum MmiResult
{
    /**
     * Each dialog's display call returns one of these; user answers arrive separately through
     * MmiObserver.
     */
    OK,
    TEXT_TOO_LONG,
    TOO_MANY_OPTIONS,
    ERROR,
    CANCEL
}
