package com.teltario.dmlib.syncml.pack;

public class NIMessage
{
    // Constructors.
    //
    /**
     * Create a notification message.
     * @param pDigest
     * @param pDMSessionID
     * @param pServerIdentifier (It should not be null.)
     * @param pVersion
     * @param pUIMode
     * @param pInitiator
     * @param pVendorInfo
     */
    public NIMessage(
            byte[] pDigest,
            int pDMSessionID,
            String pServerIdentifier,
            String pVersion,
            int pUIMode,
            int pInitiator,
            String pVendorInfo)
        throws IllegalArgumentException
    {
        if(pDMSessionID < 0 || pDMSessionID > 65535 || pServerIdentifier == null) // pDMSessionID is unsigned short.
            throw new IllegalArgumentException("Illegal arguments to Package0Creator");
        
        setDMVersion(pVersion);
        mDigest         = pDigest;
        mDMSessionID    = pDMSessionID;
        mServerIdentifier = pServerIdentifier;
        mUIMode         = pUIMode;
        mInitiator      = pInitiator;
        mVendorInfo     = pVendorInfo;
    }
    
    /**
     * Set the DM version. It must be a number not lower than 1.1.
     * @param pVersion
     * @throws IllegalArgumentException
     */
    public void setDMVersion(String pVersion)
        throws IllegalArgumentException
    {
        if(pVersion == null)
            throw new IllegalArgumentException("Illegal value when setting the DM version.");
        if(pVersion.length() <= 0)
            throw new IllegalArgumentException("Illegal value when setting the DM version.");
        try
        {
            double tempVersion = Double.parseDouble(pVersion);
            if(tempVersion < 1.1)
                throw new IllegalArgumentException("Illegal value when setting the DM version.");
        }
        catch(Exception e)
        {
            throw new IllegalArgumentException("Illegal value when setting the DM version.");
        }
        // If nothing goes wrong, set the DMVersion.
        mVersion = pVersion;
    }
    
    /**
     * Parse the emulated 0-package content and create a new NIMessage.
     * NIMessage ::= Digest TRIGGER
     * TRIGGER ::= VERSION UI SessionID LengthOfServerIdentifier ServerIdentifier [Info]
     * @param pContent
     * @return
     * @throws IllegalArgumentException
     */
    public static NIMessage parse(byte[] pContent)
        throws Exception
    {
        // Get digest from the given package0.
        final int DIGEST_LEN = 16;
        // Digest, then VERSION/UI, session ID and server identifier length in the trigger.
        final int TRIGGER_HEADER_LEN = 8;
        if(pContent == null || pContent.length < DIGEST_LEN + TRIGGER_HEADER_LEN)
            throw new IllegalArgumentException("Package0 content is too short.");
        byte[] digest = new byte[DIGEST_LEN];
        byte[] trigger = new byte[pContent.length - DIGEST_LEN];
        System.arraycopy(pContent, 0, digest, 0, DIGEST_LEN);
        System.arraycopy(pContent, DIGEST_LEN, trigger, 0, trigger.length);
        
        final int BIT = 8;
        // The version takes 10 bits: the first byte and the two high bits of the second byte.
        int ver = 0;
        ver = (trigger[0] & 0xff) << 2;
        ver += (trigger[1] & 0xff) >>> 6;
        String version = String.valueOf(ver / 10.0);
        // UI mode and initiator follow in the second byte.
        int uiMode = (trigger[1] & 0x3f) >>> 4;
        int initiator = (trigger[1] & 0xf) >>> 3;
        
        // The session ID is an unsigned short in bytes 5 and 6.
        int sessionID;
        int temValue = (trigger[5] & 0xff) << BIT;
        temValue |= (trigger[6] & 0xff);
        sessionID = temValue;
        
        int servIdLength = (trigger[7] & 0xff);
        if(servIdLength > trigger.length - TRIGGER_HEADER_LEN)
            throw new IllegalArgumentException("Server identifier length exceeds package0 content.");
        byte[] tempBytes = new byte[servIdLength];
        System.arraycopy(trigger, TRIGGER_HEADER_LEN, tempBytes, 0, servIdLength);
        String serverID = new String(tempBytes);
        // The remaining bytes are the Info field, which is read but not used.
        tempBytes = new byte[trigger.length - (servIdLength + TRIGGER_HEADER_LEN)];
        System.arraycopy(trigger, servIdLength + TRIGGER_HEADER_LEN, tempBytes, 0, tempBytes.length);
        String vendorInfo = new String(tempBytes);
        
        return new NIMessage(digest, sessionID, serverID, version, uiMode, initiator, null);
    }

    public String getVersion()
    {
        return mVersion;
    }
    
    public int getUIMode()
    {
        return mUIMode;
    }
    
    public String getServerIdentifier()
    {
        return mServerIdentifier;
    }
    
    public String getVendorInfo()
    {
        return mVendorInfo;
    }
    
    // Attributes.
    //
    private String mVersion;
    private byte[] mDigest;
    private int mDMSessionID;
    private String mServerIdentifier;
    private int mUIMode;
    private int mInitiator;
    private String mVendorInfo;
    
}
