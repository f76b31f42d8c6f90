// Stand-in for AESObfuscator of the License Verification Library (com.android.vending.licensing),
// which is not served by any package registry. The stand-in keeps nothing on disk, so there is
// nothing to obfuscate: it only takes the arguments LVLChecker gives.
package com.android.vending.licensing;

public class AESObfuscator {

	/**
	 * The library derives an AES key from these arguments. Here they are ignored.
	 */
	public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
	}
}
