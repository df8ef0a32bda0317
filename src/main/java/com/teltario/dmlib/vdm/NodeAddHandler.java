package com.teltario.dmlib.vdm;

/**
 * An abstract interface to handle a Node Add Event
 */
public interface NodeAddHandler
{
}
