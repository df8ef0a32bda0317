package com.teltario.cm.fota;

import java.io.Serializable;

public class Header implements Serializable{
    private static final long serialVersionUID = 3L;
    byte[] ua_sig;      /* HMAC-SHA1 of the ua data.                                        */
    byte[] fs_sig;      /* HMAC-SHA1 of the fs data.                                        */
    byte[] fw_sig;      /* HMAC-SHA1 of the fw data.                                        */
    int ua_length = 0;  /* The length of the ua data in update package, 0 if it is omitted. */
    int fs_length = 0;  /* The length of the fs data in update package, 0 if it is omitted. */
    int fw_length = 0;  /* The length of the fw data in update package, 0 if it is omitted. */
    Common.priority fw_priority = Common.priority.Normal;
    String mUpdatedImei;
    boolean mUserBuild;
    String mSku;
    String mToVersion;
    String mFromVersion;
    boolean mForceUpdate;
    
    @Override
    public String toString() {
        return "ua_sig: " + byteArraytoHex(ua_sig) + "\nfs_sig: " + byteArraytoHex(fs_sig) + "\nfw_sig: " + byteArraytoHex(fw_sig)
                    + "\nua_length: " + ua_length + "\nfs_length: " + fs_length + "\nfw_length: " + fw_length
                    + "\npriority: " + fw_priority.toString()
                    + "\nsku: " + mSku + "\nTo Version: " + mToVersion + "\nFrom Version: " + mFromVersion
                    + "\nForceUpdate: " + mForceUpdate;
    }
    
    private String toHex(byte val){
        String result = "";
        String hexDigits = "0123456789ABCDEF";
        result += hexDigits.charAt((val>>4)&0xF);
        result += hexDigits.charAt(val&0xF);
        return result;
    }
    
    private String byteArraytoHex(byte[] bary){
        String result;
        if(bary == null){
            result = "######### No Such File #########";
        }else{
            StringBuilder sb = new StringBuilder();
            for(int i = 0 ; i < bary.length ; i++){
                sb.append(toHex(bary[i]));
            }
            result = sb.toString();
        }
        return result;
    }
}
