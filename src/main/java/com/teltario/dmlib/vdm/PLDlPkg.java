package com.teltario.dmlib.vdm;

/**
 * Manages access to downloaded packages from the PL.
 */
public interface PLDlPkg
{
    /**
     * Maps a package URL to a file name in the Platform Layer.
     */
    public String getFilename(String url);
}
