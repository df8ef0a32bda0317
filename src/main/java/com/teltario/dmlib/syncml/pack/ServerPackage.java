package com.teltario.dmlib.syncml.pack;

import com.teltario.dmlib.syncml.dm.DMSession;
import com.teltario.dmlib.syncml.message.command.BaseCommand;
import com.teltario.dmlib.syncml.message.container.SyncML;
import com.teltario.dmlib.util.DMLog;

public class ServerPackage extends SyncMLPackage
{
    /**
     * Constructor.
     * @param pSyncML The SyncML element from the server. (It should not be null).
     * @param pDMSession The current DM session. (It should not be null).
     * @throws IllegalArgumentException
     */
    public ServerPackage(SyncML pSyncML, DMSession pDMSession)
        throws IllegalArgumentException
    {
        if(pSyncML == null || pDMSession == null)
        {
            DMLog.logE("ServerPackage", "IllegalArgumentException");
            throw new IllegalArgumentException();
        }
        
        mSyncML = pSyncML;
        mSession = pDMSession;
    }
    
    /**
     * Return the inner SyncML element, which is get from the server.
     * @return
     */
    public SyncML getSyncML()
    {
        return mSyncML;
    }
    
    /**
     * Return an array of command objects. These command objects packaging in Server SyncML package.
     * @return
     */
    public BaseCommand[] getCommandArray()
    {
        return mSyncML.getSyncBody().getCommandArray();
    }

    // Attributes.
    //
	private SyncML mSyncML;
    private DMSession mSession;

}
