package com.teltario.dmlib.syncml.pack;

import com.teltario.dmlib.syncml.message.container.SyncML;

import java.util.HashMap;

public class BearerPackage
{
    // Constructors.
    //
    public BearerPackage(HashMap<String, String> pHeader, byte[] pBody) 
        throws IllegalArgumentException
    {
        if(pBody == null)
            throw new IllegalArgumentException("Cannot construct a new BearerPackage with null as body.");
        if(pHeader == null)
            mHeader = new HashMap<String, String>();
        else
            mHeader = pHeader;
        
        mBody = pBody;
        
        isHmacInUse = false;
    }
    
    public BearerPackage(HashMap<String, String> pHeader, SyncML pSyncML)
    {
        if(pSyncML == null)
            throw new IllegalArgumentException("Cannot construct a new BearerPackage with null as syncml.");
        if(pHeader == null)
            mHeader = new HashMap<String, String>();
        else
            mHeader = pHeader;

        mSyncML = pSyncML;
    }
    
    /**
     * Get the header field
     * @return (It should not be null.)
     */
    public HashMap<String, String> getHeader()
    {
        return mHeader;
    }
    
    /**
     * Set the body field.
     * @param pBody (It should not be null.)
     * @exception IllegalArgumentException
     */
    public void setBody(byte[] pBody) throws IllegalArgumentException
    {
        if(pBody == null)
            throw new IllegalArgumentException("Cannot set the BearerPackage body to null.");
        // Overwrite the last body field.
        mBody = pBody;
    }
    
    /**
     * Get the body field which stores the message content.
     * @return The body, or null if the package was built from a SyncML element.
     */
    public byte[] getBody()
    {
        return mBody;
    }
    
    public boolean isHmacInUse()
    {
        return isHmacInUse;
    }
    
    public void setHmacInUse(boolean pIsInUse)
    {
        isHmacInUse = pIsInUse;
    }
    
    public SyncML getSyncML()
    {
        return mSyncML;
    }
    
    public void setSyncML(SyncML pSyncML)
    {
        mSyncML = pSyncML;
    }

    // Attributes.
    //
    private HashMap<String, String> mHeader;
    private byte[] mBody;
    private SyncML mSyncML;
    // This field indicates if HMAC is used in the received message.
    private boolean isHmacInUse;
}
