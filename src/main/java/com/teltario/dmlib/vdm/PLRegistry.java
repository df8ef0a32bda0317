package com.teltario.dmlib.vdm;

/**
 * Key/value registry of the Platform Layer.
 */
public interface PLRegistry
{
    public void    setIntValue(String key, int value);
    /**
     * A boxed Integer lets a missing key be reported as null rather than as a default int.
     */
    public Integer getIntValue(String key);
    public void    setStringValue(String key, String value);
    public String  getStringValue(String key);
}
