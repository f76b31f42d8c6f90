// Stand-in for Zirconia of the Samsung Apps licence library (com.samsung.zirconia), which is not
// served by any package registry. There is no store licence service here: every check answers
// "not licensed" (error 11, as ZirconiaChecker reads it).
package com.samsung.zirconia;

import android.app.Activity;

public class Zirconia {
	private static final int ERROR_NOT_LICENSED = 11;

	private LicenseCheckListener mListener;
	private int mError = 0;

	public Zirconia(Activity activity) {
	}

	public void setLicenseCheckListener(LicenseCheckListener listener) {
		mListener = listener;
	}

	/** The stand-in takes no options into account. */
	public void checkLicense(boolean option1, boolean option2) {
		mError = ERROR_NOT_LICENSED;
		if (mListener != null) {
			mListener.licenseCheckedAsInvalid();
		}
	}

	public int getError() {
		return mError;
	}
}
