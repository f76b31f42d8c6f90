/*
 * Quick-action search item that opens an installed external app by its package name, or, when that
 * package is missing, shows a hint dialog whose button opens a market search for it. Each click
 * checks the package again through PackageManager, so an install made while the screen is open is
 * picked up on the next click. The item is hidden only when the app brand is "PONS".
 */
package com.evrivo.quickaction.items;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;

import com.evrivo.almawrid.arabic_english.R;
import com.evrivo.almawrid.arabic_english.Utils;

public class GooglesItem implements ISearchItem {

	private Activity mParent;
	
	private static final String GOOGLES_PACKAGE_NAME = "com.google.android.apps.unveil";
	private static final String GOOGLES_URI_MARKET = "http://market.android.com/search?q=com.google.android.apps.unveil";
	
	public GooglesItem(Activity parent) {
		mParent = parent;
	}

	/**
	 * getPackageInfo throws NameNotFoundException for a package that is not installed; the empty
	 * catch leaves the result false.
	 */
	private boolean canRunGoogles(){
		boolean exists = false;
		PackageManager pm = mParent.getPackageManager();
		try {
			pm.getPackageInfo(GOOGLES_PACKAGE_NAME, 0);
			exists = true;
		} catch (NameNotFoundException e) {}
		return exists;
	}
	
	@Override
	public boolean isEnabled() {
		return !Utils.getBrand(mParent).equals("PONS");
	}
	
	private Intent getGooglesIntent(){
		return mParent.getPackageManager().getLaunchIntentForPackage(GOOGLES_PACKAGE_NAME);
	}

	@Override
	public void perfomOnClick() {
		if(canRunGoogles())
			runGoogles();
		else
			Utils.showDialog(mParent, mParent.getString(R.string.qa_googles_hint), new DialogInterface.OnClickListener(){
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					goGooglesMarket();
				}
			});
	}

	private void goGooglesMarket() {
		Utils.goMarketWithUrl(mParent, GOOGLES_URI_MARKET);
	}
	
	private void runGoogles(){
		try {
			// Request code 5 goes to the parent activity's onActivityResult; a missing activity is
			// only logged, so the click then shows nothing.
			mParent.startActivityForResult(getGooglesIntent(), 5);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}
}
