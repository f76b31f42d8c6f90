/*
 * Main settings screen. It loads preferences from XML, points the font entry at
 * PreferenceFontActivity, and shows the widget category only when the companion widget package is
 * missing or has a lower versionCode than this app's "widget.versionCode" meta-data. Clicking the
 * widget entry copies the bundled APK from assets into private files and opens the package
 * installer; onActivityResult then removes the category once install or update succeeded. A
 * ContentObserver on CHANGE_URI re-applies the theme layout for the activity's lifetime, and
 * onResume refreshes the theme title.
 */
package com.evrivo.settings;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import com.evrivo.almawrid.arabic_english.R;
import com.evrivo.almawrid.arabic_english.ThemeManager;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

public class PreferenceBaseActivity extends PreferenceActivity {
	public static final String SYNC_PASSWORD = "sync_pass"; 
	public static final String SYNC_EMAIL = "sync_email"; 
	
	/**
	 * Keys looked up with findPreference in the preferences inflated from R.xml.evrivo_preference.
	 */
	public static final String THEME_KEY = "key_theme";
	public static final String FONT_KEY = "key_font";
	public static final String CLIPBOARD_KEY = "key_clipboard";
	public static final String KEYBOARD_KEY = "key_keyboard";
	public static final String WIDGET_CAT = "widget_cat";
	public static final String WIDGET_PREF = "widget_pref";
	
	/**
	 * Tell onActivityResult whether the installer was opened to install or to update the widget.
	 */
	public static final int WIDGET_INSTALL_REQUEST_CODE = 1;
	public static final int WIDGET_UPDATE_REQUEST_CODE = 2;
	
	private Bundle mAppExtras;
	private MyDataObserver mObserver;
		

	public static interface PrefChangeListener{
		public void onChange();
	}
	private class MyDataObserver extends ContentObserver{
		private PrefChangeListener mListener;
		
		public MyDataObserver(Handler handler, PrefChangeListener listener) {
			super(handler);
			mListener = listener;
		}
	
		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			if(mListener != null) mListener.onChange();
		}
	}
	
	/**
	 * Observed in init; a change notified on exactly this URI triggers updateTheme.
	 */
	public static Uri CHANGE_URI = Uri.parse("content://changeData");
	
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before init, because checkWidgetPrefs reads mAppExtras through
		// isWidgetNeedUpdate.
		mAppExtras = getApplicationExtras();
		init();
	}
	
	private void init(){
		initLayout();
		setTitle(R.string.menu_settings);
		addPreferencesFromResource(R.xml.evrivo_preference);
		// CLEAR_TOP returns to an existing font screen in the task instead of stacking a new one.
		findPreference(FONT_KEY).setIntent(new Intent(this, PreferenceFontActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
		
		checkWidgetPrefs();
		
		// Only the exact CHANGE_URI is observed (no descendants), until onDestroy. Each
		// notification re-applies the theme layout on this thread's Handler.
		mObserver = new MyDataObserver(new Handler(), new PrefChangeListener(){

			@Override
			public void onChange() {
				updateTheme();
			}});
		getContentResolver().registerContentObserver(CHANGE_URI, false, mObserver);
	}

	@Override
	protected void onDestroy() {
		// Pairs with the registration in init; without it the observer would outlive the activity.
		getContentResolver().unregisterContentObserver(mObserver);
		super.onDestroy();
	}
	
	private void initLayout(){
		ThemeManager.applyTheme(this);
		// The theme is applied before setContentView so the inflated layout picks it up;
		// updateTheme repeats both steps together.
		setContentView(R.layout.preferences_layout);
	}
	
	private void checkWidgetPrefs(){
    	Preference widget_cat = findPreference(WIDGET_CAT);
    	// Example: widget at versionCode 3 with meta-data 4 shows the entry titled for update; at
    	// 4 the category is removed; not installed shows it titled for install.
    	if(!isWidgetInstalled() || isWidgetNeedUpdate()){
    		findPreference(WIDGET_PREF).setTitle(isWidgetInstalled() ? R.string.settings_widget_update : R.string.settings_widget_install);
    		findPreference(WIDGET_PREF).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
    			private final String WIDGET_APK = "Widget.apk";
    			
    			// Deletes any stale copy, then copies the asset in 1024-byte chunks. A failed copy
    			// returns false before deleteOnExit, and the click handler then starts no installer.
    			private boolean extractWidget() {
    				(new File(getFilesDir(), WIDGET_APK)).delete();
    				InputStream in = null; OutputStream out = null;
    				try {
    					in = getAssets().open(WIDGET_APK);

    					// the package installer has to be able to read the extracted file
    					out = openFileOutput(WIDGET_APK, Context.MODE_WORLD_READABLE);
 
    					byte[] buf = new byte[1024];
    		            int len; 
    		            while ((len = in.read(buf)) != -1) {
    		               out.write(buf, 0, len);
    		            }
    				} catch (Exception e) {
    					e.printStackTrace();
    					return false;
    				} finally {
    					try {
    						if(in != null) in.close();
    					} catch (Exception e) {
    						e.printStackTrace();
    					}

    					try {
    						if(out != null) out.close();
    					} catch (Exception e) {
    						e.printStackTrace();
    					}
    				}
    				(new File(getFilesDir(), WIDGET_APK)).deleteOnExit();
    				return true;
    			}
    			
            	@Override
            	public boolean onPreferenceClick(Preference preference) {
            		if (!extractWidget()) return true;
            		Intent intent = new Intent(Intent.ACTION_VIEW);
            		intent.setDataAndType(
            				Uri.fromFile(new File(getFilesDir(), WIDGET_APK)),
            				"application/vnd.android.package-archive"
            				);
            		// Install or update is decided at click time, and the matching code lets
            		// onActivityResult re-check the right condition.
            		startActivityForResult(intent, isWidgetInstalled() ? WIDGET_UPDATE_REQUEST_CODE : WIDGET_INSTALL_REQUEST_CODE);
                    return true;
            	}
            });
    	} else {
    		getPreferenceScreen().removePreference(widget_cat);
    	}
    }
	
	/**
	 * Falls back to an empty Bundle when the package lookup fails.
	 */
	private Bundle getApplicationExtras(){
		Bundle ex;
		try {
			ApplicationInfo ai = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
			ex = ai.metaData;
		} catch (Exception e) {
			ex = new Bundle();
		}
		return ex;
	}
    
    private boolean isWidgetNeedUpdate(){ 
    	boolean need = false;
    	try {
			PackageInfo pi = getPackageManager().getPackageInfo("com.evrivo.almawrid.arabic_english.widget", 0);
			// Bundle.getInt returns 0 for a missing key, so without the meta-data entry no update
			// is ever needed.
			if(pi.versionCode < mAppExtras.getInt("widget.versionCode")){
				need = true;
			}
    	} catch (Exception e) {
    		e.printStackTrace();
		}
		return need;
    }
    
    private boolean isWidgetInstalled(){
    	boolean installed = false;
    	try {
			// getPackageInfo throws for a missing package; the exception is logged and the result
			// stays false.
			if(getPackageManager().getPackageInfo("com.evrivo.almawrid.arabic_english.widget", 0) != null)  installed = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return installed;
    } 

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);  
        // Null once the category has already been removed, and then there is nothing left to do.
        Preference pref = findPreference(WIDGET_CAT);
        if(pref != null){
        	// The result code is ignored; the package state is checked again instead, so a
        	// cancelled installer leaves the category in place.
        	if(requestCode == WIDGET_INSTALL_REQUEST_CODE){
	        	if(isWidgetInstalled()){
	        		getPreferenceScreen().removePreference(pref);
	        	}
        	} else if (requestCode == WIDGET_UPDATE_REQUEST_CODE){
        		if(!isWidgetNeedUpdate()) getPreferenceScreen().removePreference(pref);
        	}
        }
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	updateThemeTitle();
    }
	
	private void updateTheme(){
		initLayout();
	}
	
	private void updateThemeTitle(){
		updateThemeTitlePreference(findPreference(THEME_KEY), this);
	}
	
	/**
	 * Public and static so any preference can be titled this way, as "<themes title> - <current
	 * theme name>".
	 */
	public static void updateThemeTitlePreference(Preference pref, Context ctx){
		pref.setTitle(ctx.getString(R.string.settings_themes_title) + " - " + ThemeManager.getCurrentTheme(ctx).toString(ctx));
	}
}
