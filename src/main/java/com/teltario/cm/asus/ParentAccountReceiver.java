/*
 * Handles a parental-lock broadcast that names a parent account and registers it with CMService.
 * The account_type extra picks the branch. The account is cached under the matching type and
 * copied to that type's sending slot. The other type's confirmed, cached and sending slots are all
 * filled with a fixed marker string. The service is then started with an action named after this
 * class and an account_type extra.
 */
package com.teltario.cm.asus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.UserHandle;

import com.teltario.cm.CMCRegistryManager;
import com.teltario.cm.CMService;
import com.teltario.cm.util.CMLog;

public class ParentAccountReceiver  extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		if (UserHandle.myUserId() != UserHandle.USER_OWNER) return;
		CMLog.logD("ParentAccountReceiver", "ParentAccountReceiver.onReceive()");
		
		if (intent == null || !"com.teltario.pl.parentlock".equals(intent.getAction())) {
            return;
        }
        
		// An account_type other than ASUS or GOOGLE saves and sends nothing.
		CMCRegistryManager regMgr = CMCRegistryManager.getInstance(context);
		
		 // get account info from intent
	    String parentAccount = intent.getStringExtra("parent_account");
	    //Save data
            if ("ASUS".equals(intent.getStringExtra("account_type"))) {
        	  regMgr.setCachedAsusAccount(parentAccount);
        	  sendVibeIdToServer(context);
        	} else if ("GOOGLE".equals(intent.getStringExtra("account_type"))) {
        	  regMgr.setCachedGoogleAccount(parentAccount);	
        	  sendGoogleIdToServer(context);
        	}
	}
	private static void sendVibeIdToServer(final Context context) {
			    CMCRegistryManager regMgr = CMCRegistryManager.getInstance(context);
			    String asusAccount = regMgr.getCachedAsusAccount();
			    regMgr.setSendingAsusAccount(asusAccount);
			    // Unlike AccountInfoReceiver.sendVibeIdToServer, this sends without checking the
			    // confirmed account, and it overwrites all three Google slots with the marker
			    // first.
			    regMgr.setGoogleAccount("@#parent_account_is_enabled@#");
			    regMgr.setCachedGoogleAccount("@#parent_account_is_enabled@#");	
			    regMgr.setSendingGoogleAccount("@#parent_account_is_enabled@#");
		        Intent i = new Intent(context, CMService.class);
		        i.putExtra("vibe_id", asusAccount);
		        i.putExtra("registration_app_name", context.getApplicationInfo().className);
		        i.putExtra("account_type", "ASUS");
		        i.setAction("com.teltario.cm.asus.ParentAccountReceiver");
		        context.startService(i);
    }
	
	private static void sendGoogleIdToServer(final Context context) {
	        CMCRegistryManager regMgr = CMCRegistryManager.getInstance(context);
	        String id = regMgr.getCachedGoogleAccount();
	        regMgr.setSendingGoogleAccount(id);
	        regMgr.setAsusAccount("@#parent_account_is_enabled@#");
	        regMgr.setCachedAsusAccount("@#parent_account_is_enabled@#");	
  		    regMgr.setSendingAsusAccount("@#parent_account_is_enabled@#");
	        Intent i = new Intent(context, CMService.class);
	        i.putExtra("google_id", id);
	        // Only the Google path also carries the stored C2DM registration id.
	        i.putExtra("registration_id", regMgr.getC2DMRegId());
	        i.putExtra("registration_app_name", context.getApplicationInfo().className);
	        i.putExtra("account_type", "GOOGLE");
	        i.setAction("com.teltario.cm.asus.ParentAccountReceiver");
	        context.startService(i);
	    }

}
