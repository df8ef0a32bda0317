/*
 * Decrypts account data with an AES key fixed in the class and splits the resulting text into
 * lines.
 */
package com.teltario.cm.util;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class SimpleAES {

    // placeholder: the real 32 byte key goes here
    private final static byte[] cipherKey = { 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

    /**
     * Splitting on "\n" drops trailing empty strings, so "user\npass\n" gives two elements. A
     * failed decryption returns "", which gives one empty element.
     */
    public static String[] getAccountInfo(byte[] value) {
        String rawString = decodeFromBytes(value);
        return rawString.split("\n");
    }

    public static String decodeFromBytes(byte[] value) {
        String rtn = "";

        // Plain "AES" uses the provider's default mode and padding, so the input must have been
        // encrypted with the same settings. Any listed exception is printed and "" is returned.
        // The plaintext is decoded with the platform default charset.
        SecretKeySpec key = new SecretKeySpec(cipherKey, "AES");
        try {
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.DECRYPT_MODE, key);
            rtn = new String(cipher.doFinal(value));
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        }

        return rtn;
    }
}
