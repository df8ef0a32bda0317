/*
 * Builds the client-side SyncML DM messages: either the opening package, which alerts the server
 * and reports device information, or a reply package that acknowledges a server package's header
 * and then collects statuses and commands. Both constructors fill the static config and
 * device-info fields that the static getResponseHeader also reads, so a ClientPackage must have
 * been constructed before that method is called on its own. The opening package sets its own
 * header, including credentials from the DM account; reply headers come from getResponseHeader,
 * which adds no MsgID or Cred. Later addStatus and addCommand calls append to the body of the held
 * SyncML.
 */
package com.teltario.dmlib.syncml.pack;

import com.teltario.dmlib.mo.DMAcc;
import com.teltario.dmlib.mo.DevInfo;
import com.teltario.dmlib.syncml.dm.DMSession;
import com.teltario.dmlib.syncml.dm.message.description.Item;
import com.teltario.dmlib.syncml.dm.message.description.Meta;
import com.teltario.dmlib.syncml.exception.SyncMLElementNotSupportException;
import com.teltario.dmlib.syncml.message.command.Alert;
import com.teltario.dmlib.syncml.message.command.BaseCommand;
import com.teltario.dmlib.syncml.message.command.Replace;
import com.teltario.dmlib.syncml.message.common.Cred;
import com.teltario.dmlib.syncml.message.common.Source;
import com.teltario.dmlib.syncml.message.common.Target;
import com.teltario.dmlib.syncml.message.container.SyncBody;
import com.teltario.dmlib.syncml.message.container.SyncHdr;
import com.teltario.dmlib.syncml.message.container.SyncML;
import com.teltario.dmlib.syncml.message.management.Status;
import com.teltario.dmlib.util.DMLog;
import com.teltario.dmlib.util.DMUtils;
import com.teltario.dmlib.vdm.VdmConfig;

import java.io.UnsupportedEncodingException;

public class ClientPackage extends SyncMLPackage
{
    /**
     * Constructor to generate the initial client package.
     * <br> This package contains the Alert with the initial code and a Replace command with the DevInfo.
     * @param pInitialCode The value should be one of network initial and client initial.
     * @param pExtData The respective nodes' data with order as follows:
     *              C2DM registration ID, C2DM RegsitrationAppName, AsusID, GoogleID, C2DMSenderID, 
     *                                        C2DM RegCPUID, ParentAccAsus, ParentAccGoogle, ManualCheck.
     *              (It can be null.)
     */
    public ClientPackage(AlertInitialCode pInitialCode,
            DMAcc pDMAcc, String[] pExtData)
    {
        // These fields are static and shared by every instance, so each construction overwrites
        // them for all packages and for getResponseHeader.
        mConfig = VdmConfig.getInstance();
        mDevInfo = DevInfo.getInstance();
        mDMAcc = pDMAcc;
        
        final String SYNCML_METINF = "syncml:metinf";
        final String XMLNS = "xmlns";
        
        SyncHdr syncHdr = new SyncHdr();
        syncHdr.setVerDTD("1.2");
        syncHdr.setVerProto("DM/1.2");
        // The session ID is random here, whereas reply packages reuse the ID of the DMSession.
        syncHdr.setSessionID(createSessionID());
        syncHdr.setSource(new Source(mDevInfo.getDevId()));
        syncHdr.setTarget(new Target(mDMAcc.getServAddr()));
        syncHdr.setMsgID("1");
        
        // Credential failures are only logged, so the opening package can still be sent with no
        // Cred in its header.
        try
        {
            // The false flag and null type mean no server challenge applies, so the account's
            // preferred auth type is used.
            setCredToSyncHdr(syncHdr, false, null, mConfig.getCharset());
        }
        catch(UnsupportedEncodingException e)
        {
            DMLog.logE("ClientPackage", e);
        }
        catch(IllegalArgumentException e)
        {
            DMLog.logE("ClientPackage", e);
        }
        
        // Both size limits share one Meta element under the syncml:metinf namespace, so the server
        // learns the client's message and object limits.
        Meta meta = new Meta("MaxMsgSize", String.valueOf(mConfig.getMaxMsgSize()), XMLNS, SYNCML_METINF);
        meta.setTag("MaxObjSize", String.valueOf(mConfig.getMaxObjSize()), XMLNS, SYNCML_METINF);
        syncHdr.setMetaData(meta);
        
        SyncBody syncBody = new SyncBody();

        // Alert with the initial code.
        Alert alert = new Alert();
        try
        {
            alert.setCmdID("1");
        }
        catch(SyncMLElementNotSupportException e)
        {
            DMLog.logE("ClientPackage", "It is impossible to reach this line");
        }
        // NETWORK_INITIAL (1200) sends 1200, and every other code, in practice CLIENT_INITIAL,
        // sends 1201.
        alert.setAlertCode(1200 == pInitialCode.getIndex() ? 1200 : 1201);
        syncBody.addCmd(alert);

        // Replace to exchange the DevInfo.
        Replace replace = new Replace();
        try
        {
            replace.setCmdID(String.valueOf(2));
        }
        catch(SyncMLElementNotSupportException e)
        {
            DMLog.logE("ClientPackage", "It is impossible to reach this line");
        }
        
        // Each DevInfo node is sent as a separate Item whose Source is the node URI, with
        // character format and the current device value as data.
        Item item = new Item();
        item.setSource(new Source("./DevInfo/Mod"));
        item.setMeta(new Meta("Format", "chr", XMLNS, SYNCML_METINF));
        item.setData(mDevInfo.getMod());
        DMLog.logD("ClientPackage", "mDevInfo.getMod(): " + mDevInfo.getMod());
        replace.addItem(item);
        
        item = new Item();
        item.setSource(new Source("./DevInfo/Man"));
        item.setMeta(new Meta("Format", "chr", XMLNS, SYNCML_METINF));
        item.setData(mDevInfo.getMan());
        DMLog.logD("ClientPackage", "mDevInfo.getMan(): " + mDevInfo.getMan());
        replace.addItem(item);
        
        item = new Item();
        item.setSource(new Source("./DevInfo/Lang"));
        item.setMeta(new Meta("Format", "chr", XMLNS, SYNCML_METINF));
        item.setData(mDevInfo.getLang());
        DMLog.logD("ClientPackage", "mDevInfo.getLang(): " + mDevInfo.getLang());
        replace.addItem(item);
        
        item = new Item();
        item.setSource(new Source("./DevInfo/DmV"));
        item.setMeta(new Meta("Format", "chr", XMLNS, SYNCML_METINF));
        item.setData(mDevInfo.getDmV());
        DMLog.logD("ClientPackage", "mDevInfo.getDmV(): " + mDevInfo.getDmV());
        replace.addItem(item);
        
        item = new Item();
        item.setSource(new Source("./DevInfo/DevId"));
        item.setMeta(new Meta("Format", "chr", XMLNS, SYNCML_METINF));
        item.setData(mDevInfo.getDevId());
        DMLog.logD("ClientPackage", "mDevInfo.getDevId(): " + mDevInfo.getDevId());
        replace.addItem(item);
        
        // Extended DevInfo nodes.
        if(pExtData != null)
        {
            // ./DevInfo/Ext/C2DMRegID
            if(pExtData[0] != null)
            {
                item = new Item();
                item.setSource(new Source("./DevInfo/Ext/C2DMRegID"));
                item.setMeta(new Meta("Format", "chr", XMLNS, SYNCML_METINF));
                item.setData(pExtData[0]);
                replace.addItem(item);
            }
            // ./DevInfo/Ext/C2DMRegAppName
            if(pExtData[1] != null)
            {
                item = new Item();
                item.setSource(new Source("./DevInfo/Ext/C2DMRegAppName"));
                item.setMeta(new Meta("Format", "chr", XMLNS, SYNCML_METINF));
                item.setData(pExtData[1]);
                replace.addItem(item);
            }
            // ./DevInfo/Ext/AsusID
            if(pExtData[2] != null)
            {
                item = new Item();
                item.setSource(new Source("./DevInfo/Ext/AsusID"));
                item.setMeta(new Meta("Format", "chr", XMLNS, SYNCML_METINF));
                item.setData(pExtData[2]);
                replace.addItem(item);
            }
            // ./DevInfo/Ext/GoogleID
            if(pExtData[3] != null)
            {
                item = new Item();
                item.setSource(new Source("./DevInfo/Ext/GoogleID"));
               item.setMeta(new Meta("Format", "chr", XMLNS, SYNCML_METINF));
                item.setData(pExtData[3]);
                replace.addItem(item);
            }
            // ./DevInfo/Ext/C2DMSenderID
            if(pExtData[4] != null)
            {
                item = new Item();
                item.setSource(new Source("./DevInfo/Ext/C2DMSenderID"));
                // This is the only extended node declared with int format rather than chr, but its
                // data is still passed as a string.
                item.setMeta(new Meta("Format", "int", XMLNS, SYNCML_METINF));
                item.setData(pExtData[4]);
                replace.addItem(item);
            }
            // ./DevInfo/Ext/C2DMRegCpuID
            if(pExtData[5] != null)
            {
                item = new Item();
                item.setSource(new Source("./DevInfo/Ext/C2DMRegCpuID"));
                item.setMeta(new Meta("Format", "chr", XMLNS, SYNCML_METINF));
                item.setData(pExtData[5]);
                replace.addItem(item);
            }
            // ./DevInfo/Ext/ParentAccAsus
            if(pExtData[6] != null)
            {
                item = new Item();
                item.setSource(new Source("./DevInfo/Ext/ParentAccAsus"));
                item.setMeta(new Meta("Format", "chr", XMLNS, SYNCML_METINF));
                item.setData(pExtData[6]);
                replace.addItem(item);
            }
            // ./DevInfo/Ext/ParentAccGoogle
            if(pExtData[7] != null)
            {
                item = new Item();
                item.setSource(new Source("./DevInfo/Ext/ParentAccGoogle"));
                item.setMeta(new Meta("Format", "chr", XMLNS, SYNCML_METINF));
                item.setData(pExtData[7]);
                replace.addItem(item);
            }
            // ./DevInfo/Ext/ManualCheck
            if(pExtData[8] != null)
            {
                item = new Item();
                item.setSource(new Source("./DevInfo/Ext/ManualCheck"));
                item.setMeta(new Meta("Format", "chr", XMLNS, SYNCML_METINF));
                item.setData(pExtData[8]);
                replace.addItem(item);
            }
        }
        
        // The Replace is added after the Alert, so their CmdIDs 1 and 2 follow the order in the
        // body.
        syncBody.addCmd(replace);
        
        // Marks the opening message as final, with nothing more to follow from the client in this
        // package.
        syncBody.setFinal(true);
        
        mSyncML = new SyncML(syncHdr, syncBody);
    }
    
    /**
     * Constructor to generate the response package which contains the status of the server's SyncHdr.
     */
    public ClientPackage(ServerPackage pServPack, DMAcc pDMAcc, DMSession pDMSession) 
        throws IllegalArgumentException
    {
        // mSession is used in the header before pServPack is checked, so a null session fails with
        // a NullPointerException rather than the IllegalArgumentException.
        mSession = pDMSession;
        mConfig = VdmConfig.getInstance();
        mDevInfo = DevInfo.getInstance();
        mDMAcc = pDMAcc;
        
        if(pServPack == null)
            throw new IllegalArgumentException("Cannot construct a ServerPackage with null parameter.");
        SyncHdr syncHdr = getResponseHeader(
                mSession.getSessionID(),
                mDMAcc.getServAddr());
        
        SyncBody syncBody = new SyncBody();
        mSyncML = new SyncML(syncHdr, syncBody);
        
        // Acknowledges the server's SyncHdr with status code 200, referring to the server message
        // through its MsgID.
        Status status = new Status(
                "-1",
                pServPack.getSyncML().getSyncHdr().getMsgID(),
                "0",
                "SyncHdr",
                200,
                "");
        // The refs are taken from the reply header just built: the target ref is the device ID
        // (our Source) and the source ref is the server address (our Target).
        status.addTargetRef(syncHdr.getSource().getLocURI());
        status.addSourceRef(syncHdr.getTarget().getLocURI());
        // This goes through addStatus rather than straight to the body, but a SyncHdr status is
        // never filtered there.
        addStatus(status);
    }
    
    public ClientPackage(AlertInitialCode pInitialCode, DMAcc pDMAcc)
    {
        // Same as the three-argument constructor with no extended DevInfo data.
        this(pInitialCode, pDMAcc, null);
    }

    private String createSessionID()
    {
        final int MAX_SESSION_LENGTH = 0xFF;
        // Math.random() is in [0, 1), so the product truncates to 0..254, for example 0.5 gives
        // 127, which becomes "7f". IDs are one or two lowercase hex digits.
        int sesId = (int) (Math.random() * MAX_SESSION_LENGTH);
        return Integer.toHexString(sesId);
    }
    
    /**
     * When pIsChalByOpposite is true, the auth type requested by the server replaces the account
     * preference, and the account nonce is then used to compute the credential.
     */
    private void setCredToSyncHdr(SyncHdr pSyncHdr, boolean pIsChalByOpposite, 
            String pAuthTypeFromOpposite, String pCharsetName)
        throws UnsupportedEncodingException, IllegalArgumentException
    {
        final String BASE64 = "b64";
        final String SYNCML_AUTH_BASIC = "syncml:auth-basic";
        
        String authType = mDMAcc.getClientAuthPref();
        if(pIsChalByOpposite)
            authType	= pAuthTypeFromOpposite;
        
        DMLog.logD("ClientPackage", "======= Used Nonce: " + mDMAcc.getClientNonce() + " ===========");
        // The result is Base64-encoded credential bytes for the chosen auth type, built from the
        // account's user name, password and client nonce.
        byte[] credData = DMUtils.calculateCred(authType, BASE64, 
                        mDMAcc.getClientUserName(), 
                        mDMAcc.getClientPassword().getBytes(), 
                        mDMAcc.getClientNonce().getBytes(),
                        pCharsetName);
        // The Cred text is decoded with the configured charset, and its Meta records the b64
        // format and the auth type.
        Cred cred = new Cred(new String(credData, mConfig.getCharset()));
        cred.setMeta(new Meta(BASE64, authType));
        pSyncHdr.setCred(cred);
        // For any auth type other than basic, the header Source also carries the IMEI as LocName.
        // This needs the header Source to be set already, as the first constructor does before
        // calling.
        if(!authType.equals(SYNCML_AUTH_BASIC))
            pSyncHdr.getSource().setLocName(mDevInfo.getImei());
    }

    public SyncML getSyncML()
    {
        return mSyncML;
    }
    
    /**
     * Get the default response SyncHdr.
     * @param pSessionID
     * @param pServAddr
     * @return
     */
    public static SyncHdr getResponseHeader(String pSessionID, String pServAddr)
    {
        final String SYNCML_METINF = "syncml:metinf";
        final String XMLNS = "xmlns";
        
        DevInfo devInfo = DevInfo.getInstance();
        SyncHdr syncHdr = new SyncHdr();
        syncHdr.setVerDTD("1.2"); //# According to SyncML DM 1.2
        syncHdr.setVerProto("DM/1.2"); //# According to SyncML DM 1.2
        syncHdr.setSessionID(pSessionID); 
        syncHdr.setSource(new Source(devInfo.getDevId()));
        syncHdr.setTarget(new Target(pServAddr));
        
        Meta meta = new Meta("MaxMsgSize", String.valueOf(mConfig.getMaxMsgSize()), XMLNS, SYNCML_METINF);
        meta.setTag("MaxObjSize", String.valueOf(mConfig.getMaxObjSize()), XMLNS, SYNCML_METINF);
        syncHdr.setMetaData(meta);
        
        return syncHdr;
    }
    
    /**
     * Add a status to the inner SyncML.
     * @param pStatus
     */
    public void addStatus(Status pStatus)
        throws IllegalArgumentException
    {
        // A null status is rejected before the filter so that nothing null reaches the SyncBody.
        if(pStatus == null)
            throw new IllegalArgumentException("Cannot set a null Status element.");
        
        // We don't send OK's status which is the response of receiving Results command from server back to server
        // because OK's does not make any sense.
        if(("Results".equals(pStatus.getCmd()) && pStatus.getStatusCode() == 200))
        {
            // Do nothing;
        }
        else
        {
            // Only reached for statuses other than a 200 reply to a Results command.
            mSyncML.getSyncBody().addStatus(pStatus);
        }
    }
    
    /**
     * Add a command to the inner SyncML.
     * @param pCommand
     */
    public void addCommand(BaseCommand pCommand)
        throws IllegalArgumentException
    {
        // The command is appended to the SyncBody after any statuses or commands already added.
        if(pCommand == null)
            throw new IllegalArgumentException("Cannot add null command to ServerPackage.");
        mSyncML.getSyncBody().addCmd(pCommand);
    }

    // Attributes.
    //
	private SyncML mSyncML = null;
	
	/**
	 * Static and assigned by every constructor. Also read by the static getResponseHeader.
	 */
	private static VdmConfig mConfig;
    private static DevInfo mDevInfo;
    /**
     * Only set by the reply constructor; it is null for opening packages.
     */
    private DMSession mSession;
    private DMAcc mDMAcc;

    // Enumeration.
    //
    public static enum AlertInitialCode
    {
        /**
         * The numbers are the alert codes the opening Alert carries: 1201 for a client-initiated
         * session, 1200 for a network-initiated one.
         */
        CLIENT_INITIAL(1201),
        NETWORK_INITIAL(1200);
        
        private int mIndex;
        
        AlertInitialCode(int pIndex)
        {
            mIndex = pIndex;
        }
        
        public int getIndex() { return mIndex; }
    }
    
}
