/*
 * Captures the user's account identifier and drives its registration through CMService. onReceive
 * decrypts an account from a broadcast and caches it in lowercase, but only when nothing is cached
 * yet, so the first account seen wins. sendVibeIdToServer copies the cached value into the sending
 * slot and starts CMService unless a different account is already confirmed. AsusSessionInitiator
 * later promotes that sending value to the confirmed one. queryVibeIdWithWebstorage forwards push
 * identifiers to QueryWebStorageService when no account is cached.
 */
package com.teltario.cm.asus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.UserHandle;

import com.teltario.cm.CMCRegistryManager;
import com.teltario.cm.CMService;
import com.teltario.cm.QueryWebStorageService;
import com.teltario.cm.util.CMLog;
import com.teltario.cm.util.SimpleAES;

public class AccountInfoReceiver extends BroadcastReceiver {
  
    @Override
    public void onReceive(Context context, Intent intent)
    {
    	// Only the device owner user handles this broadcast; secondary users return before
    	// touching the shared registry.
    	if (UserHandle.myUserId() != UserHandle.USER_OWNER) return;
        CMLog.logD("AccountInfoReceiver", "AccountInfoReceiver.onReceive()");
        
        // get encrypted account info from the broadcast
        byte[] accinfo = intent.getByteArrayExtra("AccountInfo");
        String account = null;
        
        if(null != accinfo) {
        	// getAccountInfo yields null when decoding fails. Otherwise element 0 is the account,
        	// lowercased so the value stored here is consistent however the sender cased it.
        	String[] result = SimpleAES.getAccountInfo(accinfo);
        	
        	if(null != result){
        		account = result[0].toLowerCase();
        	}else{
        		CMLog.logE("AccountInfoReceiver", "after decode, account is null");
        	}        	
        } else {
        	CMLog.logE("AccountInfoReceiver", "accinfo from broadcast is null");
        }
            
        //Save data
        if(null != account)
        {
            CMCRegistryManager regMgr = CMCRegistryManager.getInstance(context);
            
            // An existing cached account is never overwritten here, so a later broadcast naming
            // another account is dropped.
            if(regMgr.getCachedAsusAccount() == null) {
            	CMLog.logD("AccountInfoReceiver", "@AccountInfoReceiver -> " + account);
            	regMgr.setCachedAsusAccount(account);
            }
        }
    }
    
    /**
     * Returns true when no account is confirmed yet or the candidate equals the confirmed one
     * (case-sensitive), so a different, already confirmed account blocks the resend.
     */
    private static boolean checkisNeedSave(Context context, String account) {
        CMCRegistryManager regMgr = CMCRegistryManager.getInstance(context);
        String acc = regMgr.getAsusAccount();
        
        if (acc == null || account.equals(acc)) {
          return true;
        } 
        
        return false;
    }
    
    public static void sendVibeIdToServer(final Context context) {
			    CMCRegistryManager regMgr = CMCRegistryManager.getInstance(context);
			    String asusAccount = regMgr.getCachedAsusAccount();
			    // The sending slot is written before the check, so with no cached account it is
			    // reset to null and nothing is sent.
			    regMgr.setSendingAsusAccount(asusAccount);
			    if (asusAccount != null && checkisNeedSave(context, asusAccount)) {
			        Intent intent = new Intent(context, CMService.class);
			        intent.putExtra("vibe_id", asusAccount);
			        intent.putExtra("registration_app_name", context.getApplicationInfo().className);
			        intent.setAction("com.teltario.cm.CMService.sendAsusID");
			        context.startService(intent);
			      }
    }
    
    public static void queryVibeIdWithWebstorage(Context context, Intent source, String returnMode) {
    	CMLog.logE("AccountInfoReceiver", "==queryVibeIdWithWebstorage==");
    	
    	if(source == null) {
    	   	CMLog.logE("AccountInfoReceiver", "==queryVibeIdWithWebstorage parameter is null==");
    		return;
    	}
    	
    	// Copies the push identifiers and any decoded niData bytes from the source extras into the
    	// service intent, with returnMode passed as the query source.
    	Intent intent = new Intent(context, QueryWebStorageService.class);
		intent.putExtra("query_webstorage_id_source", returnMode);
		intent.putExtra("asus_id", source.getExtras().getString("asus_id"));
		intent.putExtra("google_id", source.getExtras().getString("google_id"));
		intent.putExtra("pkg0", source.getExtras().getString("package0"));
		intent.putExtra("niData", source.getExtras().getByteArray("niData"));
		intent.putExtra("account", source.getStringExtra("account"));
		intent.setAction("com.aws.account.service.AccountServiceInterface");
		context.startService(intent);
    }
}
