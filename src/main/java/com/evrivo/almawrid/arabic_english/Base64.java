package com.evrivo.almawrid.arabic_english;

import java.io.IOException;

/**
 * Standard Base64 without line breaks.
 */
public class Base64 {

	public static String encodeBytes(byte[] source) {
		return android.util.Base64.encodeToString(source, android.util.Base64.NO_WRAP);
	}

	public static byte[] encodeBytesToBytes(byte[] source) {
		return android.util.Base64.encode(source, android.util.Base64.NO_WRAP);
	}

	/**
	 * Bad input gives an empty array.
	 */
	public static byte[] decode(byte[] source) {
		try {
			return android.util.Base64.decode(source, android.util.Base64.DEFAULT);
		} catch (IllegalArgumentException e) {
			return new byte[0];
		}
	}

	public static byte[] decode(String s) throws IOException {
		try {
			return android.util.Base64.decode(s, android.util.Base64.DEFAULT);
		} catch (IllegalArgumentException e) {
			throw new IOException(e.getMessage());
		}
	}
}
