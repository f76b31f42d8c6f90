/*
 * Defines the shared license-check contract, with the concrete checker class picked at runtime by
 * reflection from a string resource. A subclass's check() reports through an optional
 * LicenseCheckCallback, and getLastResponse and allowAccessFromCache answer from whatever result
 * that subclass keeps. Callers get a checker from getLicenseChecker, set the callback before
 * check(), and call close() when done.
 */
package com.evrivo.lvl;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.evrivo.almawrid.arabic_english.R;

import java.lang.reflect.Constructor;

public abstract class EvrivoLicenseChecker {
	protected Context context;
	/**
	 * Null means a check's outcome is dropped; subclasses read it through getLicenseCheckCallback
	 * only when they report.
	 */
	private LicenseCheckCallback callback;
	
	public EvrivoLicenseChecker(Context context) {
		this.context = context;
	}
	
	public abstract void check();
	
	public abstract CheckResult getLastResponse();
	
    public abstract boolean allowAccessFromCache();
    
	
	/**
	 * Does nothing by default; LVLChecker overrides it to release its library checker.
	 */
	public void close() {
		
	}
	
	public void setLicenseCheckCallback(LicenseCheckCallback callback) {
		this.callback = callback;
	}
	
	public LicenseCheckCallback getLicenseCheckCallback() {
		return callback;
	}
	
	
    /**
     * True only when an active network exists and reports itself connected; no active network
     * gives false.
     */
    public static boolean isNetwork(Context context) {
    	ConnectivityManager mConnectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
    	NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
    	if(mNetworkInfo != null){
    	        return mNetworkInfo.isConnected();
    	}
    	return false;
        }
	
	
	private static String getClassName(Context context) {
		String store = context.getString(R.string.store);
		
		return store;
	}
	
	// The checker implementation class is named by the store string resource.
	public static EvrivoLicenseChecker getLicenseChecker(Context context) {
		String className = getClassName(context);
		EvrivoLicenseChecker chekcer = null;
		Class<? extends EvrivoLicenseChecker> chekerClass = null;
		// The named class needs a public constructor taking a Context. Any failure, such as an
		// unknown name or a class that is not a subclass, is printed and null is returned, so
		// callers must check for null.
		try {
			chekerClass = (Class<? extends EvrivoLicenseChecker>) Class.forName(className);
			Log.d("init license checker", className);
			Constructor<? extends EvrivoLicenseChecker> contructor = chekerClass.getConstructor(Context.class);
			chekcer = contructor.newInstance(context);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return chekcer;
	}
	
	
	public enum CheckResult {
		LICENSED ,
		
		NOTLICENSED,
		
		ERROR,
		
		NO_CHECKED
		;
	}
	
	public static interface LicenseCheckCallback {
		public void allow();
		
		public void dontAllow();
	}
	
}
