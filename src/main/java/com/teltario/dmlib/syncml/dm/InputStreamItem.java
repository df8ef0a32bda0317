/*
 * Empty class with no members; Item keeps a field of this type set to null.
 */
package com.teltario.dmlib.syncml.dm;

public class InputStreamItem
{


}
