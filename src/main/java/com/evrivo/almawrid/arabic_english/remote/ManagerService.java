/*
 * Collects dictionary descriptions from every installed package offering the shared main activity
 * action and rebroadcasts them as one RECEIVE_SERVICES intent. onStart finds the packages, starts
 * each one's GET_ALL_INFO service and counts the expected replies. The receiver registered in
 * onCreate merges each RECEIVE_ALL_INFO reply into map and sends the combined result once count
 * reaches max. busy blocks a second round until the current one completes.
 */
package com.evrivo.almawrid.arabic_english.remote;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ManagerService extends Service {

	private BroadcastReceiver rec;
	/**
	 * True from the start of a round until its last reply; starts that arrive while busy are
	 * ignored.
	 */
	private boolean busy = false;
	/**
	 * max is the number of services asked, count the replies received, error replies included.
	 */
	private int max;
	private int count;
	HashMap<String, Bundle> map;
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	public ManagerService() {
		super();
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		rec = new BroadcastReceiver(){
			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.getAction().equals("com.paragon.evrivo.action.RECEIVE_ALL_INFO")){
					// Error replies add nothing but still count, so the round can finish.
					if (intent.getStringExtra("error") == null){
						String[] names = intent.getStringArrayExtra("names");
						for (String name : names) {
							map.put(name, intent.getBundleExtra(name));
						}
					}
					count++;
					// With three packages asked, the third reply sends the combined result.
					if (count >= max){
						busy = false;
						Intent servicesIntent = new Intent("com.paragon.evrivo.action.RECEIVE_SERVICES");
						servicesIntent.putExtra("names", map.keySet().toArray(new String[map.keySet().size()]));
						for (String name : map.keySet()) {
							servicesIntent.putExtra(name, map.get(name));
						}
						sendBroadcast(servicesIntent);
					}
				}
			}};
		IntentFilter filters = new IntentFilter();
		filters.addAction("com.paragon.evrivo.action.RECEIVE_ALL_INFO");
		filters.addCategory("com.evrivo.almawrid.arabic_english");
		registerReceiver(rec, filters);
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		if (busy == false){
			busy = true;
			List<ResolveInfo> list = getInstanceServiceEvriVo(this);
			ArrayList<String> out = new ArrayList<String>();
			for (ResolveInfo resolveInfo : list) {
				out.add(resolveInfo.activityInfo.packageName);
			}
			max = out.size();
			count = 0;
			map = new HashMap<String, Bundle>();
			for (String packageName : out) {
				// Named by package: newer systems start no service from an implicit intent.
				startService(new Intent(packageName + ".GET_ALL_INFO").setPackage(packageName));
			}
			// With no dictionary to ask, no reply comes: the empty list is the answer.
			if (max == 0){
				busy = false;
				sendBroadcast(new Intent("com.paragon.evrivo.action.RECEIVE_SERVICES").putExtra("names", new String[0]));
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (rec != null){
			unregisterReceiver(rec);
		}
	}
	
	/**
	 * Finds packages whose activities handle the shared main action; their package names become
	 * the service targets.
	 */
	private List<ResolveInfo> getInstanceServiceEvriVo(Context mContext){
		PackageManager packageManager = mContext.getPackageManager();
		Intent intent = new Intent("com.paragon.all_evrivo.action.MAIN");
		return packageManager.queryIntentActivities(intent, 0);
	}
	
}
