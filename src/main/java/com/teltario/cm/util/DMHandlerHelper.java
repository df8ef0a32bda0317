/*
 * Binds device-management tree leaf URIs to handler objects so that reads and writes on those
 * nodes reach device settings. registerHandlers checks its arguments, stores the context in the
 * static mDMSInst, replaces the four static handler lists with empty ones, then registers MMS/APN
 * leaves built from the device's mobile connections, then version leaves. All state is static, so
 * a later registerHandlers call drops the handler references kept by the earlier one. Each
 * register helper adds to mIoHandlerList, so initDMHandlerHelper must run before any of them.
 */
package com.teltario.cm.util;

import android.content.Context;

import com.teltario.cm.exception.DMInvalidException;
import com.teltario.cm.handler.APNHandler;
import com.teltario.cm.handler.PushHandler;
import com.teltario.cm.handler.VersionHandler;
import com.teltario.cm.settings.MobileConnection;
import com.teltario.cm.settings.MobileConnectionList;
import com.teltario.dmlib.vdm.NodeAddHandler;
import com.teltario.dmlib.vdm.NodeDeleteHandler;
import com.teltario.dmlib.vdm.NodeExecuteHandler;
import com.teltario.dmlib.vdm.NodeIoHandler;
import com.teltario.dmlib.vdm.VdmException;
import com.teltario.dmlib.vdm.VdmTree;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

public class DMHandlerHelper {
	
    /**
     * Set by registerHandlers before any handler is built; registerPushCallback and the
     * placeholder MobileConnection objects read it, so calling those before registerHandlers
     * passes a null context.
     */
    protected static Context mDMSInst;
	
	/**
	 * Keep a reference to every handler created during registration; only the IO list is filled in
	 * this class, while the execute list is filled by other registration helpers.
	 */
	static ArrayList<NodeIoHandler>      mIoHandlerList;
	static ArrayList<NodeAddHandler>     mAddHandlerList;
	static ArrayList<NodeDeleteHandler>  mDelHandlerList;
	static ArrayList<NodeExecuteHandler> mExecHandlerList;
	/**
	 * Count of MMS-n/APN-n subtree pairs; with the value 1 only ./Settings/MMS-1 and
	 * ./Settings/APN-1 are registered.
	 */
	private static int  mMmsTreeNum = 1;
	private static int  mBrwTreeNum = 1;
	
	/**
	 * Both arguments are ignored; the method only swaps in fresh empty lists, discarding whatever
	 * an earlier registration stored.
	 */
	protected static void initDMHandlerHelper(Context context,VdmTree pTree){
		mIoHandlerList    = new ArrayList<NodeIoHandler>();
		mAddHandlerList   = new ArrayList<NodeAddHandler>();
		mDelHandlerList   = new ArrayList<NodeDeleteHandler>();
		mExecHandlerList  = new ArrayList<NodeExecuteHandler>();
	}
	/**
	 * After this, any register helper throws NullPointerException on its list add until
	 * initDMHandlerHelper runs again.
	 */
	public static void clearDMHandlerHelper(){
		mIoHandlerList    = null;
		mAddHandlerList   = null;
		mDelHandlerList   = null;
		mExecHandlerList  = null;
	}
	
	/**
	 * Both null checks come before mDMSInst is assigned, so a rejected call leaves the previous
	 * context and lists untouched.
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

		// Built from the stored context and walked once by registerMMSCallback to pick the
		// connections backing each subtree.
		MobileConnectionList mcList = new MobileConnectionList(mDMSInst);
		registerMMSCallback(pTree, mcList);

		registerVersionCallback(pTree);
	}
	
	/**
	 * For each subtree index i, takes the next connection of type "mms" and registers every MMS-i
	 * and APN-i leaf against it, or against fresh placeholder connections when none is found.
	 */
	protected static void registerMMSCallback(final VdmTree pTree, final MobileConnectionList pMobileConList) {

		String mmsLeafName;

		// The arrays fix the registration order; the tables map each leaf to its handle type, and
		// a leaf missing from a table would give the handler a null type.
		String[] mmsLeafNameList = new String[]{ "MMSC", "MMS-Proxy", "MMS-Port", "ToAPN" };
		Hashtable<String, APNHandler.HandleType> mmsTable = new Hashtable<String, APNHandler.HandleType>();
		mmsTable.put( "MMSC", APNHandler.HandleType.MMSC );
		mmsTable.put( "MMS-Proxy", APNHandler.HandleType.MMS_PROXY );
		mmsTable.put( "MMS-Port", APNHandler.HandleType.MMS_PORT );
		mmsTable.put( "ToAPN", APNHandler.HandleType.ToAPN );
        
		String apnLeafName;
		String[] apnLeafNameList = new String[]{ "APN", "Name", "Username", "Password", "APN-type", "MCC", "MNC" };
		Hashtable<String, APNHandler.HandleType> apnTable = new Hashtable<String, APNHandler.HandleType>();
		apnTable.put( "APN", APNHandler.HandleType.APN );
		apnTable.put( "Name", APNHandler.HandleType.NAME );
		apnTable.put( "Username", APNHandler.HandleType.USERNAME );
        apnTable.put( "Password", APNHandler.HandleType.PASSWORD );
        apnTable.put( "APN-type", APNHandler.HandleType.APN_TYPE );
        apnTable.put( "MCC", APNHandler.HandleType.MCC );
        apnTable.put( "MNC", APNHandler.HandleType.MNC );
        
        // One iterator serves every value of i, so each subtree consumes a later "mms" connection
        // and none is shared between subtrees.
        Iterator<MobileConnection> mobileConIter = pMobileConList.iterator();				
        //Register MMS & APN
		for ( int i = 1; i <= mMmsTreeNum; i++ ) {
			MobileConnection mobileCon = null;
			if ( mobileConIter.hasNext() ) {
				mobileCon = mobileConIter.next();
				// Stops on the first "mms" entry or at the end of the list; for [default, mms] it
				// picks the second, while for [default] it ends holding a non-mms connection,
				// which the type check below sends to the placeholder branch.
				while ( !mobileCon.getType().equals( "mms" ) && mobileConIter.hasNext() ) {
					mobileCon = mobileConIter.next();							
				}
			}

			//MMS
			if ( mobileCon != null && mobileCon.getType().equals( "mms" ) ) {
				for ( int j = 0 , jlen = mmsLeafNameList.length ; j < jlen; j++) {
					mmsLeafName = mmsLeafNameList[j];
					CMLog.logD( "DMHandlerHelper", "register URI : ./Settings/MMS-" + i + "/" + mmsLeafName + ", handleType : " + mmsTable.get( mmsLeafName ) + ", instance", false );

					// ToAPN is not bound to the connection; it receives the path of the sibling
					// APN-i subtree, linking MMS-i to APN-i.
					if ( !mmsLeafName.equals( "ToAPN" ) ) {
						APNHandler temp = null;
						temp = new APNHandler(mmsTable.get(mmsLeafName), mobileCon);
						try {
							pTree.registerNodeIoHandler("./Settings/MMS-" + i + "/" +
									mmsLeafName, temp);
						} catch (VdmException e) {
							CMLog.logE("DMHandlerHelper","error register IO on:./Settings/MMS-" + i + "/" + 
									mmsLeafName + ": " + e.getMessage());
						}
						// Added even when registration threw, so the list can hold handlers the
						// tree never accepted.
						mIoHandlerList.add(temp);
					}
					else {
						APNHandler temp = null;
						temp = new APNHandler(mmsTable.get(mmsLeafName),"./Settings/APN-" + i);
						try {
							pTree.registerNodeIoHandler("./Settings/MMS-" + i + "/" +
									mmsLeafName, temp);
						} catch (VdmException e) {
							CMLog.logE("DMHandlerHelper","error register IO on:./Settings/MMS-" + i + "/" + 
									mmsLeafName + ": " + e.getMessage());
						}
						mIoHandlerList.add(temp);
					}
				}

				// APN
				for ( int k = 0 , klen = apnLeafNameList.length ; k < klen; k++) {
					apnLeafName = apnLeafNameList[k];
					CMLog.logD( "DMHandlerHelper", "register URI : ./Settings/APN-" + i + "/" + apnLeafName + ", instance", false );
					APNHandler temp = null;
					// APN leaves share the same "mms" connection as the MMS leaves of this index.
					temp = new APNHandler(apnTable.get(apnLeafName), mobileCon);
					try {
						pTree.registerNodeIoHandler("./Settings/APN-" + i + "/" +
								apnLeafName, temp);
					} catch (VdmException e) {
						CMLog.logE("DMHandlerHelper","error register IO on:./Settings/APN-" + i + "/" + 
								apnLeafName + ": " + e.getMessage());
					}
					mIoHandlerList.add(temp);
				}
			}
			else {
				// MMS
				for ( int j = 0 , jlen = mmsLeafNameList.length ; j < jlen; j++ ) {
					mmsLeafName = mmsLeafNameList[j];
					CMLog.logD( "DMHandlerHelper", "register URI : ./Settings/MMS-" + i + "/" + mmsLeafName + ", null", false );
					APNHandler temp = null;
					// Without a matching connection every leaf, ToAPN included, gets its own new
					// empty MobileConnection, so unlike the branch above ToAPN is not given the
					// APN-i path.
					temp = new APNHandler(mmsTable.get(mmsLeafName), new MobileConnection(mDMSInst));
					try {
						pTree.registerNodeIoHandler("./Settings/MMS-" + i + "/" +
								mmsLeafName, temp);
					} catch (VdmException e) {
						CMLog.logE("DMHandlerHelper", "error register IO on:./Settings/MMS-" + i + "/" + 
								mmsLeafName + ": " + e.getMessage());
					}
					mIoHandlerList.add(temp);
				}
				//APN
				for ( int k = 0 , klen = apnLeafNameList.length ; k < klen; k++ ) {
					apnLeafName = apnLeafNameList[k];
					CMLog.logD( "DMHandlerHelper", "register URI : ./Settings/APN-" + i + "/" + apnLeafName + ", null" );
					APNHandler temp = null;
					temp = new APNHandler(apnTable.get(apnLeafName), new MobileConnection(mDMSInst));
					try {
						pTree.registerNodeIoHandler("./Settings/APN-" + i + "/" +
								apnLeafName, temp);
					} catch (VdmException e) {
						CMLog.logE("DMHandlerHelper", "error register IO on:./Settings/APN-" + i + "/" + 
								apnLeafName + ": " + e.getMessage());						
					}
					mIoHandlerList.add(temp);
				}
			}
		}
	}
	
	/**
	 * Indices 0 to 6 select which version value each handler serves, paired in order with DmV,
	 * FwV, SwV, HwV, Mod, Man and Lang. Each registration has its own try, so one failure does not
	 * stop the rest, and a handler joins mIoHandlerList only after the tree accepts it.
	 */
	protected static void registerVersionCallback(VdmTree pTree) {
		VersionHandler dmcv,fwv,swv,hwv,mod,man,lang;
		if ( pTree != null ) {
			
			dmcv = new VersionHandler(0);
			fwv  = new VersionHandler(1);
			swv  = new VersionHandler(2);
			hwv  = new VersionHandler(3);
			mod  = new VersionHandler(4);
			man  = new VersionHandler(5);
			lang = new VersionHandler(6);
			
			try {
				CMLog.logD("DMHandlerHelper","register IO on:./DevInfo/DmV");
				pTree.registerNodeIoHandler("./DevInfo/DmV", dmcv);
				mIoHandlerList.add(dmcv);
			} catch (VdmException e) {
				CMLog.logE("DMHandlerHelper", "error register IO on: ./DevDetail/DmV: " + e.getMessage());
			}
			
			try {
				CMLog.logD("DMHandlerHelper","register IO on:./DevInfo/FwV");
				pTree.registerNodeIoHandler("./DevDetail/FwV", fwv);
				mIoHandlerList.add(fwv);
			} catch (VdmException e) {
				CMLog.logE("DMHandlerHelper", "error register IO on: ./DevDetail/FwV: " + e.getMessage());
			}
			
			try {
				CMLog.logD("DMHandlerHelper","register IO on:./DevInfo/SwV");
				pTree.registerNodeIoHandler("./DevDetail/SwV", swv);
				mIoHandlerList.add(swv);
			} catch (VdmException e) {
				CMLog.logE("DMHandlerHelper", "error register IO on: ./DevDetail/SwV: " + e.getMessage());
			}
			
			try {
				CMLog.logD("DMHandlerHelper","register IO on:./DevInfo/HwV");
				pTree.registerNodeIoHandler("./DevDetail/HwV", hwv);
				mIoHandlerList.add(hwv);				
			} catch (VdmException e) {
				CMLog.logE("DMHandlerHelper", "error register IO on: ./DevDetail/HwV: " + e.getMessage());
			}

			try {
				CMLog.logD("DMHandlerHelper","register IO on:./DevInfo/Mod");
				pTree.registerNodeIoHandler("./DevInfo/Mod", mod);
				mIoHandlerList.add(mod);				
			} catch (VdmException e) {
				CMLog.logE("DMHandlerHelper", "error register IO on: ./DevInfo/Mod: " + e.getMessage());
			}
			
			try {
				CMLog.logD("DMHandlerHelper","register IO on:./DevInfo/Man");
				pTree.registerNodeIoHandler("./DevInfo/Man", man);
				mIoHandlerList.add(man);				
			} catch (VdmException e) {
				CMLog.logE("DMHandlerHelper", "error register IO on: ./DevInfo/Man: " + e.getMessage());
			}
			
			try {
				CMLog.logD("DMHandlerHelper","register IO on:./DevInfo/Lang");
				pTree.registerNodeIoHandler("./DevInfo/Lang", lang);
				mIoHandlerList.add(lang);				
			} catch (VdmException e) {
				CMLog.logE("DMHandlerHelper", "error register IO on: ./DevInfo/Lang: " + e.getMessage());
			}
		}
	}
	
	/**
	 * Registers address and port handlers under ./Push; registerHandlers in this class does not
	 * call it, so callers must set mDMSInst first.
	 */
	protected static void registerPushCallback(VdmTree pTree)
	{
		PushHandler address,port;
		if ( pTree != null )
		{
			address = new PushHandler(mDMSInst, PushHandler.HandleType.ADDRESS);
			port  = new PushHandler(mDMSInst, PushHandler.HandleType.PORT);

			try {
				CMLog.logD("DMHandlerHelper","register IO on:./Push/Address");
				pTree.registerNodeIoHandler("./Push/Address", address);
				mIoHandlerList.add(address);
			} catch (VdmException e) {
				CMLog.logE("DMHandlerHelper", "error register IO on: ./Push/Address: " + e.getMessage());
			}
			
			try {
				CMLog.logD("DMHandlerHelper","register IO on:./Push/Port");
				pTree.registerNodeIoHandler("./Push/Port", port);
				mIoHandlerList.add(port);
			} catch (VdmException e) {
				CMLog.logE("DMHandlerHelper", "error register IO on: ./Push/Port: " + e.getMessage());
			}
		}
	}
	
}
