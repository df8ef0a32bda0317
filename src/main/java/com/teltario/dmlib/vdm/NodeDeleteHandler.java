package com.teltario.dmlib.vdm;

/**
 * An abstract interface to handle a Node Delete Event
 */
public interface NodeDeleteHandler
{
}
