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
	
	public void onReceive(Context paramContext, Intent paramIntent) {
		if (UserHandle.myUserId() != 0) return;
	    CMLog.logD("C2DMReceiver", "context: " + paramContext + ", intent: " + paramIntent);
	    if (paramIntent.getAction().equals("com.google.android.c2dm.intent.REGISTRATION")) {
	      handleRegistration(paramContext, paramIntent);
	    } else if ((paramIntent.getAction().equals("com.google.android.c2dm.intent.RECEIVE")) || (paramIntent.getAction().equals("com.teltario.android.push.intent.RECEIVE"))) {
	      handleMessage(paramContext, paramIntent);
	    } else if(paramIntent.getAction().equals("android.accounts.LOGIN_ACCOUNTS_CHANGED")) {
	    	CMLog.logD("C2DMReceiver", "=========== LOGIN_ACCOUNTS_CHANGED_ACTION ============");
	    	
	    	
	    	String[] accountlist = C2DMessaging.getAllGoogleAccounts(paramContext);
	    	
	    	if (accountlist.length == 0) {
		    	return;
		    }
	        
	        C2DMessaging.setResendIdCount(paramContext, 0);
	    	
	        if(paramIntent.hasExtra("ErrorCode")){
	            if(!paramIntent.getBooleanExtra("ErrorCode",false)){
	    	        C2DMessaging.setRegisterRetryCount(paramContext, 0);
	            }
	        }else{
	    	    C2DMessaging.setRegisterRetryCount(paramContext, 0);
	        }	    	
	    	C2DMessaging.register(paramContext, "c2dm-sender@push.example");
	    }
	  }

	  private void handleRegistration(Context paramContext, Intent paramIntent) {
	    String registrationId = paramIntent.getStringExtra("registration_id");
	    String error = paramIntent.getStringExtra("error");
	    String removed = paramIntent.getStringExtra("unregistered");
	    CMLog.logD("C2DMReceiver", "dmControl: registrationId = " + registrationId + ", error = " +  error + ", removed = " + removed);
	    
	    if (removed != null) {
	      C2DMessaging.clearRegistrationId(paramContext);
	      onUnregistered(paramContext);
	      return;
	    } else if (error != null) {
	      C2DMessaging.clearRegistrationId(paramContext);

	      CMLog.logE("C2DMReceiver", "Registration error " + error);
	      onError(paramContext, error);
	      
	      // only transient errors are retried
	      if (error.equals("SERVICE_NOT_AVAILABLE") || error.equals("PHONE_REGISTRATION_ERROR")) {
	    	int retryCount = C2DMessaging.getRegisterRetryCount(paramContext);
	    	C2DMessaging.setC2dmSendRegIdStatus(paramContext, false);
	        if (retryCount < RETRY_INTERVAL.length) {
	          Long backoff = System.currentTimeMillis() + RETRY_INTERVAL[retryCount];
	          CMLog.logD("C2DMReceiver","Scheduling registration retry, backoff = " + backoff);
	          paramIntent = new Intent(paramContext, C2DMReceiver.class);
	          paramIntent.setAction("android.accounts.LOGIN_ACCOUNTS_CHANGED");
	          paramIntent.putExtra("ErrorCode", true);
	          
	          PendingIntent retryIntent = PendingIntent.getBroadcast(paramContext,  0, paramIntent,  0);
	          AlarmManager am = (AlarmManager) paramContext.getSystemService(Context.ALARM_SERVICE);
	          am.set(AlarmManager.RTC_WAKEUP, backoff, retryIntent);
	          C2DMessaging.setRegisterRetryCount(paramContext, (retryCount + 1));
	        }
	      }
	    } else {
	    	if (registrationId != null) {   
	    	  C2DMessaging.setResendIdCount(paramContext, 0);
	    	  C2DMessaging.setRegisterRetryCount(paramContext, 0);
	    	  
	    	  // we've got a registration id, send it to the server
	    	  RegC2dmIdInitiator.RetryBroadcastReceiver.cancelRetryAlarm(paramContext);
	    	  sendRegIdToServer(paramContext, registrationId, C2DMessaging.getGoogleID(paramContext));
	          CMLog.logD("C2DMReceiver", "Registered ID: " + registrationId);
	    	}  
	    }
	  }

	private void handleMessage(Context paramContext, Intent paramIntent) {
	    if ((paramIntent != null) && (paramIntent.getExtras() != null)) {
	    	String s1 = paramIntent.getExtras().getString("package0");
	    	CMCRegistryManager instance = CMCRegistryManager.getInstance(paramContext);  	
		    if (CMUtils.hasExpired(paramIntent)) {
		    	CMLog.logD("C2DMReceiver","pack has expired ==> discard");
		    	return;
		    }
		    
			if (CMUtils.hasProcessed(paramIntent, instance)) {
				CMLog.logD("C2DMReceiver","pack has handled ==> discard");
				return;
			}

		    if (s1 != null) {
	    		String s2 = paramIntent.getExtras().getString("asus_id");
	    		String s3 = paramIntent.getExtras().getString("google_id");
	    		String asusAccount = instance.getCachedAsusAccount();  
				String googleAccount = instance.getCachedGoogleAccount();
				
	    		boolean validCheck_g = false;
				boolean validCheck_a = false;

				if (s3 != null && s3.equalsIgnoreCase(googleAccount)) {
					validCheck_g = true;
					if (googleAccount != null && s3.equalsIgnoreCase(googleAccount)) {
					 if (instance.getSendingGoogleAccount() == null) {
					  instance.setSendingGoogleAccount(googleAccount);
					 }
					 if (instance.getGoogleAccount() == null) {
					  instance.setGoogleAccount(googleAccount);
					 }
					}
				}
				else {
					CMLog.logD("C2DMReceiver","g. not valid........");   
				}
				
				if ((s2 != null) && (asusAccount == null)) {
					//query asus account
					CMLog.logD("C2DMReceiver","null CachedAsusAccount start queryVibe service");
					paramIntent.putExtra("niData", decodeC2DMPkg0(s1));
					AccountInfoReceiver.queryVibeIdWithWebstorage(paramContext, paramIntent, "query_webstorage_c2dm");
					return;
					
				}
				
				if ((s2 != null) && s2.equalsIgnoreCase(asusAccount)) {
					validCheck_a = true;
					if (asusAccount != null && s2.equalsIgnoreCase(asusAccount)) {
					 if (instance.getSendingAsusAccount() == null) {
					  instance.setSendingAsusAccount(asusAccount);
					 }
					 if (instance.getAsusAccount() == null) {
					  instance.setAsusAccount(asusAccount);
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
				
				CMLog.logD("C2DMReceiver", "package0: " + s1);
				byte[] nIParams = decodeC2DMPkg0(s1);
				
				if (nIParams != null) {
				  Intent intent = new Intent(paramContext, CMService.class);
				  intent.putExtra("NIParams", nIParams);
				  paramContext.startService(intent);
				}
				
		        if (validCheck_g && instance.getGoogleAccount() == null) {
				  String s4 = instance.getCachedGoogleAccount();
				  instance.setSendingGoogleAccount(s4);		
				  sendRegIdToServer(paramContext, instance.getC2DMRegId(), s4);
				}
				if (validCheck_a && instance.getAsusAccount() == null) {
		          if (instance.getCachedAsusAccount() == null) {
		              CMLog.logD("C2DMReceiver","null CachedAsusAccount start queryVibe service");
		            	AccountInfoReceiver.queryVibeIdWithWebstorage(paramContext, paramIntent, "query_webstorage_c2dm");
		            
				    return;
				  }
				    instance.setSendingAsusAccount(instance.getCachedAsusAccount());
				    AccountInfoReceiver.senVibeIdToServer(paramContext);
				  
				}
				
		        if(2 != Settings.System.getInt(paramContext.getContentResolver(), "wifi_sleep_policy", -1)) {
		            Intent msgIntent = new Intent(paramContext.getApplicationContext(), AlertWifisleeppolicyCheckDialog.class);
		            msgIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		            paramContext.startActivity(msgIntent);
		        }
		        
			}
			else {
				String action = paramIntent.getExtras().getString("act");
				if (action != null) {
					CMLog.logD("C2DMReceiver", "action: " + action);

					Intent i = new Intent(action);
					//put extra for intent
					String n1 = paramIntent.getExtras().getString("n1");
					if (n1 != null) {
						String v1 = paramIntent.getExtras().getString("v1");
						i.putExtra(n1, v1);
						CMLog.logD("C2DMReceiver", "add pair1. " + n1 + ": " + v1);
					}
				
					String n2 = paramIntent.getExtras().getString("n2");
					if (n2 != null) {
						String v2 = paramIntent.getExtras().getString("v2");
						i.putExtra(n2, v2);
						CMLog.logD("C2DMReceiver", "add pair2. " + n2 + ": " + v2);
					}
				
					String n3 = paramIntent.getExtras().getString("n3");
					if (n3 != null) {
						String v3 = paramIntent.getExtras().getString("v3");
						i.putExtra(n3, v3);
						CMLog.logD("C2DMReceiver", "add pair3. " + n3 + ": " + v3);
					}
				
					String n4 = paramIntent.getExtras().getString("n4");
					if (n4 != null) {
						String v4 = paramIntent.getExtras().getString("v4");
						i.putExtra(n4, v4);
						CMLog.logD("C2DMReceiver", "add pair4. " + n4 + ": " + v4);
					}
				
					if("com.teltario.cm.report.google".equals(action)) {
						String account = i.getStringExtra("account");
						String googleAccount = instance.getCachedGoogleAccount();
					
						if (account != null && account.equalsIgnoreCase(googleAccount)) {
							instance.setSendingGoogleAccount(googleAccount);		
							sendRegIdToServer(paramContext, instance.getC2DMRegId(), googleAccount);
						}
					} else if ("com.teltario.cm.report.asus".equals(action)) {
						if(instance.getCachedAsusAccount() == null) {
							CMLog.logD("C2DMReceiver","null CachedAsusAccount start queryVibe service");
			                	AccountInfoReceiver.queryVibeIdWithWebstorage(paramContext, i, "query_webstorage_c2dm");
			                
							return;
						} else {
							String account = i.getStringExtra("account");
							String asusAccount = instance.getCachedAsusAccount();
						
							if (account != null &&account.equalsIgnoreCase(asusAccount)) {
								instance.setSendingAsusAccount(asusAccount);		
								AccountInfoReceiver.senVibeIdToServer(paramContext);
							}
						}
					} else {
						if("com.teltario.msgsync.NOTIFICATION".equals(action)) {
							String s2 = i.getStringExtra("asus_id");
							String s3 = i.getExtras().getString("google_id");
				
							boolean validCheck_g = false;
							boolean validCheck_a = false;
				
							if (s3 != null && s3.equalsIgnoreCase(instance.getCachedGoogleAccount())) {
								validCheck_g = true;
							}
							else {
								CMLog.logD("C2DMReceiver","MsgSync g incorrect"); 
							}
				
							if ((s2 != null) && s2.equalsIgnoreCase(instance.getCachedAsusAccount())) {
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
			            	
					    paramContext.sendBroadcast(i);							
					}
				} else {
					CMLog.logE("C2DMReceiver", "action is null ");
				}		
			}
		}else{
	    	CMLog.logE("C2DMReceiver", "Intent or extras is null return. ");
		}
}			

	  private void onUnregistered(Context paramContext) {}

	  private void onError(Context paramContext, String paramString) {
	    Intent intent = new Intent("com.google.ctp.UPDATE_UI");
	    paramContext.sendBroadcast(intent);
	  }

	  public static void sendRegIdToServer(Context context, String paramString1, String paramString2) {
	    Intent intent = new Intent(context, CMService.class);
	    intent.putExtra("registration_id", paramString1);
	    if(paramString2 != null)
	    	intent.putExtra("registration_google_id", paramString2);
	    intent.putExtra("registration_app_name", context.getApplicationInfo().className);
	    intent.setAction("com.teltario.dm.DMService.sendRegID");
	    context.startService(intent);

	    C2DMessaging.setRegistrationId(context, paramString1);
	  }
	  
	  // Payload: signature, two decimal digits for the byte count, then the bytes as hex pairs
	  private byte[] decodeC2DMPkg0(String rcvMsg) {
	        String signature = "#D*M*C#";
	        if (rcvMsg.startsWith(signature) == false)
	            return null;
	        if (rcvMsg.length() < signature.length() + 2)
	            return null;

	        try {
	            String tempByte = rcvMsg.substring(signature.length(), signature.length() + 2);
	            int byteSize = Integer.parseInt(tempByte);
	            int posStartString = signature.length() + 2;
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
