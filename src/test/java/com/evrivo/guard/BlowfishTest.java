/*
 * Checks Blowfish against a fixed known answer. After initialize with an 8-byte key, crypt with
 * true must encrypt an 8-byte block to the expected hex. crypt with false on the hex-decoded
 * result must give the block back, which also shows getHexString and hexToBytes are inverses.
 */
package com.evrivo.guard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BlowfishTest {

    /**
     * Standard Blowfish (the published vector of the all-zero key and block), so a server with any
     * Blowfish reads what the guard sends; the serial check's own round trip is RegistrationTest's.
     */
    @Test
    public void isStandardBlowfish() throws Exception {
        Blowfish blowfish = new Blowfish();
        blowfish.initialize(new byte[8]);
        assertEquals("4ef997456198dd78", Blowfish.getHexString(blowfish.crypt(new byte[8], true)));
        assertArrayEquals(new byte[8], blowfish.crypt(Blowfish.hexToBytes("4ef997456198dd78"), false));
    }
}
