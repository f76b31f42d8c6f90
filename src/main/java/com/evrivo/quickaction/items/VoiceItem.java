/*
 * Quick-action item for speech-recognition search. Each availability check asks PackageManager for
 * activities that handle ACTION_RECOGNIZE_SPEECH. While the static language map is empty, a
 * successful check seeds it with "en" and asks the recognizer for its supported tags by an ordered
 * broadcast, replacing the map when the reply arrives through a Handler. The map, from short code
 * to full tag, drives both isEnabled and the language sent in startVoiceRecognitionActivity.
 * Without a recognizer, a click shows a hint dialog that leads to a market search.
 */
package com.evrivo.quickaction.items;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.speech.RecognizerIntent;

import com.evrivo.almawrid.arabic_english.R;
import com.evrivo.almawrid.arabic_english.Start;
import com.evrivo.almawrid.arabic_english.Utils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class VoiceItem implements ISearchItem {

	private Start parent;
	
	/**
	 * Shared by all instances; keys are two-letter codes or "zh", values the first full tag the
	 * recognizer reported for that code.
	 */
	private static HashMap<String, String> supportLanguage = new HashMap<String, String>();
	
	private static final String VOICE_PACKAGE_NAME = "com.google.android.voicesearch.x";
	private static final String VOICE_URI_MARKET = "http://market.android.com/search?q=com.google.android.voicesearch.x";
	private static final int MAX = 5;
	
	
	public VoiceItem(Start parent) {
		this.parent=parent;
		// Called only to start the language query early, so the map may be filled before the first
		// isEnabled; the result is ignored.
		canRunGoogleVoice();
	}

	
	private boolean canRunGoogleVoice(){
		boolean exists = false;
		PackageManager pm = parent.getPackageManager();
		List<ResolveInfo> activities = pm.queryIntentActivities(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
		// Any matching activity counts; initRecognition runs on each successful check but does
		// work only while the map is empty.
		if(activities.size() != 0){
			initRecognition();
			exists = true;
		}
		return exists;
	}
	
	@Override
	public void perfomOnClick() {
		if(canRunGoogleVoice())
			startVoiceRecognitionActivity();
		else
			Utils.showDialog(parent, parent.getString(R.string.qa_voice_hint), new DialogInterface.OnClickListener(){
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					goGoogleVoiceMarket();
				}
			});
	}
	
	
	private void initRecognition(){
		// Seeding "en" makes the map non-empty at once, so later checks made before the reply
		// arrives do not send a second query.
		if(supportLanguage.isEmpty()){
			supportLanguage.put("en", "en-AU");
			// The no-argument Handler binds to the calling thread's Looper, so the map is replaced
			// on that thread, not inside the broadcast receiver.
			Handler h = new Handler(){
				@Override
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					Bundle b = msg.getData();
					if(b != null){
						ArrayList<String> list = b.getStringArrayList("lang");
						// The whole map is replaced, so "en" survives only if the reply lists an
						// en tag; an empty reply empties the map, and the next check seeds and
						// queries again.
						if(list != null)
							supportLanguage = parseLang(list);
					}
				}
			};
			getSupportedLanguageRecognitions(h);
		}
	}
	
	private HashMap<String, String> parseLang(ArrayList<String> list){
		HashMap<String, String> out = new HashMap<String, String>();
		for(String lang : list){
			// Example: ["en-US","en-GB","cmn-Hans-CN","yue-Hant-HK","fil-PH"] gives en to en-US
			// (first wins), zh to cmn-Hans-CN, skips yue because zh is taken, and drops fil as
			// neither two letters nor cmn or yue.
			String lg = lang.split("-")[0];
			if(lg != null && !out.containsKey(lg)){
				if(lg.length() == 2){
					out.put(lg, lang);
				}
				else if(lg.equals("cmn") || lg.equals("yue")){
					if(!out.containsKey("zh")){
						out.put("zh", lang);
					}
				}
			}
		}
		return out;
	}
	
	private void getSupportedLanguageRecognitions(final Handler h) {
// On any failure this empty message is sent; its data has no "lang" list, so the handler leaves
// the seeded map unchanged.
Message m = Message.obtain(h);
try
{
    // Both the extra name and getVoiceDetailsIntent are reached by reflection, so any lookup or
    // invoke failure ends in the catch below.
    Class<?> speech = Class.forName("android.speech.RecognizerIntent");
    final String bundleExtraName = (String) speech.getField("EXTRA_SUPPORTED_LANGUAGES").get(null);

    // getVoiceDetailsIntent(final Context context)
    Method method = RecognizerIntent.class.getDeclaredMethod("getVoiceDetailsIntent", Context.class);
    Intent intent = (Intent)method.invoke(null, parent);

    // The receiver passed here runs last, after the recognizer's receivers, and reads the result
    // extras they set; the initial code is RESULT_OK and there are no initial extras.
    parent.sendOrderedBroadcast(intent, null, // null: no receiver permission required
            new BroadcastReceiver() {
                @Override
                public void onReceive(final Context context, final Intent intent) {
                    Bundle bundle = getResultExtras(false);
                    // No extras means no reply at all; then no message is sent and the map keeps
                    // only "en".
                    if (bundle == null)
                        return;
                    ArrayList<String> results = bundle.getStringArrayList(bundleExtraName);
                    Message m = h.obtainMessage();
                    // Cleared so the handler sees only the "lang" entry.
                    m.getData().clear();
                    m.getData().putStringArrayList("lang", results);
                    h.sendMessage(m);
                }
            }, null, Activity.RESULT_OK, null, null);
} catch(Exception e){
    h.sendMessage(m);
}
	}
	
	private void startVoiceRecognitionActivity() {
		// Up to MAX web-search results come back to the parent under Start.REQUEST_VOICE.
		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
				RecognizerIntent.LANGUAGE_MODEL_WEB_SEARCH);
		intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, MAX);
		String lg = parent.getDirection() == null ? null : parent.getDirection().getFromLang().getShortForm();
		// English always asks for en-US, whatever the map holds for "en". Other languages use the
		// map's tag, which is null for an unlisted code or no direction.
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "en".equals(lg) ? "en-US" : supportLanguage.get(lg));
		try {
			parent.startActivityForResult(intent, Start.REQUEST_VOICE);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public boolean isEnabled() {
		// Also true when no recognizer exists, so a click can offer the market dialog. False with
		// a recognizer but no direction yet.
		return !canRunGoogleVoice() || (parent.getDirection() != null
				&& supportLanguage.containsKey(parent.getDirection().getFromLang().getShortForm()));
	}

	private void goGoogleVoiceMarket() {
		Utils.goMarketWithUrl(parent, VOICE_URI_MARKET);
	}
}
