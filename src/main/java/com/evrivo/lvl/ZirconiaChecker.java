/*
 * Checks the license through the Zirconia library, which needs an Activity. Its listener callbacks
 * record the outcome in the static lastResult, then forward allow or dontAllow to the app's
 * callback. lastResult is shared by all instances and volatile, so a result written by a listener
 * callback is seen by later reads on other threads.
 */
package com.evrivo.lvl;

import android.app.Activity;
import android.content.Context;

import com.samsung.zirconia.LicenseCheckListener;
import com.samsung.zirconia.Zirconia;

public class ZirconiaChecker extends EvrivoLicenseChecker {
    /**
     * Starts as NO_CHECKED, so allowAccessFromCache stays true until a check fails with error 11.
     */
    static volatile CheckResult lastResult = CheckResult.NO_CHECKED;
    private Zirconia zirconia;
    private ZirconiaCallbackWrapper callback = new ZirconiaCallbackWrapper();
    
    public ZirconiaChecker(Context context) {
	super(context);
    }

    @Override
    public void check() {
	// The callback hears dontAllow before the exception is thrown, so a caller that ignores the
	// exception still sees a denial.
	if (!(context instanceof Activity)) {
	    if (getLicenseCheckCallback() != null) {
		getLicenseCheckCallback().dontAllow();
	    }
	    throw new IllegalArgumentException("In Zirconia checker Context must be Activity");
	}
	zirconia = new Zirconia((Activity) context);
	zirconia.setLicenseCheckListener(callback);
	zirconia.checkLicense(false, false);
    }

    @Override
    public CheckResult getLastResponse() {
	return lastResult;
    }
    public boolean allowAccessFromCache() {
	// ERROR and NO_CHECKED both allow; only NOTLICENSED denies.
	return getLastResponse() != CheckResult.NOTLICENSED;
        }
    
    private class ZirconiaCallbackWrapper implements LicenseCheckCallback, LicenseCheckListener {

	@Override
	public void licenseCheckedAsInvalid() {
	    // Error code 11 means not licensed; any other error is a check failure.
	    if (zirconia.getError() == 11) {
    		lastResult = CheckResult.NOTLICENSED;
    	    dontAllow();
	    } else {
		lastResult = CheckResult.ERROR;
		dontAllow();
	    }
	}

	@Override
	public void licenseCheckedAsValid() {
	    lastResult = CheckResult.LICENSED;
	    allow();
	}

	@Override
	public void allow() {
	    if (getLicenseCheckCallback() != null) {
		getLicenseCheckCallback().allow();
	    }
	}

	@Override
	public void dontAllow() {
	    if (getLicenseCheckCallback() != null) {
            getLicenseCheckCallback().dontAllow();
        }
	}
    }

}
