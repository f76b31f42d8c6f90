package com.evrivo.lvl;

import android.content.Context;
import android.provider.Settings.Secure;

import com.android.vending.licensing.AESObfuscator;
import com.android.vending.licensing.LicenseChecker;
import com.android.vending.licensing.LicenseCheckerCallback;
import com.android.vending.licensing.ServerManagedPolicy;

public class LVLChecker extends EvrivoLicenseChecker {
    private static final byte[] SALT = new byte[] { 0, 0, 0, 0, 0, 0,
	    0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
    private static final String BASE64_PUBLIC_KEY = "REPLACE_WITH_BASE64_PUBLIC_KEY";
    
    private Context mContext;
    private LicenseChecker mCheker;
    private ServerManagedPolicy mPolicy;
    private LicenseCheckerCallback mCallback;
    /**
     * Created once, so the same wrapper is passed to every checkAccess call.
     */
    public LVLCallbackWrapper mCallbackWrapper = new LVLCallbackWrapper();
    
    
    
    public LVLChecker(Context context) {
	super(context);
	mContext = context;
	init(true);
    }
    
    private void init(boolean needInitChecker) {
	
    }
    
    /**
     * Returns the stored policy's allowAccess answer without sending any request.
     */
    public static boolean isNeedCheck(Context context) {
	String deviceId = Secure.getString(context.getContentResolver(), Secure.ANDROID_ID);
	ServerManagedPolicy policy = new ServerManagedPolicy(context, new AESObfuscator(SALT, context.getPackageName(), deviceId));
	return policy.allowAccess();
    }

    @Override
    public void check() {
	String deviceId = Secure.getString(mContext.getContentResolver(), Secure.ANDROID_ID);
	mPolicy = new ServerManagedPolicy(mContext, new AESObfuscator(SALT, mContext.getPackageName(), deviceId));
	mCheker = new LicenseChecker(mContext, mPolicy, BASE64_PUBLIC_KEY, false);
	// Without a callback the checker is built but no request is sent, so set the callback before
	// calling check().
	if (getLicenseCheckCallback() != null) {
	    mCheker.checkAccess(mCallbackWrapper);
	}
    }

    @Override
    public void close() {
	destroy();
    }
    
    public void destroy() {
	// Null when check() never ran, so closing an unused checker does nothing.
	if (mCheker != null) {
    	mCheker.onDestroy();
    }
    }

    @Override
    public CheckResult getLastResponse() {
	String deviceId = Secure.getString(context.getContentResolver(), Secure.ANDROID_ID);
	ServerManagedPolicy policy = new ServerManagedPolicy(context, new AESObfuscator(SALT, context.getPackageName(), deviceId));
	ServerManagedPolicy.LicenseResponse response = policy.getLastResponse();
	CheckResult checker = CheckResult.NO_CHECKED;
	// RETRY maps to ERROR, and any value not listed falls back to NO_CHECKED.
	switch(response) {
	case RETRY:
	    checker = CheckResult.ERROR;
	    break;
	case LICENSED:
	    checker = CheckResult.LICENSED;
	    break;
	case NOT_LICENSED:
	    checker = CheckResult.NOTLICENSED;
	    break;
	case NOT_CHECKED:
	    checker = CheckResult.NO_CHECKED;
	    break;
	default:checker = CheckResult.NO_CHECKED;break;
	}
	return checker;
    }

    public boolean allowAccessFromCache() {
    	String deviceId = Secure.getString(context.getContentResolver(), Secure.ANDROID_ID);
    	ServerManagedPolicy policy = new ServerManagedPolicy(context, new AESObfuscator(SALT, context.getPackageName(), deviceId));
    	ServerManagedPolicy.LicenseResponse response = policy.getLastResponse();
    	// Only a stored NOT_LICENSED denies; NOT_CHECKED and RETRY both allow, e.g. on a first
    	// launch before any answer was stored.
    	return response != ServerManagedPolicy.LicenseResponse.NOT_LICENSED;
        }

    /**
     * Acts as the library's LicenseCheckerCallback and forwards each result to the outer checker's
     * callback, which is read when the result arrives.
     */
    public class LVLCallbackWrapper implements LicenseCheckerCallback,LicenseCheckCallback {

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

		@Override
		public void applicationError(ApplicationErrorCode errorCode) {
			if (getLicenseCheckCallback() != null) {
				getLicenseCheckCallback().dontAllow();
			}
		}
    }
}
