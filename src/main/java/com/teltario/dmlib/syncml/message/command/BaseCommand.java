/*
 * Shared base of the SyncML command classes: it holds the fields they all read and write (command
 * ID, NoResp flag, message ID, Cred and Meta) and declares the three operations each subclass
 * supplies. Those operations run the command against a SyncML message, render it as XML text and
 * encode it as WBXML bytes. Subclass constructors fill the protected fields while parsing, and the
 * message ID is set from outside.
 */
package com.teltario.dmlib.syncml.message.command;

import com.teltario.dmlib.syncml.dm.message.description.Meta;
import com.teltario.dmlib.syncml.exception.SyncMLElementNotSupportException;
import com.teltario.dmlib.syncml.message.common.Cred;
import com.teltario.dmlib.syncml.message.container.SyncML;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

public abstract class BaseCommand
{
    protected String mCmdID;
    protected boolean mIsNoResp = false;
    protected String mMsgID;
    protected Cred mCred;
    protected Meta mMeta;
    protected Object mAppCommandRef;
    
    public String getCmdID() throws SyncMLElementNotSupportException
    {
        return mCmdID;
    }
    
    public void setCmdID(String pCmdId) throws SyncMLElementNotSupportException
    {
        mCmdID = pCmdId;
    }
    
    public Object getAppCommandRef()
    {
        return mAppCommandRef;    
    }
    
    /**
     * Null is rejected, so once the message ID has been set it stays non-null.
     */
    public void setMessageID(String pMsgId) throws IllegalArgumentException
    {
        if (pMsgId == null)
        {
            throw new IllegalArgumentException("Cannot set a null messageID");
        }
        
        mMsgID = pMsgId;
    }
    
    public String getMessageID()
    {
        return mMsgID;
    }
    
    abstract public void execute(SyncML syncML);
    
    abstract public String toString();

    abstract public byte[] toByteArray(String charset) throws UnsupportedEncodingException, IOException;
}
