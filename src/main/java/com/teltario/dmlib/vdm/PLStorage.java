/*
 * Declares the storage operations the VDM relies on, with each stored item named by an ItemType.
 * That item's file can be looked up by short or full name, deleted, or opened as a file stream,
 * and an AccessMode is chosen when opening for output. The key store has its own input stream.
 */
package com.teltario.dmlib.vdm;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * Interface for Storage requirements of the VDM.
 */
public interface PLStorage
{
    public enum AccessMode {
        READ,
        WRITE,
        APPEND
    }

    public enum ItemType {
        DMTREE     ,
        RESERVED   ,
        DLRESUME   ,
        FUMODELTA ,
        TEMP_DMTREE,
        KEYSTORE   ,
        CONN_ERROR ,
    }

    public String getFileName(ItemType it);
    public String getFullName(ItemType it);
    public void delete(ItemType it);
    public FileInputStream openInputStream(ItemType it) throws FileNotFoundException;
    public FileOutputStream openOutputStream(ItemType it, AccessMode am) throws FileNotFoundException;
    public InputStream openkeyStore() throws FileNotFoundException;
}
