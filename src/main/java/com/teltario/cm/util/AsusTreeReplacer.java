/*
 * Fills credential placeholders in tree lines with values derived from the upper-cased device
 * serial number and a fixed server id. Each password is an MD5 digest of the joined strings,
 * Base64 encoded, with + and / swapped for letters and the padding removed.
 */
package com.teltario.cm.util;

import android.content.Context;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.commons.codec.binary.Base64;

class AsusTreeReplacer extends TreeReplacer {
    private String serverID = "AsusCMServer";
    public AsusTreeReplacer(Context pContext, int res_id) {
        super(pContext, res_id);
    }

    private static String getHash(String input) throws NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("MD5");
        digest.update(input.getBytes());
        return new String(Base64.encodeBase64(digest.digest()));
    }

    /**
     * The digest is 16 bytes, which Base64 turns into 24 characters ending in ==, so the result is
     * always 22 characters. Returns null if MD5 is unavailable.
     */
    private static String getSecretPW(String secret1, String secret2, String secret3) {
        String secret = secret1 + secret2 + secret3;
        String ret = null;
        try {
            ret = getHash(secret);
            ret = ret.replace("+", "m");
            ret = ret.replace("/", "f");
            if (ret.endsWith("==")) {
                ret = ret.substring(0,ret.length()-2);
            } else if (ret.endsWith("=")) {
                ret = ret.substring(0,ret.length()-1);
            }
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Argument order matters: the server password hashes the server id then the serial, and the
     * client password the serial then the server id, so the two differ.
     */
    private static String getSecretPW(String secret1, String secret2) {
        return getSecretPW(secret1, secret2, "SECRET_SALT_PLACEHOLDER");
    }

    // Replaces the server/client credential placeholders found in a tree line
    @Override
    String do_carrier_require(String line) {
        // The else-if chain replaces only the first kind of placeholder found on a line, though
        // every occurrence of that kind. The serial is upper-cased, so the passwords and client
        // name do not depend on its case.
        if (line.contains("Asus_ServerPW")) {
            line = line.replace("Asus_ServerPW", getSecretPW(serverID, serialNumber.toUpperCase()));
        } else if (line.contains("Asus_Server_Name")) {
            line = line.replace("Asus_Server_Name", serverID);
        } else if (line.contains("Asus_ClientPW")) {
            line = line.replace("Asus_ClientPW", getSecretPW(serialNumber.toUpperCase(), serverID));
        } else if (line.contains("Asus_Client_Name")) {
            line = line.replace("Asus_Client_Name", serialNumber.toUpperCase());
        }
        return line;
    }
}
