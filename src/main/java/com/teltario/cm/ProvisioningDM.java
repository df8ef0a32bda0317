/*
 * Writes a provisioned Application into the device-management tree under the first account node of
 * ./DMAcc, then persists the tree. writeToTree picks that node and maps it to per-account child
 * names through the static cache. It then derives a port from the address and writes each leaf
 * through addOrReplaceleafNode, which replaces a leaf or else adds it. An unknown or absent
 * account node aborts with ProvisioningException before any leaf is written. echoApplication only
 * logs an Application's contents, masking the secret.
 */
package com.teltario.cm;

import android.content.Context;
import android.net.Uri;

import com.teltario.cm.exception.ProvisioningException;
import com.teltario.cm.handler.DMAccRootNodeHandler;
import com.teltario.cm.util.CMLog;
import com.teltario.dmlib.vdm.VdmException;
import com.teltario.dmlib.vdm.VdmTree;
import com.teltario.provisioning.oma.AppAuth;
import com.teltario.provisioning.oma.Application;
import com.teltario.provisioning.oma.Resource;

import java.util.ArrayList;
import java.util.HashMap;

public class ProvisioningDM {

    private Context mContext;

    private VdmTree mTree;

    /**
     * Per-account child node names: AppSvrNode is placed under AppAddr, while AuthClientNode and
     * AuthServerNode are placed under AppAuth, chosen by each entry's auth level.
     */
    private static class NameCache {
        String AppSvrNode;
        String AuthClientNode;
        String AuthServerNode;
        NameCache(String svr,String ac, String as) {
            this.AppSvrNode = svr;
            this.AuthClientNode = ac;
            this.AuthServerNode = as;
        }
    }
    // Node names used under ./DMAcc/<account> for each known DM account
    private static final HashMap<String,NameCache> cache = new HashMap<String,NameCache>();
    static {
        cache.put("mercury" ,   new NameCache("APPSRV", "CLIENT", "APPSRV"));
        cache.put("TMO", new NameCache("APPSRV", "CLIENT", "APPSRV"));
        cache.put("AsusDMServer",   new NameCache("APPSRV", "CLIENT", "APPSRV"));
        cache.put("TelusDMAcc", new NameCache("SvrAddr", "ClientAuth", "ServerAuth"));
    }

    /**
     * The context is passed to DMAccRootNodeHandler when listing account nodes; the tree is the
     * one that every write and the final persist go to.
     */
    public ProvisioningDM(Context pContext, VdmTree pTree, CMCRegistryManager pRegMgr) {
        this.mContext = pContext;
        this.mTree = pTree;
    }

    /**
     * A null value writes nothing. An existing leaf is replaced, else the leaf is added. Only type
     * "bin" takes the binary replace path. A failed add is logged and not rethrown.
     */
    private void addOrReplaceleafNode(String uri,
            String type,
            String type2,
            String value) {
        CMLog.logD(this, "addOrReplaceleafNode: "+uri);
        if (value == null)
            ;
        else{
            // writeToTree passes null for both types, so its writes always try replaceStringValue
            // first; when that throws, they fall back to addLeafNode with null types and the
            // value's default-charset bytes.
            try {
                if("bin".equals(type))
                    this.mTree.replaceBinValue(uri, value.getBytes());
                else
                    this.mTree.replaceStringValue(uri, value);
            } catch (VdmException e) {
                try {
                    this.mTree.addLeafNode(uri, type, type2, value.getBytes());
                } catch(VdmException e1) {
                    CMLog.logE(this.getClass().getSimpleName(), "Add Error    : " + uri);
                }
            }
        }
    }

    public void writeToTree(Application app) throws ProvisioningException {
        String baseURI = null;
        NameCache nc = null;
        ArrayList<String> nodeAry = DMAccRootNodeHandler.getDMAccSubNode(this.mTree, mContext);

        // only the first DMAcc sub node is used
        for (String nodeName:nodeAry) {
            CMLog.logD(this, "Node Name:" + nodeName);
            baseURI = "./DMAcc/" + nodeName;
            nc = cache.get(nodeName);
            // An account node with no entry in cache throws here, so no leaf is written for it; an
            // empty node list leaves baseURI null and throws just below.
            if (nc == null)
                throw new ProvisioningException("No Such node:" + nodeName);
            break;
        }
        if (baseURI == null)
            throw new ProvisioningException("baseURI Not Set:");

        int port = app.address != null ? Uri.parse(app.address).getPort() : -1;
        if (port == -1 && app.address != null) {
            if(app.address.startsWith("https://"))
                port = 443;
            else if(app.address.startsWith("http://"))
                port = 80;
        }
        // A null name or server ID skips that leaf, leaving any earlier value for it in the tree.
        addOrReplaceleafNode(baseURI + "/Name", null, null, app.name);
        addOrReplaceleafNode(baseURI + "/ServerID", null, null, app.provider_ID);
        String targetURI = baseURI + "/AppAddr";
        targetURI = targetURI + "/" + nc.AppSvrNode;
        addOrReplaceleafNode(targetURI + "/Addr", null, null, app.address);
        addOrReplaceleafNode(targetURI + "/AddrType", null, null, "URI");
        if (port != -1) {
            addOrReplaceleafNode(targetURI + "/Port/Port/PortNbr",
                    null, null, Integer.toString(port));
        }

        // Entries without an auth level are skipped.
        for (AppAuth auth : app.appauthList) {
            if (auth.getAAuthLevel() == null) {
                continue;
            }
            targetURI = baseURI + "/AppAuth";
            CMLog.logD(this, "auth.getAAuthLevel(): " + auth.getAAuthLevel());
            // The level match ignores case, and any other level counts as client. With the names
            // ("SvrAddr", "ClientAuth", "ServerAuth"), "appsrv" writes under AppAuth/ServerAuth
            // and "CLIENT" under AppAuth/ClientAuth. For the other three cache entries, server
            // auth and the app address share the node name "APPSRV".
            if ("APPSRV".equalsIgnoreCase(auth.getAAuthLevel())) {
                targetURI = targetURI + "/" + nc.AuthServerNode;
            } else {
                targetURI = targetURI + "/" + nc.AuthClientNode;
            }
            CMLog.logD(this, "cacheURI: " + targetURI);
            // kept Base64 encoded, as the engine reads it
            addOrReplaceleafNode(targetURI + "/AAuthData", null, null, auth.getAAuthData());
            addOrReplaceleafNode(targetURI + "/AAuthSecret",
                    null, null, auth.getAAuthSecret());
            addOrReplaceleafNode(targetURI + "/AAuthType",
                    null, null, auth.getAAuthType());
            addOrReplaceleafNode(targetURI + "/AAuthName",
                    null, null, auth.getAAuthName());
        }

        // Persisting runs once, after all leaves are set; a failure is only printed, so the caller
        // sees no exception.
        try {
            this.mTree.writeToPersistentStorage();
        } catch (VdmException e) {
            e.printStackTrace();
        }
    }

    public void echoApplication(Application app) {
        CMLog.logD(this, "app.name: " + app.name);
        CMLog.logD(this, "app.address: " + app.address);
        CMLog.logD(this, "app.provider_ID: " + app.provider_ID);
        CMLog.logD(this, "app.init: " + Boolean.toString(app.init));
        for (Resource res : app.resourceList) {
            CMLog.logD(this, "===========res=============");
            CMLog.logD(this, "res.name: " + res.getName());
            CMLog.logD(this, "res.Uri : " + res.getUri());
        }

        for (AppAuth auth : app.appauthList) {
            CMLog.logD(this, "=================== auth ===================");
            CMLog.logD(this, "auth.mAAuthLevel  : " + auth.getAAuthLevel());
            CMLog.logD(this, "auth.mAAuthType   : " + auth.getAAuthType());
            CMLog.logD(this, "auth.AAuthName    : " + auth.getAAuthName());
            // The secret is printed only as "****" or "null"; the other fields are logged as they
            // are.
            CMLog.logD(this, "auth.mAAuthSecret : " + (auth.getAAuthSecret() != null ? "****" : "null"));
            CMLog.logD(this, "auth.mAAuthData   : " + auth.getAAuthData());
            CMLog.logD(this, "============================================");
        }
    }
}
