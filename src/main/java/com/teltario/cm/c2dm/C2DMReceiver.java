/*
 * Receives push registration results, push messages and account-change broadcasts for the owner
 * user. An account change restarts C2DM registration. A registration result either stores the new
 * id and forwards it to CMService, or schedules a retry alarm that comes back as a synthetic
 * account-change broadcast. A push message carrying package0 is matched against the cached account
 * ids, decoded from a hex payload, handed to CMService as NIParams, and may trigger a resend of
 * the ids. A message without package0 is rebuilt as a broadcast from its act extra and up to four
 * name/value pairs.
 */
package com.teltario.cm.c2dm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.UserHandle;
import android.provider.Settings;

import com.teltario.cm.CMCRegistryManager;
import com.teltario.cm.CMService;
import com.teltario.cm.asus.AccountInfoReceiver;
import com.teltario.cm.mmi.dialog.AlertWifisleeppolicyCheckDialog;
import com.teltario.cm.util.CMLog;
import com.teltario.cm.util.CMUtils;

public class C2DMReceiver extends BroadcastReceiver {
	// The backoff interval when retrying to register the device
	private static final long[] RETRY_INTERVAL = {
	    30000L,
	    30000L,
	    60000L,
	    120000L,
	    240000L,
	    3600000L,
	    18000000L,
	    36000000L,
	    72000000L
	  };
	
	public void onReceive(Context pContext, Intent pIntent) {
		if (UserHandle.myUserId() != UserHandle.USER_OWNER) return;
	    CMLog.logD("C2DMReceiver", "context: " + pContext + ", intent: " + pIntent);
	    if (pIntent.getAction().equals("com.google.android.c2dm.intent.REGISTRATION")) {
	      handleRegistration(pContext, pIntent);
	    } else if ((pIntent.getAction().equals("com.google.android.c2dm.intent.RECEIVE")) || (pIntent.getAction().equals("com.teltario.android.push.intent.RECEIVE"))) {
	      handleMessage(pContext, pIntent);
	    } else if(pIntent.getAction().equals("android.accounts.LOGIN_ACCOUNTS_CHANGED")) {
	    	CMLog.logD("C2DMReceiver", "=========== LOGIN_ACCOUNTS_CHANGED_ACTION ============");
	    	
	    	
	    	String[] accountlist = C2DMessaging.getAllGoogleAccounts(pContext);
	    	
	    	// With no Google account on the device there is nothing to register, so the retry
	    	// counters are left untouched.
	    	if (accountlist.length == 0) {
		    	return;
		    }
	        
	        C2DMessaging.setResendIdCount(pContext, 0);
	    	
	        // A retry alarm from handleRegistration arrives here with ErrorCode true, which keeps
	        // the register retry count so the backoff keeps advancing. A real account change,
	        // which has no extra, or ErrorCode false restarts the count at zero.
	        if(pIntent.hasExtra("ErrorCode")){
	            if(!pIntent.getBooleanExtra("ErrorCode",false)){
	    	        C2DMessaging.setRegisterRetryCount(pContext, 0);
	            }
	        }else{
	    	    C2DMessaging.setRegisterRetryCount(pContext, 0);
	        }	    	
	    	C2DMessaging.register(pContext, "c2dm-sender@push.example");
	    }
	  }

	  /**
	   * The three outcomes are checked in order: unregistered, then error, then a new id. An
	   * intent with none of these extras does nothing.
	   */
	  private void handleRegistration(Context pContext, Intent pIntent) {
	    String registrationId = pIntent.getStringExtra("registration_id");
	    String error = pIntent.getStringExtra("error");
	    String removed = pIntent.getStringExtra("unregistered");
	    CMLog.logD("C2DMReceiver", "dmControl: registrationId = " + registrationId + ", error = " +  error + ", removed = " + removed);
	    
	    if (removed != null) {
	      C2DMessaging.clearRegistrationId(pContext);
	      onUnregistered(pContext);
	      return;
	    } else if (error != null) {
	      C2DMessaging.clearRegistrationId(pContext);

	      CMLog.logE("C2DMReceiver", "Registration error " + error);
	      onError(pContext, error);
	      
	      // only transient errors are retried
	      if (error.equals("SERVICE_NOT_AVAILABLE") || error.equals("PHONE_REGISTRATION_ERROR")) {
	    	int retryCount = C2DMessaging.getRegisterRetryCount(pContext);
	    	C2DMessaging.setC2dmSendRegIdStatus(pContext, false);
	        // Walk through the backoff table: retry count 0 fires after 30000 ms, 2 after 60000 ms
	        // and 8 after 72000000 ms (20 hours). Once nine retries are used, errors are only
	        // logged until an account change or a successful registration resets the count.
	        if (retryCount < RETRY_INTERVAL.length) {
	          Long backoff = System.currentTimeMillis() + RETRY_INTERVAL[retryCount];
	          CMLog.logD("C2DMReceiver","Scheduling registration retry, backoff = " + backoff);
	          // The alarm targets this receiver explicitly with the account-change action, so the
	          // retry reuses onReceive's re-register path.
	          pIntent = new Intent(pContext, C2DMReceiver.class);
	          pIntent.setAction("android.accounts.LOGIN_ACCOUNTS_CHANGED");
	          pIntent.putExtra("ErrorCode", true);
	          
	          // The same intent and request code 0 yield the same PendingIntent, so a newer retry
	          // alarm replaces a pending one instead of adding a second.
	          PendingIntent retryIntent = PendingIntent.getBroadcast(pContext,  0, pIntent,  0);
	          AlarmManager am = (AlarmManager) pContext.getSystemService(Context.ALARM_SERVICE);
	          am.set(AlarmManager.RTC_WAKEUP, backoff, retryIntent);
	          C2DMessaging.setRegisterRetryCount(pContext, (retryCount + 1));
	        }
	      }
	    } else {
	    	if (registrationId != null) {   
	    	  // Success resets both counters and cancels RegC2dmIdInitiator's pending resend alarm
	    	  // before forwarding the id together with the current Google id.
	    	  C2DMessaging.setResendIdCount(pContext, 0);
	    	  C2DMessaging.setRegisterRetryCount(pContext, 0);
	    	  
	    	  // we've got a registration id, send it to the server
	    	  RegC2dmIdInitiator.RetryBroadcastReceiver.cancelRetryAlarm(pContext);
	    	  sendRegIdToServer(pContext, registrationId, C2DMessaging.getGoogleID(pContext));
	          CMLog.logD("C2DMReceiver", "Registered ID: " + registrationId);
	    	}  
	    }
	  }

	/**
	 * Expired or already processed messages, as judged by CMUtils, are dropped before any account
	 * state changes.
	 */
	private void handleMessage(Context pContext, Intent pIntent) {
	    if ((pIntent != null) && (pIntent.getExtras() != null)) {
	    	String package0 = pIntent.getExtras().getString("package0");
	    	CMCRegistryManager regMgr = CMCRegistryManager.getInstance(pContext);  	
		    if (CMUtils.hasExpired(pIntent)) {
		    	CMLog.logD("C2DMReceiver","pack has expired ==> discard");
		    	return;
		    }
		    
			if (CMUtils.hasProcessed(pIntent, regMgr)) {
				CMLog.logD("C2DMReceiver","pack has handled ==> discard");
				return;
			}

		    // A package0 extra marks a device-management notification. The ids sent with it must
		    // match a cached account, compared without regard to case.
		    if (package0 != null) {
	    		String asusId = pIntent.getExtras().getString("asus_id");
	    		String googleId = pIntent.getExtras().getString("google_id");
	    		String asusAccount = regMgr.getCachedAsusAccount();  
				String googleAccount = regMgr.getCachedGoogleAccount();
				
	    		boolean validCheck_g = false;
				boolean validCheck_a = false;

				// A matching Google id also fills the sending and confirmed Google slots when they
				// are still empty.
				if (googleId != null && googleId.equalsIgnoreCase(googleAccount)) {
					validCheck_g = true;
					if (googleAccount != null && googleId.equalsIgnoreCase(googleAccount)) {
					 if (regMgr.getSendingGoogleAccount() == null) {
					  regMgr.setSendingGoogleAccount(googleAccount);
					 }
					 if (regMgr.getGoogleAccount() == null) {
					  regMgr.setGoogleAccount(googleAccount);
					 }
					}
				}
				else {
					CMLog.logD("C2DMReceiver","g. not valid........");   
				}
				
				// With an asus_id but no cached account the message cannot be validated yet. The
				// decoded payload is attached as niData, the whole intent goes to the web-storage
				// query, and nothing else runs for this message.
				if ((asusId != null) && (asusAccount == null)) {
					//query asus account
					CMLog.logD("C2DMReceiver","null CachedAsusAccount start queryVibe service");
					pIntent.putExtra("niData", decodeC2DMPkg0(package0));
					AccountInfoReceiver.queryVibeIdWithWebstorage(pContext, pIntent, "query_webstorage_c2dm");
					return;
					
				}
				
				if ((asusId != null) && asusId.equalsIgnoreCase(asusAccount)) {
					validCheck_a = true;
					if (asusAccount != null && asusId.equalsIgnoreCase(asusAccount)) {
					 if (regMgr.getSendingAsusAccount() == null) {
					  regMgr.setSendingAsusAccount(asusAccount);
					 }
					 if (regMgr.getAsusAccount() == null) {
					  regMgr.setAsusAccount(asusAccount);
					 }
					}
				}
				else {
					CMLog.logD("C2DMReceiver","a. not valid........");
				}

				// check if this message is for us.
				if (!validCheck_g && !validCheck_a) {
					CMLog.logD("C2DMReceiver","discard this message...");
					return;
				}
				
				CMLog.logD("C2DMReceiver", "package0: " + package0);
				// If the payload fails to decode, only the CMService start is skipped; the steps
				// below still run.
				byte[] nIParams = decodeC2DMPkg0(package0);
				
				if (nIParams != null) {
				  Intent intent = new Intent(pContext, CMService.class);
				  intent.putExtra("NIParams", nIParams);
				  pContext.startService(intent);
				}
				
		        if (validCheck_g && regMgr.getGoogleAccount() == null) {
				  String cachedGoogleAccount = regMgr.getCachedGoogleAccount();
				  regMgr.setSendingGoogleAccount(cachedGoogleAccount);		
				  sendRegIdToServer(pContext, regMgr.getC2DMRegId(), cachedGoogleAccount);
				}
				if (validCheck_a && regMgr.getAsusAccount() == null) {
		          if (regMgr.getCachedAsusAccount() == null) {
		              CMLog.logD("C2DMReceiver","null CachedAsusAccount start queryVibe service");
		            	AccountInfoReceiver.queryVibeIdWithWebstorage(pContext, pIntent, "query_webstorage_c2dm");
		            
				    return;
				  }
				    regMgr.setSendingAsusAccount(regMgr.getCachedAsusAccount());
				    AccountInfoReceiver.sendVibeIdToServer(pContext);
				  
				}
				
		        // getInt returns -1 when the setting is absent, so an unset policy and any value
		        // other than WIFI_SLEEP_POLICY_NEVER both open the check dialog.
		        // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a receiver context.
		        if(Settings.System.WIFI_SLEEP_POLICY_NEVER != Settings.System.getInt(pContext.getContentResolver(), "wifi_sleep_policy", -1)) {
		            Intent msgIntent = new Intent(pContext.getApplicationContext(), AlertWifisleeppolicyCheckDialog.class);
		            msgIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		            pContext.startActivity(msgIntent);
		        }
		        
			}
			else {
				// Without package0 the message is a command, and act names the action of the
				// broadcast to rebuild.
				String action = pIntent.getExtras().getString("act");
				if (action != null) {
					CMLog.logD("C2DMReceiver", "action: " + action);

					Intent i = new Intent(action);
					//put extra for intent
					String n1 = pIntent.getExtras().getString("n1");
					if (n1 != null) {
						String v1 = pIntent.getExtras().getString("v1");
						i.putExtra(n1, v1);
						CMLog.logD("C2DMReceiver", "add pair1. " + n1 + ": " + v1);
					}
				
					String n2 = pIntent.getExtras().getString("n2");
					if (n2 != null) {
						String v2 = pIntent.getExtras().getString("v2");
						i.putExtra(n2, v2);
						CMLog.logD("C2DMReceiver", "add pair2. " + n2 + ": " + v2);
					}
				
					String n3 = pIntent.getExtras().getString("n3");
					if (n3 != null) {
						String v3 = pIntent.getExtras().getString("v3");
						i.putExtra(n3, v3);
						CMLog.logD("C2DMReceiver", "add pair3. " + n3 + ": " + v3);
					}
				
					String n4 = pIntent.getExtras().getString("n4");
					if (n4 != null) {
						String v4 = pIntent.getExtras().getString("v4");
						i.putExtra(n4, v4);
						CMLog.logD("C2DMReceiver", "add pair4. " + n4 + ": " + v4);
					}
				
					// The two report actions are not broadcast. They resend registration for the
					// named account only when it matches the cached one, ignoring case.
					if("com.teltario.cm.report.google".equals(action)) {
						String account = i.getStringExtra("account");
						String googleAccount = regMgr.getCachedGoogleAccount();
					
						if (account != null && account.equalsIgnoreCase(googleAccount)) {
							regMgr.setSendingGoogleAccount(googleAccount);		
							sendRegIdToServer(pContext, regMgr.getC2DMRegId(), googleAccount);
						}
					} else if ("com.teltario.cm.report.asus".equals(action)) {
						// Without a cached account, the rebuilt intent, which holds only the
						// copied pairs, goes to the web-storage query instead.
						if(regMgr.getCachedAsusAccount() == null) {
							CMLog.logD("C2DMReceiver","null CachedAsusAccount start queryVibe service");
			                	AccountInfoReceiver.queryVibeIdWithWebstorage(pContext, i, "query_webstorage_c2dm");
			                
							return;
						} else {
							String account = i.getStringExtra("account");
							String asusAccount = regMgr.getCachedAsusAccount();
						
							if (account != null &&account.equalsIgnoreCase(asusAccount)) {
								regMgr.setSendingAsusAccount(asusAccount);		
								AccountInfoReceiver.sendVibeIdToServer(pContext);
							}
						}
					} else {
						// Message-sync notifications are broadcast only when their asus_id or
						// google_id pair matches a cached account; every other action is broadcast
						// unchecked.
						if("com.teltario.msgsync.NOTIFICATION".equals(action)) {
							String asusId = i.getStringExtra("asus_id");
							String googleId = i.getExtras().getString("google_id");
				
							boolean validCheck_g = false;
							boolean validCheck_a = false;
				
							if (googleId != null && googleId.equalsIgnoreCase(regMgr.getCachedGoogleAccount())) {
								validCheck_g = true;
							}
							else {
								CMLog.logD("C2DMReceiver","MsgSync g incorrect"); 
							}
				
							if ((asusId != null) && asusId.equalsIgnoreCase(regMgr.getCachedAsusAccount())) {
								validCheck_a = true;
							}
							else {
								CMLog.logD("C2DMReceiver","MsgSync a incorrect");
							}

							// check if this message is for us.
							if (!validCheck_g && !validCheck_a) {
								CMLog.logD("C2DMReceiver","ignore this MsgSync command");
								return;
							}
						
							CMLog.logD("C2DMReceiver","send MsgSync command broadcast");
						}
			            	
					    pContext.sendBroadcast(i);							
					}
				} else {
					CMLog.logE("C2DMReceiver", "action is null ");
				}		
			}
		}else{
	    	CMLog.logE("C2DMReceiver", "Intent or extras is null return. ");
		}
}			

	  private void onUnregistered(Context pContext) {}

	  /**
	   * An error only triggers a UI update broadcast; the error text is not passed on.
	   */
	  private void onError(Context pContext, String pError) {
	    Intent intent = new Intent("com.google.ctp.UPDATE_UI");
	    pContext.sendBroadcast(intent);
	  }

	  /**
	   * Starts CMService with the id and then records the id in C2DMessaging; the Google id extra
	   * is left out when it is null.
	   */
	  public static void sendRegIdToServer(Context context, String pRegId, String pGoogleId) {
	    Intent intent = new Intent(context, CMService.class);
	    intent.putExtra("registration_id", pRegId);
	    if(pGoogleId != null)
	    	intent.putExtra("registration_google_id", pGoogleId);
	    intent.putExtra("registration_app_name", context.getApplicationInfo().className);
	    intent.setAction("com.teltario.dm.DMService.sendRegID");
	    context.startService(intent);

	    C2DMessaging.setRegistrationId(context, pRegId);
	  }
	  
	  // Payload: signature, two decimal digits for the byte count, then the bytes as hex pairs
	  private byte[] decodeC2DMPkg0(String rcvMsg) {
	        // Worked example with the 7-character signature: the text '#D*M*C#' + '03' + '0A1BFF'
	        // gives byteSize 3, needs 7 + 2 + 6 = 15 characters, and yields bytes 0x0A, 0x1B and
	        // 0xFF, which is stored as -1.
	        String signature = "#D*M*C#";
	        if (rcvMsg.startsWith(signature) == false)
	            return null;
	        if (rcvMsg.length() < signature.length() + 2)
	            return null;

	        try {
	            String tempByte = rcvMsg.substring(signature.length(), signature.length() + 2);
	            // The count is decimal, so two digits cap the payload at 99 bytes. A non-numeric
	            // count, a negative count or a bad hex pair throws a RuntimeException, which the
	            // catch turns into null.
	            int byteSize = Integer.parseInt(tempByte);
	            int posStartString = signature.length() + 2;
	            // Characters past the declared byte count are ignored.
	            if (signature.length() + 2 + byteSize * 2 > rcvMsg.length()) {
	                CMLog.logD("C2DMReceiver", "DMIntializeOverSMS parse failed!! ");
	                return null;
	            } else {
	                byte[] nIParams = new byte[byteSize];
	                for (int i = 0; i < byteSize; i++) {
	                    String temp = rcvMsg.substring(posStartString + i* 2, posStartString + i* 2 + 2);
	                    nIParams[i] = (byte)Integer.parseInt(temp, 16);
	                }
	                return nIParams;
	            }
	        } catch (RuntimeException ex) {
	            CMLog.logE("C2DMReceiver", "Error DMIntializeOverSMS parse: ", ex);
	            return null;
	        }

	    }

}
