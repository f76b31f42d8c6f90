package com.evrivo.guard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BlowfishTest {

    /**
     * A request parameter and an answer as the guard code makes and reads them: padded UTF-8 text,
     * encrypted with the guard's key, sent as hex; and standard Blowfish (the published vector of
     * the all-zero key and block), so a server with any Blowfish reads it.
     */
    @Test
    public void guardTextSurvivesEncryptionAsHex() throws Exception {
        String serial = "A1AMAE-12345-67890-11111x";
        String padded = Blowfish.prepareStr(serial);
        assertEquals(32, padded.length());

        String hex = Blowfish.getHexString(RequestUtils.cryptoWithBlowFish(padded, true));
        assertEquals(64, hex.length());
        byte[] opened = RequestUtils.cryptoWithBlowFish(Blowfish.hexToBytes(hex.toUpperCase() + "\n"), false);
        assertEquals(serial, new String(opened, "UTF-8").trim());

        Blowfish blowfish = new Blowfish();
        blowfish.initialize(new byte[8]);
        assertEquals("4ef997456198dd78", Blowfish.getHexString(blowfish.crypt(new byte[8], true)));
        assertArrayEquals(new byte[8], blowfish.crypt(Blowfish.hexToBytes("4ef997456198dd78"), false));
    }
}
