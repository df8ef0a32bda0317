package com.teltario.dmlib.syncml.dm;

import com.teltario.dmlib.syncml.exception.DMException;
import com.teltario.dmlib.syncml.message.container.SyncHdr;

/**
 * Maps incoming headers to sessions and is told when each session finishes; credential checks come
 * from IDMSecurity.
 */
public interface IDMSessionHandler extends IDMSecurity
{
  /**
   * Gets DM Session for SyncHdr <msg>
   * @param msg
   *          SyncHeader which needs to be handled
   * @return DMSession instance related to msg
   * @throws DMException 
   */
  public DMSession getDMSession(SyncHdr msg) throws DMException;
  
  /** 
   * Ends handling of session by session handler.
   */
  public void finish(DMSession completedSession);

}
