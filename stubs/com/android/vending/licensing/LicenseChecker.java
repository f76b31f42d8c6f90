// Stand-in for LicenseChecker of the License Verification Library (com.android.vending.licensing,
// in the app's own variant with four constructor arguments), which is not served by any package
// registry. There is no market licence service here: every check answers "not licensed", unless
// a test has called setLicensed(true).
package com.android.vending.licensing;

import android.content.Context;

public class LicenseChecker {
	private static volatile boolean sLicensed = false;

	private final ServerManagedPolicy mPolicy;

	public LicenseChecker(Context context, ServerManagedPolicy policy, String encodedPublicKey, boolean debug) {
		mPolicy = policy;
	}

	/**
	 * Only tests call this: the following checks answer licensed (true) or not licensed (false).
	 */
	public static void setLicensed(boolean licensed) {
		sLicensed = licensed;
	}

	public void checkAccess(LicenseCheckerCallback callback) {
		if (sLicensed) {
			mPolicy.processServerResponse(ServerManagedPolicy.LicenseResponse.LICENSED);
			callback.allow();
		} else {
			mPolicy.processServerResponse(ServerManagedPolicy.LicenseResponse.NOT_LICENSED);
			callback.dontAllow();
		}
	}

	public void onDestroy() {
	}
}
