/*
 * A started, non-bindable service that handles one incoming command at a time. It binds to the
 * account service, reads the account id from it and caches that id in CMCRegistryManager.
 * Depending on the command's id source, it then forwards device-management data to CMService and
 * re-sends account registrations. onStartCommand copies the intent's extras into fields and starts
 * the bind; onServiceConnected later reads those fields, does the work and calls stopSelf, and
 * onDestroy unbinds. The fields are shared between the two calls, so the callback uses whatever
 * the most recent start stored.
 */
package com.teltario.cm;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import com.teltario.cm.asus.AccountInfoReceiver;
import com.teltario.cm.c2dm.C2DMReceiver;
import com.teltario.cm.util.CMLog;
import com.teltario.cm.util.SimpleAES;
import com.teltario.dmlib.util.HexDump;
import com.aws.account.service.AccountServiceInterface;

public class QueryWebStorageService extends Service{

    /**
     * Set only while connected; onServiceDisconnected resets it to null.
     */
    private AccountServiceInterface mAccService = null;
    private String mPkg0 = null;
    private String mAsus_id = null;
    private String mGoogle_id = null;
    private byte[] mNiData = null;
    private String mAccount = null;
    private String mIdSource = null;
    private CMCRegistryManager mRegMgr;
    /**
     * True once bindService succeeds; it decides whether onStartCommand stops at once and whether
     * onDestroy must unbind.
     */
    private boolean mBound = false;


    private ServiceConnection mAccConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            CMLog.logD("QueryWebStorageService", "AccountServiceInterface onServiceConnected() starts..........");
            mAccService = AccountServiceInterface.Stub.asInterface(service);

            if(mAccService != null) {
                CMLog.logD("QueryWebStorageService", "ConnectOK");

                try {
                    // The service returns the auth data as a hex string, which is turned into
                    // bytes and passed to SimpleAES.getAccountInfo; only element 0 of the result,
                    // the id, is used. A null or empty id skips every flow below, but stopSelf
                    // still runs.
                    String accData = mAccService.GetUserAuthData();
                    String[] accInfo;
                    accInfo = SimpleAES.getAccountInfo(HexDump.hexStringToByteArray(accData));
                    String id = accInfo[0];
                    if(!TextUtils.isEmpty(id))
                    {
                        // The id is stored lowercased before any comparison, so every
                        // getCachedAsusAccount check below compares against the id just read from
                        // the account service.
                        mRegMgr.setCachedAsusAccount(id.toLowerCase());

                        // mIdSource selects the flow. "query_webstorage_c2dm" validates the ids and
                        // forwards NI data. "query_webstorage_push" only re-sends a matching ASUS
                        // account. Any other source just updates the cache.
                        if("query_webstorage_c2dm".equals(mIdSource)) {
                        	if(mPkg0 != null){
                        		CMLog.logD("QueryWebStorageService", "mPkg0 != null");
                        		
                        		// Both checks ignore case, and a null id from the intent never
                        		// matches. For example, asus_id "User@x" matches a bound id
                        		// "user@x", while google_id is compared with the
                        		// getCachedGoogleAccount value, which this class reads but never
                        		// writes.
                        		String googleId = mGoogle_id;
                                String asusId = mAsus_id;
                                
                                boolean googleValid = false;
                                boolean asusValid = false;
                                
                                //check whether the ids from the intent match the cached accounts
                                if((googleId != null && googleId.equalsIgnoreCase(mRegMgr.getCachedGoogleAccount()))) {
                                    googleValid = true;
                                } else {
                                    CMLog.logD("QueryWebStorageService", "g. not valid........");
                                }
                                
                                if((asusId != null && asusId.equalsIgnoreCase(mRegMgr.getCachedAsusAccount()))) {
                                	asusValid = true;
                                } else {
                                    CMLog.logD("QueryWebStorageService", "a. not valid........");
                                }
                                
                                // A message is acted on when at least one id matches; when neither
                                // does, nothing is forwarded or sent.
                                if(!googleValid && !asusValid) {
                                    CMLog.logD("QueryWebStorageService", "discard this message...");
                                }else{

                                    //hand the NI data to CMService right away.
                                    if(mNiData != null) {
                                        // NI data goes to CMService as the "NIParams" extra before
                                        // any registration is sent, and only when the intent
                                        // carried "niData".
                                        Intent queryService = new Intent(QueryWebStorageService.this,  CMService.class);
                                        queryService.putExtra("NIParams", mNiData);
                                        startService(queryService);
                                    }

                                    //if current google account is not saved yet, and it matches the account from intent, send it.
                                    if(googleValid && mRegMgr.getGoogleAccount() == null) {
                                        // Reached only when the account matched and has no saved
                                        // value yet; it is marked as sending, then sent together
                                        // with the stored registration id.
                                        String cachedGoogleAccount = mRegMgr.getCachedGoogleAccount();
                                        mRegMgr.setSendingGoogleAccount(cachedGoogleAccount);
                                        C2DMReceiver.sendRegIdToServer(QueryWebStorageService.this, mRegMgr.getC2DMRegId(), cachedGoogleAccount);
                                    }

                                    //if current asus account is not saved yet, and it matches the account from intent, send it.
                                    if(asusValid && mRegMgr.getAsusAccount() == null) {
                                        String cachedAsusAccount = mRegMgr.getCachedAsusAccount();
                                        mRegMgr.setSendingAsusAccount(cachedAsusAccount);
                                        AccountInfoReceiver.sendVibeIdToServer(QueryWebStorageService.this);
                                    }
                                    CMLog.logD("QueryWebStorageService", "after decode, setCachedAsusAccount");
                                }
                                
                        	}else{
                        		CMLog.logD("QueryWebStorageService", "mPkg0 == null");
								// Without pkg0, the intent's "account" extra is compared, ignoring
								// case, with the id just cached. On a match, the same re-send as
								// the push flow runs; otherwise nothing is sent.
								String asus_id = mRegMgr.getCachedAsusAccount();
                        		if (mAccount != null && mAccount.equalsIgnoreCase(asus_id)) {
                        			mRegMgr.setSendingAsusAccount(asus_id);
                                    AccountInfoReceiver.sendVibeIdToServer(QueryWebStorageService.this);
								}
                                CMLog.logD("QueryWebStorageService", "after decode, setCachedAsusAccount");
                        	}
                        }else{
                            if("query_webstorage_push".equals(mIdSource)){
                                CMLog.logD("QueryWebStorageService", "push");
                                String push_account = mRegMgr.getCachedAsusAccount();
                                if (mAccount != null && mAccount.equalsIgnoreCase(push_account)) {
                                    mRegMgr.setSendingAsusAccount(push_account);
                                    AccountInfoReceiver.sendVibeIdToServer(QueryWebStorageService.this);
                                }else{
                                    CMLog.logD("QueryWebStorageService", "account not the same....");
                                }
                            }
                            CMLog.logD("QueryWebStorageService", "after decode, setCachedAsusAccount");
                        }
                        
                    }
                } catch (RemoteException remoteException) {
                    // A failed remote call is printed and falls through to stopSelf, so the
                    // command still ends.
                    remoteException.printStackTrace();
                }

            }
            // The command's work is done; onDestroy lets go of the account service.
            stopSelf();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            CMLog.logD("QueryWebStorageService", "Remote TaskBinder Disconnect");
            // account service disconnected; reset mAccService to null
            mAccService = null;
        }
    };

    @Override
    public void onCreate() {
        CMLog.logD(getClass().getSimpleName(), "--onCreate()--");
        mRegMgr = CMCRegistryManager.getInstance(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service is used only through startService.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if(intent != null &&
                "com.aws.account.service.AccountServiceInterface".equals(intent.getAction())) {

        	// Every extra except "account" is read through getExtras(); all of them overwrite the
        	// fields that the pending connection callback will read.
        	mIdSource = intent.getExtras().getString("query_webstorage_id_source"); 
        	mAsus_id = intent.getExtras().getString("asus_id");
        	mGoogle_id = intent.getExtras().getString("google_id");
            mPkg0 = intent.getExtras().getString("pkg0");
            mNiData = intent.getExtras().getByteArray("niData");
            mAccount = intent.getStringExtra("account");
            CMLog.logD(getClass().getSimpleName() , "===== get_WEBSTORAGE_ACCOUNT_SERVICE =====");

            // The bind target is chosen by an action string equal to AccountServiceInterface's
            // class name, and BIND_AUTO_CREATE starts the account service if it is not running.
            Intent tIntent = new Intent(AccountServiceInterface.class.getName());

            if(!bindService(tIntent, mAccConnection, BIND_AUTO_CREATE)) {
                CMLog.logD(getClass().getSimpleName(), "onCreate(), bind service fail!");
            } else {
                mBound = true;
            }

        }else{
            CMLog.logD(getClass().getSimpleName(), "--- intent = null || action not correct---");
        }
        // Stops at once unless a bind is pending, which onServiceConnected stops once it is done.
        // START_NOT_STICKY keeps the system from redelivering the intent after the process is
        // killed.
        if (!mBound) stopSelf();

        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        CMLog.logD(getClass().getSimpleName(), "--onDestroy()--");
        // Unbinds only if the bind succeeded; this runs after stopSelf from either onStartCommand
        // or onServiceConnected.
        if (mBound) unbindService(mAccConnection);
    }

}
