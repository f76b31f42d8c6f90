// Stand-in for LicenseCheckListener of the Samsung Apps licence library (com.samsung.zirconia),
// which is not served by any package registry.
package com.samsung.zirconia;

public interface LicenseCheckListener {

	public void licenseCheckedAsValid();

	public void licenseCheckedAsInvalid();
}
