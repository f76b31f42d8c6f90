/*
 * Always grants access: check() calls allow() at once on the calling thread, and both cached
 * answers report licensed.
 */
package com.evrivo.lvl;

import android.content.Context;

public class LicenseChekerStub extends EvrivoLicenseChecker {

    public LicenseChekerStub(Context context) {
	super(context);
    }

    @Override
    public void check() {
	if (getLicenseCheckCallback() != null) {
	    getLicenseCheckCallback().allow();
	}
    }

    @Override
    public CheckResult getLastResponse() {
	return CheckResult.LICENSED;
    }

    public boolean allowAccessFromCache() {
    	return true;
        }
}
