/*
 * Reads the theme index stored in default shared preferences, maps it to one of three themes, and
 * applies the matching style to a context.
 */
package com.evrivo.almawrid.arabic_english;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class ThemeManager {

	public enum Themes {
		THEME_BLACK, THEME_WHITE, THEME_SEPIA;

		public String toString(Context ctx) {
			switch (this) {
			case THEME_BLACK:
				return ctx.getString(R.string.item_black);
			case THEME_WHITE:
				return ctx.getString(R.string.item_white);
			case THEME_SEPIA:
				return ctx.getString(R.string.item_sepia);
			}
			return super.toString();
		}
	}

	public static Themes getCurrentTheme(Context mContext) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);
		Themes theme;
		try {
			// The stored int is used as an ordinal: 0 is black, 1 is white and 2 is sepia. An
			// out-of-range value, or a stored value that is not an int, falls back to black
			// through the catch.
			theme = Themes.values()[pref.getInt("key_theme", 0)];
		} catch (Exception e) {
			theme = Themes.THEME_BLACK;
		}

		return theme;
	}

	public static void applyTheme(Context mContext) {
		// The style is set on the context passed in, so each context that should show the theme
		// needs its own call.
		switch (getCurrentTheme(mContext)) {
		case THEME_BLACK:
			mContext.setTheme(R.style.Theme_Dark);
			break;
		case THEME_WHITE:
			mContext.setTheme(R.style.Theme_White);
			break;
		case THEME_SEPIA:
			mContext.setTheme(R.style.Theme_Sepia);
			break;
		}
	}
}
