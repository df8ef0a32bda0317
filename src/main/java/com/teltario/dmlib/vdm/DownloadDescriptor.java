package com.teltario.dmlib.vdm;

/**
 * This class holds the download descriptor of a DL package: its size and the
 * descriptor fields indexed by {@link Field}.
 */
public class DownloadDescriptor {

    public enum Field {
        SIZE                    ,
        OBJECT_URI              ,
        TYPE                    ,
        NAME                    ,
        VERSION                 ,
        VENDOR                  ,
        DESCRIPTION             ,
        INSTALL_NOTIFY_URI      ,
        NEXT_URL                ,
        INFO_URL                ,
        INCON_URL               ,
        INSTALL_PARAM           ,
        /**
         * COUNT is a sentinel, not a real field; it sizes the array, so new fields must be added
         * before it.
         */
        COUNT                   ,
    }

    /* ------------------------------------------------------------------------------------
     * Data members
     * ------------------------------------------------------------------------------------ */
    public  long      size = -1;
    /**
     * One slot per Field before COUNT; every slot stays null until something sets it.
     */
    public  String[]  field = new String[Field.COUNT.ordinal()];

    /* ------------------------------------------------------------------------------------
     * Public Methods
     * ------------------------------------------------------------------------------------ */
    public String getField( Field f) {
        // Returns null for a field never set; passing COUNT throws ArrayIndexOutOfBoundsException.
        return field[f.ordinal()];
    }
}
