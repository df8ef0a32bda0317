/*
 * Registers IO handlers on a device-management VdmTree so that reads and writes of MMS, APN,
 * default-connection, DMAcc and email leaves reach handler objects. registerHandlers stores the
 * Context in the inherited mDMSInst and runs initDMHandlerHelper, then calls the register methods
 * one after another. The created handlers are appended to the inherited mIoHandlerList, and the
 * DMAcc add handler goes to mAddHandlerList. The MMS pass binds MMS-capable connections from a
 * MobileConnectionList to numbered MMS/APN slots in list order. Once the list runs out, it falls
 * back to new MobileConnection objects. A VdmException from a leaf registration is logged and the
 * remaining leaves are still registered.
 */
package com.teltario.cm.util;

import android.content.Context;

import com.teltario.cm.exception.DMInvalidException;
import com.teltario.cm.handler.APNHandler;
import com.teltario.cm.handler.DMAccRootNodeHandler;
import com.teltario.cm.handler.DMAccSubNodeHandler;
import com.teltario.cm.handler.EmailPrefsHandler;
import com.teltario.cm.settings.MobileConnection;
import com.teltario.cm.settings.MobileConnectionList;
import com.teltario.dmlib.vdm.VdmException;
import com.teltario.dmlib.vdm.VdmTree;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

public class DMHandlerHelperTMO extends DMHandlerHelper {

    /**
     * Number of MMS-i / APN-i slot pairs registered by registerMMSCallback, counted from 1.
     */
    private static int mMmsTreeNum = 8;
    
    private static int mBrwTreeNum = 8;
    
    
    /**
     * Both arguments are required; a null in either raises DMInvalidException before any shared
     * state is set.
     */
    public static void registerHandlers(final Context DMService, final VdmTree pTree) throws DMInvalidException {
        
        if(DMService == null) {
            throw new DMInvalidException("when call DMTmoTreeHandlerHelper.registerHandlers, agr DMService is null");
        }
        
        if(pTree == null) {
            throw new DMInvalidException("when call DMTmoTreeHandlerHelper.registerHandlers, agr pTree is null");
        }
        
        
        
        // Set first, because initDMHandlerHelper and the register calls below read mDMSInst, for
        // example to build connection lists and email handlers.
        mDMSInst = DMService;
        
        initDMHandlerHelper(mDMSInst, pTree);
        
        // create the callbacks for the MMS and APN nodes
        MobileConnectionList mcList = new MobileConnectionList(mDMSInst);
        registerMMSCallback(pTree, mcList);
        
        // Def_con gets its own list rather than mcList, whose iterator registerMMSCallback has
        // already advanced.
        MobileConnectionList prefList = new MobileConnectionList(mDMSInst);
        registerConDefCallback(pTree, prefList);
        
        // register call backs on the leaf nodes of every DMAcc sub node
        registerDMTreeHandler(pTree);
        
        // create a handler for email preferences
        registerEmailPrefsCallback(pTree);
        
        // register ASUS Version node reading 
        registerVersionCallback(pTree);
    }

    /**
     * register the DMAcc callback for Handler Type
     * @param pTree pTree
     */
    protected static void registerDMTreeHandler(VdmTree pTree) {
        // One handler is registered for each HandleType value under each existing DMAcc child. For
        // example, a child acc1 gets leaves at ./SyncML/DM/DMAcc/acc1/ followed by each type's
        // node name.
        ArrayList<String> nodeAry = DMAccRootNodeHandler.getDMAccSubNode(pTree, mDMSInst);
        String nodeBaseUri = "./SyncML/DM/DMAcc";
        // Ensures exactly one slash comes before the child name; the literal has none, so one is
        // appended.
        nodeBaseUri += nodeBaseUri.endsWith("/")?"":"/";
        
        for(String nodeName:nodeAry) {
            for(DMAccSubNodeHandler.HandleType ht : DMAccSubNodeHandler.HandleType.values()) {
                String nodeUri = nodeBaseUri + nodeName + "/" + ht.getNodeName();
                CMLog.logD("DMHandlerHelper", "register " + ht.getNodeName() + " at " + nodeUri, false);
                DMAccSubNodeHandler subNodeHandler = new DMAccSubNodeHandler(pTree, ht, nodeName);
                subNodeHandler.registerHandler(nodeUri);
                mIoHandlerList.add(subNodeHandler);
            }
        }
        // The add handler sits on the DMAcc root itself and is kept in mAddHandlerList, apart from
        // the IO handlers.
        mAddHandlerList.add(DMAccRootNodeHandler.registerDMAddHandler(pTree, "./SyncML/DM/DMAcc"));
    }
    
    
    /**
     * register the APN handlers of the default connection node
     * @param pTree
     * @param pMobileConList
     */
    protected static void registerConDefCallback(VdmTree pTree, MobileConnectionList pMobileConList) {
        String currNodeAPN = "./SyncML/DM/Con/Def_con/";
        // Leaf paths relative to Def_con; each one must be a key of apnTable, or the handler is
        // built with a null type.
        String apnLeafNameList[] = { "NAP/Addr",
                "NAP/Auth/PAP/Id", "NAP/Auth/PAP/Secert", "PX/Addr", "PX/PortNbr" };

        Hashtable<String, APNHandler.HandleType> apnTable = new Hashtable<String, APNHandler.HandleType>();
        apnTable.put("NAP/Addr", APNHandler.HandleType.APN);
        apnTable.put("NAP/Auth/PAP/Id", APNHandler.HandleType.USERNAME);
        apnTable.put("NAP/Auth/PAP/Secert", APNHandler.HandleType.PASSWORD);
        apnTable.put("PX/Addr", APNHandler.HandleType.PROXY);
        apnTable.put("PX/PortNbr", APNHandler.HandleType.PORT);
        
        MobileConnection mobileCon = null;
        Iterator<MobileConnection> mobileConIter = pMobileConList.iterator();
            
        
        // Only the first connection in the list is used, and all five leaves share that one
        // object.
        if(mobileConIter.hasNext()) {
            mobileCon = mobileConIter.next();
            CMLog.logD("APNHandler", "register Use :"+mobileCon.getName());
            for (String apnLeafName : apnLeafNameList) {
                CMLog.logD("DMHandlerHelper", "register URI : " + currNodeAPN + apnLeafName
                        + ", instance");
                APNHandler temp = new APNHandler(
                        apnTable.get(apnLeafName), mobileCon);
                try {
                    pTree.registerNodeIoHandler(currNodeAPN
                            + apnLeafName, temp);
                } catch (VdmException e) {
                    CMLog.logE("DMHandlerHelper", "error register IO on:" + currNodeAPN
                            + apnLeafName + ": " + e.getMessage());
                }
                // The handler is kept in mIoHandlerList even when its registration threw.
                mIoHandlerList.add(temp);
            }
        } else {
            // With an empty list, each leaf gets its own new MobileConnection rather than a shared
            // one.
            for (String apnLeafName : apnLeafNameList) {
                CMLog.logD("DMHandlerHelper", "register URI : " + currNodeAPN + apnLeafName
                        + ", null");
                APNHandler temp = new APNHandler(
                        apnTable.get(apnLeafName), new MobileConnection(mDMSInst));
                try {
                    pTree.registerNodeIoHandler(currNodeAPN
                            + apnLeafName, temp);
                } catch (VdmException e) {
                    CMLog.logE("DMHandlerHelper", "error register IO on:" + currNodeAPN
                            + apnLeafName + ": " + e.getMessage());
                }
                mIoHandlerList.add(temp);
            }
        }
    }
    
    /**
     * register the handlers of the MMS nodes and their APN nodes
     * @param pTree
     * @param pMobileConList
     */
    protected static void registerMMSCallback(VdmTree pTree, MobileConnectionList pMobileConList) {
        
        String mmsLeafNameList[] = {
                "URI", "Proxy", "Port", "ToAPN"};
        
        Hashtable<String, APNHandler.HandleType> mmsTable = new Hashtable<String, APNHandler.HandleType>();
        mmsTable.put("URI", APNHandler.HandleType.MMSC);
        mmsTable.put("Proxy", APNHandler.HandleType.MMS_PROXY);
        mmsTable.put("Port", APNHandler.HandleType.MMS_PORT);
        mmsTable.put("ToAPN", APNHandler.HandleType.ToAPN);
        
        String apnLeafNameList[] = { "Addr", "UserName", "PassWD" };
        
        Hashtable<String, APNHandler.HandleType> apnTable = new Hashtable<String, APNHandler.HandleType>();
        apnTable.put("Addr", APNHandler.HandleType.APN);
        apnTable.put("UserName", APNHandler.HandleType.USERNAME);
        apnTable.put("PassWD", APNHandler.HandleType.PASSWORD);
        
        String currNodeMMS;
        
        String currNodeAPN;
        
        MobileConnection mobileCon = null;
        // A single iterator serves all slots, so each connection is examined once and bound to at
        // most one slot, in list order.
        Iterator<MobileConnection> mobileConIter = pMobileConList.iterator();
        
        // Worked case: connection types "default", "mms", "*". Slot 1 skips "default" and takes
        // "mms", slot 2 takes "*", and slots 3 to 8 find the iterator empty and use the fallback
        // below.
        slots:
        for (int i=1; i<=mMmsTreeNum; i++) {
            currNodeMMS = "./Applications/MMS/MMS-" + i + "/";  // TMO MMS Node begin with 1
            
            currNodeAPN = "./Applications/NAPDEF/APN-" + i + "/";
            
            // connections that cannot carry MMS are skipped
            while (mobileConIter.hasNext()) {
                mobileCon = mobileConIter.next();
                // A null type counts as MMS-capable. A connection of any other type is consumed
                // here and never reconsidered by a later slot.
                if("mms".equals(mobileCon.getType()) || "*".equals(mobileCon.getType()) || mobileCon.getType() == null) {
                    for (String mmsLeafName : mmsLeafNameList) {
                        CMLog.logD("DMHandlerHelper",
                                "register URI : " + currNodeMMS + mmsLeafName
                                        + ", handleType : "
                                        + mmsTable.get(mmsLeafName)
                                        + ", instance", false);
                        
                        APNHandler temp = null;
                        
                        // ToAPN is not bound to the connection. It receives this slot's APN node
                        // path, e.g. ./Applications/NAPDEF/APN-3/ for slot 3.
                        if (!"ToAPN".equals(mmsLeafName)) {
                            temp = new APNHandler(
                                    mmsTable.get(mmsLeafName),
                                    mobileCon);
                            try {
                                pTree.registerNodeIoHandler(currNodeMMS
                                        + mmsLeafName, temp);
                            } catch (VdmException e) {
                                CMLog.logE("DMHandlerHelper", "error register IO on:"
                                        + currNodeMMS + mmsLeafName + ": "
                                        + e.getMessage());
                            }
                            
                        } else {
                            temp = new APNHandler(mmsTable.get(mmsLeafName), currNodeAPN);
                            try {
                                pTree.registerNodeIoHandler(currNodeMMS + mmsLeafName, temp);
                            } catch (VdmException e) {
                                CMLog.logE("DMHandlerHelper", "error register IO on:"
                                        + currNodeMMS + mmsLeafName + ": "
                                        + e.getMessage());
                            }
                        }
                        
                        mIoHandlerList.add(temp);
                    }
                    
                    // register for APN Node
                    for (String apnLeafName : apnLeafNameList) {
                        CMLog.logD("DMHandlerHelper", "register URI : " + currNodeAPN
                                + apnLeafName + ", instance");
                        APNHandler temp = new APNHandler(
                                apnTable.get(apnLeafName), mobileCon);
                        try {
                            pTree.registerNodeIoHandler(currNodeAPN
                                    + apnLeafName, temp);
                        } catch (VdmException e) {
                            CMLog.logE("DMHandlerHelper", "error register IO on:"
                                    + currNodeAPN + apnLeafName + ": "
                                    + e.getMessage());
                        }
                        mIoHandlerList.add(temp);
                    }
                    // Skips the fallback registration below and moves on to the next slot.
                    continue slots;
                }
            }
                
            // Reached only when the iterator is exhausted. In this branch ToAPN also gets a new
            // MobileConnection instead of the APN path.
            for (String mmsLeafName : mmsLeafNameList) {
                CMLog.logD("DMHandlerHelper",
                        "register URI : " + currNodeMMS + mmsLeafName
                                + ", null");
                APNHandler temp = new APNHandler(
                        mmsTable.get(mmsLeafName), new MobileConnection(mDMSInst));
                try {
                    pTree.registerNodeIoHandler(currNodeMMS
                            + mmsLeafName, temp);
                } catch (VdmException e) {
                    CMLog.logE("DMHandlerHelper", "error register IO on:" + currNodeMMS
                            + mmsLeafName + ": " + e.getMessage());
                }
                mIoHandlerList.add(temp);
            }
            
            // register for APN Node
            for (String apnLeafName : apnLeafNameList) {
                CMLog.logD("DMHandlerHelper", "register URI : " + currNodeAPN + apnLeafName
                        + ", null");
                APNHandler temp = new APNHandler(
                        apnTable.get(apnLeafName), new MobileConnection(mDMSInst));
                try {
                    pTree.registerNodeIoHandler(currNodeAPN
                            + apnLeafName, temp);
                } catch (VdmException e) {
                    CMLog.logE("DMHandlerHelper", "error register IO on:" + currNodeAPN
                            + apnLeafName + ": " + e.getMessage());
                }
                mIoHandlerList.add(temp);
            }

        }
    }
    
    /**
     * Handler for EmailPrefs information
     * @param pTree
     */
    protected static void registerEmailPrefsCallback(VdmTree pTree) {
        
        if (pTree == null)
            return;

        String emailLeafNameList[] = {"UserName", "PassWD", "RecvHost",
                "RecvPort", "Service", "SendHost", "SendPort",
                "ReplyAddr", "To-NAP", "NAP-UserName", "NAP-PassWD"};
        
        // Keeps the list in step with the fixed loop bound of 11 below.
        if (emailLeafNameList.length != 11) {
            return; // defense programming
        }

        EmailPrefsHandler temp;
        for (int i=0; i<11; i++) {
            try {
                // EmailPrefsHandler receives the leaf's position, not its name, so reordering the
                // list changes which leaf each index serves.
                temp = new EmailPrefsHandler(i, mDMSInst);
                pTree.registerNodeIoHandler("./Applications/Email/"
                        + emailLeafNameList[i], temp);
                // Unlike the APN handlers, an email handler is kept only when its registration
                // succeeded.
                mIoHandlerList.add(temp);
            } catch (VdmException e) {
                CMLog.logE("DMHandlerHelper",
                        "error register IO on: ./Applications/Email/"
                                + emailLeafNameList[i] + ": "
                                + e.getMessage());
            }
        }
        
    }
    
}
