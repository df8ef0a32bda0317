package com.teltario.cm.handler;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.teltario.cm.settings.MobileConnectionList;
import com.teltario.cm.util.CMLog;
import com.teltario.dm.IManageEMail;
import com.teltario.dmlib.vdm.NodeIoHandler;
import com.teltario.dmlib.vdm.VdmException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Serves one of 11 settings picked by handleType. Types 0..7 go through the bound IManageEMail
 * service, and types 8..10 go through the preferred APN entry.
 */
public class EmailPrefsHandler implements NodeIoHandler {

	private Context mContext = null;
	private volatile IManageEMail mEmailService = null;
	private int mHandleType = -1;
	private boolean bindEmailServiceSuccess = false;
	private ByteArrayOutputStream mBaOut;
	/**
	 * The disconnect callback clears the binder, so the next createEmailService waits for a new
	 * one.
	 */
	private ServiceConnection mEmailConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			CMLog.logD(this, "onServiceConnected() starts..........");
			
			mEmailService = IManageEMail.Stub.asInterface(service);
			if(mEmailService == null)
				CMLog.logE(this.getClass().getSimpleName(), "onServiceConnected(), mService is null!");
		}

		public void onServiceDisconnected(ComponentName className) {
			mEmailService = null;
		}
	};
	
	public EmailPrefsHandler(int handleType, Context context) throws VdmException {
		// The type is only set here and is limited to 0..10, so the default branches in read and
		// write are not reached.
		if(handleType < 0 || handleType >= 11)
			throw new VdmException("*** Non-Support handle type, type=" + handleType + " ***");
		
		if(context == null)
			throw new VdmException("*** context is NULL ***");
		
		mHandleType = handleType;
		mContext = context;
	}
	
	@Override
	public int read(int offset, byte[] data) throws VdmException {
		byte[] bytes = null;
    	int readNum = 0;
    	
    	// Types 0..7 are served by the email service.
    	if(mHandleType <= 7) {
    		// This blocks until the binder arrives, or throws. Each read binds and unbinds once.
    		createEmailService();
		}
    	
    	try {
    		switch(mHandleType) {
    		case 0: // receive user name
    			// The getter is called twice, once for the null check and once for the value.
    			bytes = mEmailService.getRecvUserName() == null ? null : mEmailService.getRecvUserName().getBytes();
    			break;

    		case 1: // receive password
    			bytes = mEmailService.getRecvPassword() == null ? null : mEmailService.getRecvPassword().getBytes();
    			break;

    		case 2: // receive host
    			bytes = mEmailService.getRecvHost() == null ? null : mEmailService.getRecvHost().getBytes();
    			break;

    		case 3: // receive port
    			// Ports are sent as decimal text, e.g. 993 becomes "993", which is 3 bytes.
    			bytes = String.valueOf(mEmailService.getRecvPort()).getBytes();
    			break;

    		case 4: // receive protocol
    			bytes = mEmailService.getRecvProtocol() == null ? null : mEmailService.getRecvProtocol().getBytes();
    			break;

    		case 5: // send host
    			bytes = mEmailService.getSendHost() == null ? null : mEmailService.getSendHost().getBytes();
    			break;
    			
    		case 6: // send port
    			bytes = String.valueOf(mEmailService.getSendPort()).getBytes();
    			break;

    		case 7: // reply address
    			bytes = mEmailService.getReplyAddr() == null ? null : mEmailService.getReplyAddr().getBytes();
    			break;

    		case 8: // preferred APN
    			{
    				MobileConnectionList preferAPN = new MobileConnectionList(mContext, true);
    				// Values are read only when exactly one preferred APN exists. Otherwise bytes
    				// stays null and 0 is returned.
    				if (preferAPN.size() == 1) {
    					bytes = preferAPN.get(0).getApn() == null ? null : preferAPN.get(0).getApn().getBytes();
    				}
    			}
    			break;

    		case 9: // preferred APN user
    			{
    				MobileConnectionList preferAPN = new MobileConnectionList(mContext, true);
    				if (preferAPN.size() == 1) {
    					bytes = preferAPN.get(0).getUser() == null ? null : preferAPN.get(0).getUser().getBytes();
    				}
    			}
    			break;

    		case 10: // preferred APN password
    			{
    				MobileConnectionList preferAPN = new MobileConnectionList(mContext, true);
    				if (preferAPN.size() == 1) {
    					bytes = preferAPN.get(0).getPassword() == null ? null : preferAPN.get(0).getPassword().getBytes();
    				}
    			}
    			break;

    		default:
    			throw new VdmException("*** Non-Support handle type, type=" + mHandleType + " ***");
    		}
    		
    		CMLog.logI(this, "***** bytes is " + (bytes == null ? "null" : bytes.length + " bytes") + " *****");
    		
    		if(bytes == null) {
    			CMLog.logD(this, "***** bytes is NULL *****");
    			return 0;
    		}
    		
    		// A null buffer asks only for the value size.
    		if(data == null) {
    			CMLog.logD(this, "***** data is NULL *****");
    			readNum = bytes.length;
    			if(mHandleType <= 7) {
    				destroyEmailService();
    			}
    			return readNum;
    		}
    		
    		final ByteArrayInputStream baIn = new ByteArrayInputStream(bytes, offset, bytes.length - offset);
    		readNum = baIn.read(data, 0, data.length);
    		baIn.close();

    	} catch (RemoteException e) {
    		CMLog.logE(this.getClass().getSimpleName(), e.toString());
    	} catch (IOException e) {
    		CMLog.logE(this.getClass().getSimpleName(), e.toString());
    	}

    	// Only the types that bound the service unbind it.
    	if(mHandleType <= 7) {
    		destroyEmailService();
    	}
    	
    	return readNum;
	}

	@Override
	public void write(int offset, byte[] data, int totalSize)
			throws VdmException {
		boolean success = false;
		
		// A null buffer writes nothing and is only logged. No exception is thrown.
		if(data == null) {
			CMLog.logE(this.getClass().getSimpleName(), "***** data is NULL *****");
		}
		else {
			// A value in chunks is collected from the one at offset 0 and written once the chunks
			// reach totalSize bytes.
			if(offset == 0) {
				mBaOut = new ByteArrayOutputStream();
			}
			mBaOut.write(data, 0, data.length);
			if(offset + data.length < totalSize) {
				return;
			}
			
			// Types 0..7 are served by the email service.
			if(mHandleType <= 7) {
				createEmailService();
			}
			
			try {
				final ByteArrayOutputStream baOut = mBaOut;
				baOut.close();
				String strWrite = baOut.toString();
				
				if(strWrite == null) {
					return ;
				}
				
				CMLog.logI(this.getClass().getSimpleName(), "***** strWrite length=" + strWrite.length() + " *****");
				
        		switch(mHandleType) {
        		case 0: // receive user name
        			success = mEmailService.setRecvUserName(strWrite);
        	        break;

        		case 1: // receive password
        			success = mEmailService.setRecvPassword(strWrite);
        	        break;

        		case 2: // receive host
        			success = mEmailService.setRecvHost(strWrite);
        	        break;

        		case 3: // receive port
        			// Non-decimal text throws NumberFormatException, which is not among the
        			// exceptions caught below.
        			success = mEmailService.setRecvPort(Integer.parseInt(strWrite));
        	        break;

        		case 4: // receive protocol
        			success = mEmailService.setRecvProtocol(strWrite);
        	        break;

        		case 5: // send host
        			success = mEmailService.setSendHost(strWrite);
        	        break;

        		case 6: // send port
        			success = mEmailService.setSendPort(Integer.parseInt(strWrite));
        	        break;

        		case 7: // reply address
        			success = mEmailService.setReplyAddr(strWrite);
        	        break;

        		case 8: // preferred APN
        			{
        				MobileConnectionList preferAPN = new MobileConnectionList(mContext, true);
        				// The entry is updated and saved only when exactly one preferred APN
        				// exists. Otherwise success stays false.
        				if (preferAPN.size() == 1) {
        					preferAPN.get(0).setApn(strWrite);
        					preferAPN.get(0).save();
        					success = true;
        				}
        			}
        			break;

        		case 9: // preferred APN user
        			{
        				MobileConnectionList preferAPN = new MobileConnectionList(mContext, true);
        				if (preferAPN.size() == 1) {
        					preferAPN.get(0).setUser(strWrite);
        					preferAPN.get(0).save();
        					success = true;
        				}
        			}
        			break;

        		case 10: // preferred APN password
        			{
        				MobileConnectionList preferAPN = new MobileConnectionList(mContext, true);
        				if (preferAPN.size() == 1) {
        					preferAPN.get(0).setPassword(strWrite);
        					preferAPN.get(0).save();
        					success = true;
        				}
        			}
        			break;
        			
        		default:
        			throw new VdmException("*** Non-Support handle type, type=" + mHandleType + " ***");
        		}
			} catch (IndexOutOfBoundsException e) {
				success = false;
				CMLog.logE(this.getClass().getSimpleName(), e.toString());
			} catch (IOException e) {
				success = false;
				CMLog.logE(this.getClass().getSimpleName(), e.toString());
			} catch (RemoteException e) {
				success = false;
				CMLog.logE(this.getClass().getSimpleName(), e.toString());
			}

			if(mHandleType <= 7) {
				destroyEmailService();
			}
			
			// A failed write is logged and thrown, so the caller reports it.
			if(!success) {
				CMLog.logE(this.getClass().getSimpleName(), "***** Write to Email failed, type=" + mHandleType + " *****");
				throw new VdmException("***** Write to Email failed, type=" + mHandleType + " *****");
			}
		}
	}
	
	/**
	 * Binding runs on the calling thread, then this polls once a second, for at most a minute as
	 * the engine's connect timeout, until onServiceConnected sets mEmailService; a failed bind
	 * or no connection throws. ServiceConnection callbacks run on the main thread, so this must
	 * not be called from it.
	 */
	private void createEmailService() throws VdmException {
		// The flag stops a second bind while one is held. destroyEmailService clears it.
		if(!bindEmailServiceSuccess) {
			bindEmailServiceSuccess = mContext.bindService(new Intent(IManageEMail.class.getName()), mEmailConnection, Context.BIND_AUTO_CREATE);
			if(!bindEmailServiceSuccess) {
				CMLog.logE(this.getClass().getSimpleName(), "onCreate(), bind service fail!");
			}
		}
		
		// block until the service connection delivers the binder
		int waited = 0;
		while (mEmailService == null && bindEmailServiceSuccess && waited++ < 60) {
            try {
            	CMLog.logI(this.getClass().getSimpleName(), "createEmailService(), connecting mEmailService !");
            	Thread.sleep(1000);
            } catch(InterruptedException ex) {
                ex.printStackTrace();
            }
        }
		if (mEmailService == null) {
			throw new VdmException("*** email service not connected ***");
		}
	}
	
	/**
	 * The unbind runs on the calling thread, so the next createEmailService binds anew.
	 */
	private void destroyEmailService() {
		mContext.unbindService(mEmailConnection);
		bindEmailServiceSuccess = false;
		mEmailService = null;
	}
}
