package com.teltario.dmlib.util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class DMUtils {
	
    /**
     * Returns the Base64 text of the MD5 digest, or an empty string if encoding fails. The input
     * bytes use the platform default charset.
     */
    private static String getHash(String str) throws NoSuchAlgorithmException {
        String strHash = "";
        MessageDigest mdAlgorithm = MessageDigest.getInstance("MD5");
        mdAlgorithm.update(str.getBytes());
        try {
            strHash = Base64.encode(mdAlgorithm.digest(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            DMLog.logException(e);
        }
        return strHash;
    }
    
    /**
     * Hashes imie, salt and expPasswd concatenated in that order. Returns null if MD5 is
     * unavailable.
     */
    private static String getSecretPW(String imie, String salt, String expPasswd) {
        String sockPW = imie + salt + expPasswd;
        String outValue = null;
        try {
            outValue = getHash(sockPW);
            // '+' and '/' are mapped to 'm' and 'f', so the result holds only letters and digits.
            outValue = outValue.replace("+", "m");
            outValue = outValue.replace("/", "f");
            // Strips one or two trailing padding characters. For example a 24-character result
            // ending in "==" becomes 22 characters.
            if (outValue.endsWith("==")) {
                outValue = outValue.substring(0, outValue.length() - 2);
            } else if (outValue.endsWith("=")) {
                outValue = outValue.substring(0, outValue.length() - 1);
            }
        } catch (NoSuchAlgorithmException e) {
            DMLog.logException(e);
        }
        return outValue;
    }

    /**
     * The third hash component is fixed, so the result depends only on imie and salt.
     */
    public static String getSecretPW(String imie, String salt) {
        return getSecretPW(imie, salt, "SECRET_SALT_PLACEHOLDER");
    }

	/**
	 * This method calculates the Cred data. For MD5 it hashes the device id,
	 * ':' and the password, base64 encodes the hash and hashes it again with
	 * ':' and the server nonce. For basic it concatenates the device id, ':'
	 * and the password. Lastly it base64 encodes that if format is null or
	 * "b64". Then returns it.
	 * 
	 * @param headerScheme
	 *            The authentication scheme (basic or MD5).
	 * @param format
	 *            The format of the password (MAY be null).
	 * @param id
	 *            The devices id.
	 * @param pass
	 *            The password of the user.
	 * @param serverNonce
	 *            The server nonce.
	 * @param pCharsetName
	 *            The charset used to encode the data.
	 * @return returns the Cred data.
	 * @throws UnsupportedEncodingException
	 *             if the pCharsetName is not supported.
	 * @throws IllegalArgumentException
	 *             If id is null.
	 */
	public static byte[] calculateCred(String headerScheme, String format, String id, byte[] pass, byte[] serverNonce,
			String pCharsetName) throws UnsupportedEncodingException, IllegalArgumentException {
		// Only id is checked here; a null headerScheme or pass throws NullPointerException further
		// on.
		if (id == null) {
			IllegalArgumentException illegArgExcp = new IllegalArgumentException(
					"Can not calculate cred with null id parameter.");
			DMLog.logE("DMUtils", "Can not calculate cred with null id parameter.");
			throw illegArgExcp;
		}

		byte cred[] = null;

		// Scheme names are matched exactly and case-sensitively; any other scheme leaves cred
		// null.
		if (headerScheme.equals("syncml:auth-md5")) {
			MessageDigest md = null;
			try {
				md = MessageDigest.getInstance("MD5");
			} catch (NoSuchAlgorithmException e) {
				DMLog.logE("DMUtils", "In DMUtils.calculateCred(): catch NoSuchAlgorithmExceptio...");
			}

			// Computes MD5(B64(MD5(id ":" pass)) ":" serverNonce), with strings encoded in
			// pCharsetName.
			md.update(id.getBytes(pCharsetName));
			md.update(":".getBytes(pCharsetName));
			md.update(pass);

			byte[] digest = md.digest();
			byte[] tempbuf = Base64.encode(digest, pCharsetName).getBytes(pCharsetName);

			md.reset();
			md.update(tempbuf);
			md.update(":".getBytes(pCharsetName));
			md.update(serverNonce);
			cred = md.digest();
			DMLog.logD("DMUtils", "MD5 Cred calculated");
		} else if (headerScheme.equals("syncml:auth-basic")) {
			String tmp = id + ":" + new String(pass, pCharsetName);
			cred = tmp.getBytes(pCharsetName);
			DMLog.logD("DMUtils", "BASIC Cred calculated");
		}
		// A null format counts as "b64"; any other format returns the raw bytes unencoded.
		if (format == null || format.equals("b64")) {
			cred = Base64.encode(cred, pCharsetName).getBytes(pCharsetName);
		}
		return cred;
	}

	/**
	 * 
	 * @param pPasswordType
	 *            The hash algorithm; only MD5 is supported.
	 * @param pServerId
	 *            The serverId is used as the user name for the server during
	 *            challenge authentication
	 * @param pServerPW
	 *            The serverPW is used as the password for the server during
	 *            challenge authentication
	 * @param pDeviceNonce
	 *            The nonce hashed into the MAC.
	 * @param pMsgAsByteArray
	 *            The raw byte data in the body of the message.
	 * @return The base64 encoded MAC.
	 * @throws IllegalArgumentException
	 *             pPasswordType is not MD5 or any of the parameters is
	 *             null.
	 * @throws UnsupportedEncodingException
	 *             if the charset is not supported.
	 */
	public static String calculateHmac(String pPasswordType, String pServerId, byte[] pServerPW, byte[] pDeviceNonce,
			byte[] pMsgAsByteArray) throws IllegalArgumentException, UnsupportedEncodingException {

		// All five inputs are required; any null is rejected before hashing starts.
		if (pPasswordType == null || pServerId == null || pServerPW == null || pDeviceNonce == null || pMsgAsByteArray == null) {
			DMLog.logE("DMUtils", "In DMUtils.calculateHmac(): One of the parameters" + "was null.");
			throw new IllegalArgumentException("One of the parameters" + "was null.");
		}
		// The check ignores case, so "md5" passes and is handed to getInstance unchanged.
		if (!pPasswordType.equalsIgnoreCase("MD5")) {
			// Only MD5-algorithm issupported at the moment.
			DMLog.logE("DMUtils", "In DMUtils.calculateHmac(): " + "Only MD5-algorithm issupported at the moment.");
			throw new IllegalArgumentException("Only MD5-algorithm issupported at the moment.");
		}

		MessageDigest md = null;
		try {
			md = MessageDigest.getInstance(pPasswordType);
		} catch (NoSuchAlgorithmException e) {
			DMLog.logE("DMUtils", "In DMUtils.calculateCred(): catch NoSuchAlgorithmExceptio...");
		}

		// The MAC is MD5(B64(MD5(id ":" pw)) ":" nonce ":" B64(MD5(body))). The body digest is
		// taken first so that md can be reused.
		md.update(pMsgAsByteArray);
		byte[] digest_b64 = Base64.encode(md.digest(), "utf-8").getBytes();
		md.reset();
		// These getBytes() calls use the platform default charset, unlike calculateCred, which
		// takes a charset.
		md.update(pServerId.getBytes());
		md.update(":".getBytes());
		md.update(pServerPW);

		byte[] digest_inter_b64 = Base64.encode(md.digest(), "utf-8").getBytes();
		md.reset();
		md.update(digest_inter_b64);
		md.update(":".getBytes());
		md.update(pDeviceNonce);
		md.update(":".getBytes());
		md.update(digest_b64);
		return Base64.encode(md.digest(), "utf-8");

	}
}
