package com.evrivo.guard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BlowfishTest {

    /** The guard's request parameter and answer: padded UTF-8 text, encrypted, sent as hex. */
    @Test
    public void guardTextSurvivesEncryptionAsHex() throws Exception {
        byte[] key = new byte[56];
        for (int j = 0; j < key.length; j++)
            key[j] = (byte) (((j * j * j) - (j * 2 * j) + (j * 7)) % 256);
        String serial = "A1AMAE-12345-67890-11111";
        String padded = Blowfish.prepareStr(serial + "x");
        assertEquals(32, padded.length());

        Blowfish blowfish = new Blowfish();
        blowfish.initialize(key);
        byte[] sealed = blowfish.crypt(padded.getBytes("UTF-8"), true);
        String hex = Blowfish.getHexString(sealed);
        assertEquals(64, hex.length());
        byte[] opened = blowfish.crypt(Blowfish.hexToBytes(hex.toUpperCase() + "\n"), false);
        assertEquals(serial + "x", new String(opened, "UTF-8").trim());

        // standard Blowfish: the published vector for an all-zero key and block
        blowfish.initialize(new byte[8]);
        assertEquals("4ef997456198dd78", Blowfish.getHexString(blowfish.crypt(new byte[8], true)));
        assertArrayEquals(new byte[8], blowfish.crypt(Blowfish.hexToBytes("4ef997456198dd78"), false));
    }
}
