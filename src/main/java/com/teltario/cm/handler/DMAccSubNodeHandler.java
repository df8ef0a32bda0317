package com.teltario.cm.handler;

import android.text.TextUtils;

import com.teltario.cm.util.CMLog;
import com.teltario.dmlib.vdm.NodeDeleteHandler;
import com.teltario.dmlib.vdm.NodeIoHandler;
import com.teltario.dmlib.vdm.VdmException;
import com.teltario.dmlib.vdm.VdmTree;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class DMAccSubNodeHandler implements NodeDeleteHandler, NodeIoHandler {
	/**
	 * Maps each node name to a node path and DDF name. getNodeUri12 joins them, e.g. PORTNBR gives
	 * "AppAddr/APPSRV/Port/Port/PortNbr" and SERVER_ID, with an empty path, gives just "ServerID".
	 */
	public enum HandleType{
		/* NODE NAME*/	/* NODE PATH */					/* DDF NAME */
		ADDR("Addr",	"AppAddr/APPSRV/",	"Addr"),
		ADDR_TYPE("AddrType",	"AppAddr/APPSRV/",	"AddrType"),
		PORTNBR("PortNbr",	"AppAddr/APPSRV/Port/Port/",	"PortNbr"), // integer
		CON_REF("ConRef",	"",	""), // skip
		SERVER_ID("ServerID",	"",	"ServerID"),
		SERVER_PW("ServerPW",	"AppAuth/APPSRV/",	"AAuthSecret"),
		SERVER_NONCE("ServerNonce",	"AppAuth/APPSRV/",	"AAuthData"),
		USERNAME("UserName",	"AppAuth/CLIENT/",	"AAuthName"),
		CLIENT_PW("ClientPW",	"AppAuth/CLIENT/",	"AAuthSecret"),
		CLIENT_NONCE("ClientNonce",	"AppAuth/CLIENT/",	"AAuthData"),
		AUTH_PREF("AuthPref",	"AppAuth/CLIENT/",	"AuthPref"),
		NAME("Name",	"",	"Name");
		
        private final String mNodeName10;
        private final String mNodePath12;
        private final String mNodeName12;
		
        HandleType(final String name10, final String path12, final String name12) {
        	this.mNodeName10 = name10;
        	this.mNodeName12 = name12;
        	// A slash is added only to a non-empty path, so an empty path leaves the URI as the
        	// bare DDF name.
        	this.mNodePath12 = !TextUtils.isEmpty(path12) && !path12.endsWith("/") ? path12+"/" : path12;
        }
        
        public String getNodeName() {
            return mNodeName10;
        }
        
        public String getNodeUri12() {
        	return mNodePath12 + mNodeName12;
        }
	}
	
	private void errorHandle(String errorDescription)
	{
		throw new RuntimeException(errorDescription);
	}
	private void vdmErrorHandle(VdmException e)
	{
		e.printStackTrace();
	}
	
	private VdmTree mTree;
	private HandleType mType;
	private String mPlaceHolder;
	private ByteArrayOutputStream mBaOut;
	
	
	public DMAccSubNodeHandler(VdmTree pTree, HandleType pType, String pPlaceHolder)
	{
		this.mTree = pTree;
		this.mType = pType;
		String dmAccRoot = "./DMAcc";
		// The placeholder always ends in "/", e.g. "Acc1" becomes "./DMAcc/Acc1/", and a full node
		// path becomes "./DMAcc/Acc1/AppAddr/APPSRV/Addr".
		this.mPlaceHolder	= dmAccRoot + (dmAccRoot.endsWith("/") ? "" : "/") + pPlaceHolder + (pPlaceHolder.endsWith("/") ? "" : "/");
	}
	
	
	/**
	 * A VdmException is only logged. The resulting null value is then raised as a
	 * RuntimeException, so callers never see the VdmException itself.
	 */
	private byte[] dmTreeReadString(String path)
	{
		String value = null;
		CMLog.logI(this, "read: " + path);
		try {
			value = mTree.getStringValue(path);
		} catch (VdmException e) {
			vdmErrorHandle(e);
		}
		if(value!=null)
		{
			return value.getBytes(); 
		}
		else
		{
			errorHandle("null point? please check");
			return null;
		}
	}
	
	@Override
	public int read(int pOffset, byte[] pData) throws VdmException {
		byte[] bytes = null;
		switch (mType) {
		case ADDR:
		case ADDR_TYPE:
		case SERVER_ID:
		case SERVER_PW:
		case SERVER_NONCE:
		case USERNAME:
		case CLIENT_PW:
		case CLIENT_NONCE:
		case AUTH_PREF:
		case NAME:
			bytes = dmTreeReadString(this.mPlaceHolder+mType.getNodeUri12());
			break;
		case PORTNBR: // integer
			CMLog.logI(this, "read: " + this.mPlaceHolder+mType.getNodeUri12());
			try {
				int value = mTree.getIntValue(this.mPlaceHolder+mType.getNodeUri12());
				bytes = String.valueOf(value).getBytes();
			} catch (VdmException e) {
				vdmErrorHandle(e);
			}
			break;
		// ConRef reads always report 0 bytes.
		case CON_REF: // skip
			break;
		default:
			CMLog.logE(this, "UnHandled Type: " + mType.name());
			break;
		}
		
		// a null buffer asks only for the value size
    	int readNum = 0;
    	// bytes stays null for ConRef or a failed integer read, and the method then returns 0.
    	if( bytes != null ) {
    		try {
    			if( pData == null ) {
    		        CMLog.logD(this, "***** pData is NULL *****");
    				readNum = bytes.length;
    			} else {
    				final ByteArrayInputStream baIn = new ByteArrayInputStream( bytes, pOffset, bytes.length - pOffset );
    				// An empty value, or none of it left after pOffset, makes the stream return -1
    				// instead of 0.
    				readNum = baIn.read( pData, 0, pData.length );
    				baIn.close();
    			}
            } catch (IOException e) {
            	CMLog.logD(this.getClass().getSimpleName(), e.toString());
            }
    	}
		
		return readNum;
	}

	@Override
	public void write(int pOffset, byte[] pData, int pSize)
			throws VdmException {
		try {
			// A value in chunks is collected from the one at offset 0 and stored once the chunks
			// reach pSize bytes.
			final ByteArrayOutputStream baOut = pOffset == 0 ? (mBaOut = new ByteArrayOutputStream()) : mBaOut;
            baOut.write( pData, 0, pData.length );
            if( pOffset + pData.length < pSize ) {
            	return;
            }
    		CMLog.logD(this, "receive replace "+mType.getNodeName()+" (" + baOut.size() + " bytes)");
    		CMLog.logD(this, "real    replace "+mType.getNodeUri12()+" (" + baOut.size() + " bytes)");
			
			switch (mType) {
			case ADDR:
			case ADDR_TYPE:
			case SERVER_ID:
			case SERVER_PW:
			case SERVER_NONCE:
			case USERNAME:
			case CLIENT_PW:
			case CLIENT_NONCE:
			case AUTH_PREF:				
			case NAME:
				// String nodes store the buffer decoded with the platform default charset.
				mTree.replaceStringValue(this.mPlaceHolder+mType.getNodeUri12(), baOut.toString());
				break;
			default:
				CMLog.logE(this, "UnHandled Type: " + mType.name());
				break;
			case PORTNBR: // integer
				// The port arrives as decimal text. Non-numeric text throws NumberFormatException,
				// which is caught below.
				mTree.replaceIntValue(this.mPlaceHolder+mType.getNodeUri12(), Integer.parseInt(baOut.toString()));
				break;
			case CON_REF: // skip
				break;
			}
			baOut.close();
		} catch (Exception e) {
			// Every failure, including VdmException from the tree, is rethrown as a
			// RuntimeException carrying the original message.
			errorHandle(e.getMessage());
		}
	}


	/**
	 * The same handler serves both io and delete. Each registration fails on its own and is only
	 * logged, so one can succeed without the other.
	 */
	public void registerHandler(String pNodeUri) {
		// set io
    	try {
			mTree.registerNodeIoHandler(pNodeUri, this);
		} catch (VdmException e) {
			CMLog.logE(this, "error register io on node " + pNodeUri + ": " + e.getMessage());
		}
		
		// set delete
    	try {
			mTree.registerDelete(pNodeUri, this);
		} catch (VdmException e) {
			CMLog.logE(this, "error register delete on node " + pNodeUri + ": " + e.getMessage());
		}
	}
}
