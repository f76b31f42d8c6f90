/*
 * Claims an ordered broadcast for this package: unless already aborted, it aborts it so later
 * receivers miss it, then broadcasts RECEIVE_MANAGER naming this package.
 */
package com.evrivo.almawrid.arabic_english.remote;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class IncommingBroadcast extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (getAbortBroadcast()){
			return;
		}
		else {
			abortBroadcast();
			context.sendBroadcast(new Intent("com.paragon.evrivo.action.RECEIVE_MANAGER").putExtra("manager", "com.evrivo.almawrid.arabic_english"));
		}
	}

}
