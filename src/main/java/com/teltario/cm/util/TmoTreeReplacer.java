/*
 * Fills carrier placeholders in tree content with a server ID, the device serial, and passwords
 * derived from both. The server ID depends on which tree resource was chosen. Each password is the
 * MD5 hash of the server ID, the serial and a fixed string, Base64-encoded, reduced to letters and
 * digits, and stripped of padding.
 */
package com.teltario.cm.util;

import android.content.Context;

import com.teltario.cm.R;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.commons.codec.binary.Base64;

class TmoTreeReplacer extends TreeReplacer {

    private String serverID = "86636821";
    
    public TmoTreeReplacer(Context pContext, int resId) {
        super(pContext, resId);
        // The lab tree uses a different server ID from the default.
        if(resId == R.raw.treetmolab) {
            serverID = "86636822";
        }
    }
    
    private static String getHash(String input) throws NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("MD5");
        digest.update(input.getBytes());
        // A 16-byte MD5 digest always encodes to 24 Base64 characters ending in "==". The input
        // bytes use the platform default charset.
        return new String(Base64.encodeBase64(digest.digest()));
    }
    
    private static String getSecretPW(String serverID, String serial, String rawPW) {
        String secret = serverID + serial + rawPW;
        
        String gen = null;
        
        try {
            gen = getHash(secret);
            
            // Replacing '+' and '/' with letters leaves only letters and digits.
            gen = gen.replace("+", "m");
            gen = gen.replace("/", "f");
            
            // For an MD5 digest this branch applies, leaving 22 characters.
            if(gen.endsWith("==")) {
                gen = gen.substring(0, gen.length()-2);
            } else if(gen.endsWith("=")){
                gen = gen.substring(0, gen.length()-1);
            }
        } catch (NoSuchAlgorithmException e) {
            // On failure, null is returned.
            e.printStackTrace();
        }
        
        return gen;
    }
    
    private static String getSecretPW(String serverID, String serial) {
        // Same derivation as above, with the fixed string as the third part.
        return getSecretPW(serverID, serial, "SECRET_SALT_PLACEHOLDER");
    }
    
    /**
     * Only the first token found is replaced per call, checked in the order ServerPW, Server_Name,
     * ClientPW, Client_Name. The serial is upper-cased wherever it is used.
     */
    @Override
    String do_carrier_require(String content) {
        // T-Mobile required, we need to replace the provided field
        
        if(content.contains("TMO_ServerPW")) {
            content = content.replace("TMO_ServerPW", getSecretPW(serverID, serialNumber.toUpperCase()));
        } else if(content.contains("TMO_Server_Name")) {
            content = content.replace("TMO_Server_Name", serverID);
        } else if(content.contains("TMO_ClientPW")) {
            // The argument order is swapped relative to the server password, so the two passwords
            // hash different strings.
            content = content.replace("TMO_ClientPW", getSecretPW(serialNumber.toUpperCase(), serverID));
        } else if(content.contains("TMO_Client_Name")) {
            content = content.replace("TMO_Client_Name", serialNumber.toUpperCase());
        }
        
        return content;
    }

}
