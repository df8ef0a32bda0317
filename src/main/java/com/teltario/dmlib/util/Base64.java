package com.teltario.dmlib.util;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

/**
 * Plain base64 (RFC 4648, with padding, no line breaks). The decoders return null on bad input.
 */
public final class Base64 {

	private Base64(){
	}

	public static String encode(byte[] data, String charsetName) throws UnsupportedEncodingException {
		return new String(java.util.Base64.getEncoder().encode(data), charsetName);
	}

	/**
	 * Encodes the UTF-8 bytes of str.
	 */
	public static String encode(String str) throws UnsupportedEncodingException {
		return encode(str.getBytes(StandardCharsets.UTF_8), "UTF-8");
	}

	/**
	 * Returns the decoded bytes as UTF-8 text, or null if str is null or not base64.
	 */
	public static String decode(String str) {
		byte[] data = (str == null) ? null : decode(str.getBytes(StandardCharsets.UTF_8));
		return (data == null) ? null : new String(data, StandardCharsets.UTF_8);
	}

	public static byte[] decode(byte[] data) {
		try {
			return java.util.Base64.getDecoder().decode(data);
		} catch (IllegalArgumentException e) {
			DMLog.logException(e);
			return null;
		}
	}
}
