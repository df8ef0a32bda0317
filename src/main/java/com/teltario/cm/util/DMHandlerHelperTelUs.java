/*
 * Registers handlers for a second tree layout, using the same null checks and setup as
 * DMHandlerHelperTMO. It then registers only the MMS/APN slots, the email leaves and the version
 * node; there are no Def_con or DMAcc leaf handlers. Because the method is static, it hides the
 * parent's registerHandlers rather than overriding it, so callers choose the variant by class
 * name.
 */
package com.teltario.cm.util;

import android.content.Context;

import com.teltario.cm.exception.DMInvalidException;
import com.teltario.cm.settings.MobileConnectionList;
import com.teltario.dmlib.vdm.VdmTree;

public class DMHandlerHelperTelUs extends DMHandlerHelperTMO {

    public static void registerHandlers(final Context DMService, final VdmTree pTree) throws DMInvalidException {
        
        if(DMService == null) {
            throw new DMInvalidException("when call DMTmoTreeHandlerHelper.registerHandlers, agr DMService is null");
        }
        
        if(pTree == null) {
            throw new DMInvalidException("when call DMTmoTreeHandlerHelper.registerHandlers, agr pTree is null");
        }
        

        // Must come before initDMHandlerHelper and the register calls, which read mDMSInst.
        mDMSInst = DMService;
        
        initDMHandlerHelper(mDMSInst, pTree);
        
        // create the callbacks for the MMS and APN nodes
        MobileConnectionList mcList = new MobileConnectionList(mDMSInst);
        registerMMSCallback(pTree, mcList);
        
        // create a handler for email preferences
        registerEmailPrefsCallback(pTree);
        
        // register ASUS Version node reading 
        registerVersionCallback(pTree);
    }

}
