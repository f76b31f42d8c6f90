/*
 * Base activity that applies the current theme from ThemeManager right after the platform's own
 * creation step.
 */
package com.evrivo.ui;

import android.app.Activity;
import android.os.Bundle;

import com.evrivo.almawrid.arabic_english.ThemeManager;

public class ThemeActivity extends Activity {
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ThemeManager.applyTheme(this);
	}
	
}
