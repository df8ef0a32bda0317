package com.teltario.dmlib.vdm;

/**
 * MmiInputQuery is the part of MMI subsystem interface that handles
 * input query dialog requests from the VDM, for use in MMI Alert Display.
 */
public interface MmiInputQuery
{
    public enum InputType {
        UNDEFINED,
        ALPHANUMERIC,
        NUMERIC,
        DATE,
        TIME,
        PHONE,
        IP_ADDRESS
    };

    public enum EchoType {
        UNDEFINED,
        PLAIN,
        MASKED
    };

    /**
     * The entered text arrives through notifyInputResult; the returned result only reports how the
     * request was handled.
     */
    public MmiResult display(MmiViewContext mvc, InputType input, EchoType echo, int maxLen, String defAns);
}
