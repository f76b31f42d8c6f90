package com.evrivo.almawrid.arabic_english.widget;

/**
 * Hex text of binary data for the cursor columns other apps read.
 */
public class Hex {

	private static final char[] DIGITS = "0123456789abcdef".toCharArray();

	private Hex() {
	}

	/**
	 * Two lowercase digits per byte, high half first: {0x1f, 0xa0} gives "1fa0".
	 */
	public static char[] encode(byte[] data) {
		char[] result = new char[data.length * 2];
		for (int i = 0; i < data.length; i++) {
			result[2 * i] = DIGITS[(data[i] >> 4) & 0x0f];
			result[2 * i + 1] = DIGITS[data[i] & 0x0f];
		}
		return result;
	}
}
