// Stand-in for LicenseChecker of the License Verification Library (com.android.vending.licensing,
// in the app's own variant with four constructor arguments), which is not served by any package
// registry. There is no market licence service here: every check answers "not licensed".
package com.android.vending.licensing;

import android.content.Context;

public class LicenseChecker {
	private final ServerManagedPolicy mPolicy;

	public LicenseChecker(Context context, ServerManagedPolicy policy, String encodedPublicKey, boolean debug) {
		mPolicy = policy;
	}

	/**
	 * Answers before returning and never asks the policy. The library allows at once only if its
	 * policy already does, and otherwise calls back later from the licensing service.
	 */
	public void checkAccess(LicenseCheckerCallback callback) {
		mPolicy.processServerResponse(ServerManagedPolicy.LicenseResponse.NOT_LICENSED);
		callback.dontAllow();
	}

	public void onDestroy() {
	}
}
