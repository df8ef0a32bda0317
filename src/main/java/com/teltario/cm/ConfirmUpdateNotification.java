/*
 * Short-lived activity that binds to CMService and, when it was started with the notification
 * action, asks the service over the bound interface to show the update confirmation dialog. It
 * finishes as soon as the connection arrives, whatever the action, and unbinds in onStop, which
 * finishing leads to.
 */
package com.teltario.cm;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.teltario.cm.util.CMLog;
import com.teltario.dm.IDMService;

public class ConfirmUpdateNotification extends Activity {

	private IDMService mService = null;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	Log.i("ConfirmUpdateNotification", "===================== onCreate =======================");
        super.onCreate(savedInstanceState);
        // The layout is shown only until the service connects.
        setContentView(R.layout.main);
        bindDMService();
        
    }
    
    @Override
    protected void onStop() {
    	unBindDMService();
    	super.onStop();
    }

    private ServiceConnection mConnection = new ServiceConnection()
    {
    	
    	public void onServiceConnected(ComponentName className, IBinder service)
    	{
      		CMLog.logD("DMClient", "onServiceConnected() starts..........");  		
    		mService = IDMService.Stub.asInterface(service);
    		// A null interface is logged and the activity still finishes.
    		if(null == mService)
    			CMLog.logE(this.getClass().getSimpleName(), "onServiceConnected(), mService is null!");
    		else if(("cm.asus.dm.fumo.notification").equals(getIntent().getAction())){
    			try {
    				mService.showConfirmUpdateDialog(true);
    			} catch (RemoteException e) {
    				// A failed remote call is printed and ignored; the activity still finishes.
    				e.printStackTrace();
    			}
    		}
    		finish();
    	}

    	public void onServiceDisconnected(ComponentName className) {
    		mService = null;
    	}
    };		
    
    private void bindDMService(){  
    	// CMService answers a bind by the interface's action; the connection comes on this thread.
    	Intent serviceIntent = new Intent(IDMService.class.getName());
    	serviceIntent.setClass(getApplicationContext(), CMService.class);
    	// BIND_AUTO_CREATE starts the service if it is not already running.
    	bindService(serviceIntent, mConnection, Context.BIND_AUTO_CREATE);
	}

    private void unBindDMService(){
    	unbindService(mConnection);
    }
}
