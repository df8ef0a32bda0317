// A stand-in for the e-mail app's IManageEMail service (action com.teltario.dm.IManageEMail): it keeps the account settings it is given.
package email;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.teltario.dm.IManageEMail;

public class EmailService extends Service {
    String mUser, mPassword, mHost, mProtocol, mSendHost, mReplyAddr;
    int mPort, mSendPort;

    private final IManageEMail.Stub mBinder = new IManageEMail.Stub() {
        public String getRecvUserName() {
            return mUser;
        }

        public String getRecvPassword() {
            return mPassword;
        }

        public String getRecvHost() {
            return mHost;
        }

        public int getRecvPort() {
            return mPort;
        }

        public String getRecvProtocol() {
            return mProtocol;
        }

        public String getSendHost() {
            return mSendHost;
        }

        public int getSendPort() {
            return mSendPort;
        }

        public String getReplyAddr() {
            return mReplyAddr;
        }

        public boolean setRecvUserName(String value) {
            mUser = value;
            return true;
        }

        public boolean setRecvPassword(String value) {
            mPassword = value;
            return true;
        }

        public boolean setRecvHost(String value) {
            mHost = value;
            return true;
        }

        public boolean setRecvPort(int value) {
            mPort = value;
            return true;
        }

        public boolean setRecvProtocol(String value) {
            mProtocol = value;
            return true;
        }

        public boolean setSendHost(String value) {
            mSendHost = value;
            return true;
        }

        public boolean setSendPort(int value) {
            mSendPort = value;
            return true;
        }

        public boolean setReplyAddr(String value) {
            mReplyAddr = value;
            return true;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }
}
