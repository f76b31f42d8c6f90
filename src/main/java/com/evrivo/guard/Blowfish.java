/*
 * Encrypts and decrypts byte arrays with Blowfish in ECB mode without padding, keyed once through
 * initialize, and converts bytes to and from hex text. Text is padded with prepareStr so its bytes
 * fill whole blocks before encryption.
 */
package com.evrivo.guard;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import com.evrivo.almawrid.arabic_english.widget.Hex;

/**
 * Blowfish on whole 8-byte blocks (ECB, no padding) with the JDK's cipher. Texts are padded with
 * prepareStr before they are encrypted, and the padding is trimmed off after decryption.
 */
public class Blowfish {

    private static final int BLOCK_SIZE = 8;

    private SecretKeySpec key;

    /**
     * Up to 56 bytes; a longer key makes crypt fail.
     */
    public void initialize(byte[] key) {
        this.key = new SecretKeySpec(key, "Blowfish");
    }

    /**
     * The data must be a whole number of blocks, or a BlowfishException is thrown.
     */
    public byte[] crypt(byte[] data, boolean encrypt) throws BlowfishException {
        try {
            // A new cipher is built on every call, so nothing but the key carries over between
            // calls.
            Cipher cipher = Cipher.getInstance("Blowfish/ECB/NoPadding");
            // initialize must have run so that key is set.
            cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, key);
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            // Every cipher failure, such as a bad key or a partial block, becomes a
            // BlowfishException with the original message.
            throw new BlowfishException(e.toString());
        }
    }

    /**
     * Pads the text with spaces until its UTF-8 form fills whole blocks; "abc" becomes "abc" and
     * five spaces.
     */
    public static String prepareStr(String str) {
        StringBuilder result = new StringBuilder(str);
        try {
            int length = str.getBytes("UTF-8").length;
            // The test comes before each increment, so length 3 is checked at 3 to 7 and gets five
            // spaces, while a length of 0 or 8 gets none. A space is one UTF-8 byte, so the count
            // stays exact even for multi-byte text.
            while (length++ % BLOCK_SIZE != 0)
                result.append(' ');
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return result.toString();
    }

    /**
     * Two lowercase hex digits per byte.
     */
    public static String getHexString(byte[] data) {
        return new String(Hex.encode(data));
    }

    /**
     * Reads two hex digits per byte, either case; surrounding white space is ignored.
     */
    public static byte[] hexToBytes(String hex) throws IOException {
        hex = hex.trim();
        if (hex.length() % 2 != 0)
            throw new IOException("Odd length of hex string");
        // An empty string gives an empty array.
        byte[] result = new byte[hex.length() / 2];
        for (int i = 0; i < result.length; i++) {
            // Character.digit gives -1 for a non-hex char, which the next check rejects; "0aFF"
            // yields 0x0A and 0xFF (stored as byte -1).
            int high = Character.digit(hex.charAt(2 * i), 16);
            int low = Character.digit(hex.charAt(2 * i + 1), 16);
            if (high < 0 || low < 0)
                throw new IOException("Not a hex string");
            result[i] = (byte) ((high << 4) | low);
        }
        return result;
    }
}
