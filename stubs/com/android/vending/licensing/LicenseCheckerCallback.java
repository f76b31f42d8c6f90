// Stand-in for LicenseCheckerCallback of the License Verification Library
// (com.android.vending.licensing), which is not served by any package registry.
package com.android.vending.licensing;

public interface LicenseCheckerCallback {

	/** The stand-in's checks never end in an application error, so no code is listed. */
	public enum ApplicationErrorCode {
	}

	public void allow();

	public void dontAllow();

	public void applicationError(ApplicationErrorCode errorCode);
}
