// Stand-in for ServerManagedPolicy of the License Verification Library (com.android.vending.licensing,
// in the app's own variant with NOT_CHECKED), which is not served by any package registry.
// It remembers the licence server's last answer for the process. There is no licence server here:
// until a check says otherwise the answer is NOT_LICENSED.
package com.android.vending.licensing;

import android.content.Context;

public class ServerManagedPolicy {

	public enum LicenseResponse {
		LICENSED, NOT_LICENSED, RETRY, NOT_CHECKED
	}

	private static volatile LicenseResponse sLastResponse = LicenseResponse.NOT_LICENSED;

	public ServerManagedPolicy(Context context, AESObfuscator obfuscator) {
	}

	void processServerResponse(LicenseResponse response) {
		sLastResponse = response;
	}

	public LicenseResponse getLastResponse() {
		return sLastResponse;
	}

	public boolean allowAccess() {
		return sLastResponse == LicenseResponse.LICENSED;
	}
}
