// Stand-in for the account app's AccountServiceInterface service: gives the signed-in user's auth data as hex text.
package com.aws.account.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.math.BigInteger;

public class AccountService extends Service {
    /** The signed-in user's auth data (the account app's AES blob). */
    public static byte[] userAuthData;

    @Override
    public IBinder onBind(Intent intent) {
        return new AccountServiceInterface.Stub() {
            @Override
            public String GetUserAuthData() {
                return String.format("%0" + userAuthData.length * 2 + "X", new BigInteger(1, userAuthData));
            }
        };
    }
}
