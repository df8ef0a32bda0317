/*
 * Holds the HMAC-SHA1 key bytes and the priority levels used by update package code.
 */
package com.teltario.cm.fota;

public class Common {

    public final static byte KEY[] = "com.teltario.dm.fota".getBytes();
    public enum priority {
        Normal, Priority, Critical
    };
    
    public Common(){
        
    }
    
}
