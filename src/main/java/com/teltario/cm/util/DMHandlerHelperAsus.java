/*
 * Registers the handler set used by this variant: version and push leaves, a one-shot location
 * execute, ring status, app-lock reset, SIM-secure leaves and a parental-control execute, with no
 * MMS or APN subtree. Its static registerHandlers hides the inherited one, so which method runs
 * depends on the class named in the call. It relies on the same static context and handler lists,
 * and each helper logs and skips a failed registration without stopping the others.
 */
package com.teltario.cm.util;

import android.content.Context;

import com.teltario.cm.CMService;
import com.teltario.cm.exception.DMInvalidException;
import com.teltario.cm.handler.AppLockResetHandler;
import com.teltario.cm.handler.LocationHandler;
import com.teltario.cm.handler.ParentControlHandler;
import com.teltario.cm.handler.RingHandler;
import com.teltario.cm.handler.SimSecureHandler;
import com.teltario.dmlib.vdm.VdmException;
import com.teltario.dmlib.vdm.VdmTree;

public class DMHandlerHelperAsus extends DMHandlerHelperTMO { 
	/**
	 * Same validation and initialisation order as the base version; the lists must be fresh before
	 * the helpers below add to them.
	 */
	public static void registerHandlers(Context DMService, VdmTree pTree) throws DMInvalidException{

		if(DMService == null){
			throw new DMInvalidException("when call DMTmoTreeHandlerHelper.registerHandlers, agr DMService is null");
		}
		if(pTree == null){
			throw new DMInvalidException("when call DMTmoTreeHandlerHelper.registerHandlers, agr pTree is null");
		}
		mDMSInst = DMService;
		initDMHandlerHelper(mDMSInst,pTree);

		registerVersionCallback(pTree);
		
		registerLocationCallback(pTree);
		registerRingCallback(pTree);  				    
		registerPushCallback(pTree);
          
        registerAppLockResetCallback(pTree);
        registerSimSecureCallback(pTree);
        registerParentControlCallback(pTree);
	}
	
	protected static void registerLocationCallback(VdmTree pTree)
	{
		LocationHandler oneshot;
		if ( pTree != null )
		{
			// Registered as an execute handler rather than an IO handler, so it goes to
			// mExecHandlerList.
			oneshot  = new LocationHandler(mDMSInst, 0);
			
			try {
				CMLog.logD("DMHandlerHelper","register Exec on:./LOCMO/OneShot");
				pTree.registerExecute("./LOCMO/OneShot", oneshot);
				mExecHandlerList.add(oneshot);
			} catch (VdmException e) {
				CMLog.logE("DMHandlerHelper", "error register IO on: ./DevDetail/DmV: " + e.getMessage());
			}
		}
	}
	
	protected static void registerRingCallback(VdmTree pTree)
	{
		RingHandler ring;
		if ( pTree != null )
		{
			// The stored context must really be a CMService; any other Context throws
			// ClassCastException here, aborting registerHandlers before the push, app-lock,
			// SIM-secure and parental-control handlers are registered.
			ring = new RingHandler((CMService)mDMSInst);
		
			try {
				CMLog.logD("DMHandlerHelper","register IO on:./Ring/Status");
				pTree.registerNodeIoHandler("./Ring/Status", ring);
				mIoHandlerList.add(ring);
			} catch (VdmException e) {
				CMLog.logE("DMHandlerHelper", "error register IO on: ./Ring/Status: " + e.getMessage());
			}
		}
	}
	
	protected static void registerParentControlCallback(VdmTree pTree)
	{
	    ParentControlHandler parentControl;
	    if ( pTree != null )
	    {
	        parentControl = new ParentControlHandler(mDMSInst);
	        
	        try {
	            CMLog.logD("DMHandlerHelper","register Exec on:./ParentControl/SyncData");
	            // Execute registration, so on success the handler goes to mExecHandlerList.
	            pTree.registerExecute("./ParentControl/SyncData", parentControl);
	            mExecHandlerList.add(parentControl);
	        } catch (VdmException e) {
	            CMLog.logE("DMHandlerHelper", "error register Exec on: ./ParentControl/SyncData: " + e.getMessage());
	        }
	    }
	}
	
	protected static void registerAppLockResetCallback(VdmTree pTree){
		AppLockResetHandler appLockReset;
		if ( pTree != null )
		{
			appLockReset = new AppLockResetHandler(mDMSInst, 1);
			try {
				CMLog.logD("DMHandlerHelper","register Exec on:./AppLockReset/State");
				pTree.registerExecute("./AppLockReset/State", appLockReset);
				mExecHandlerList.add(appLockReset);
			} catch (VdmException e) {
				CMLog.logE("DMHandlerHelper", "error register Exec on: ./AppLockReset/State: " + e.getMessage());
			}
		}
	}
	
    protected static void registerSimSecureCallback(VdmTree pTree)
	{
		SimSecureHandler simsecure;
		if ( pTree != null )
		{			
			// A separate handler per leaf, with indices 0, 1 and 2 paired with Target, Msg and
			// SimHost; the variable is reused, and each instance is added to the list only after
			// its own registration succeeds.
			simsecure = new SimSecureHandler(mDMSInst,0);
		
			try {
				CMLog.logD("DMHandlerHelper","register IO on:./SimSecure/Target");
				pTree.registerNodeIoHandler("./SimSecure/Target", simsecure);
				mIoHandlerList.add(simsecure);
			} catch (VdmException e) {
				CMLog.logE("DMHandlerHelper", "error register IO on: ./SimSecure/Target: " + e.getMessage());
			}
			
			simsecure = new SimSecureHandler(mDMSInst,1);
			
			try {
				CMLog.logD("DMHandlerHelper","register IO on:./SimSecure/Msg");
				pTree.registerNodeIoHandler("./SimSecure/Msg", simsecure);
				mIoHandlerList.add(simsecure);
			} catch (VdmException e) {
				CMLog.logE("DMHandlerHelper", "error register IO on: ./SimSecure/Msg: " + e.getMessage());
			}
			
			simsecure = new SimSecureHandler(mDMSInst,2);
			
			try {
				CMLog.logD("DMHandlerHelper","register IO on:./SimSecure/SimHost");
				pTree.registerNodeIoHandler("./SimSecure/SimHost", simsecure);
				mIoHandlerList.add(simsecure);
			} catch (VdmException e) {
				CMLog.logE("DMHandlerHelper", "error register IO on: ./SimSecure/SimHost: " + e.getMessage());
			}			
		}
	}
}
