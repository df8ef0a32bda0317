package com.teltario.dmlib.util;

/**
 * Hex text of byte arrays: two upper-case digits a byte, no spaces or line breaks, so the text
 * can be kept as a tree value.
 */
public final class HexDump {

	private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

	private HexDump(){
	}

	public static String dumpHexString(byte[] array) {
		char[] buf = new char[array.length * 2];
		for (int i = 0; i < array.length; i++) {
			buf[2 * i] = HEX_DIGITS[(array[i] >> 4) & 0x0F];
			buf[2 * i + 1] = HEX_DIGITS[array[i] & 0x0F];
		}
		return new String(buf);
	}

	/**
	 * Reads two digits a byte, either case. A digit that is not hex throws
	 * NumberFormatException; a trailing odd digit is dropped.
	 */
	public static byte[] hexStringToByteArray(String hexString) {
		byte[] buf = new byte[hexString.length() / 2];
		for (int i = 0; i < buf.length; i++) {
			buf[i] = (byte) Integer.parseInt(hexString.substring(2 * i, 2 * i + 2), 16);
		}
		return buf;
	}
}
