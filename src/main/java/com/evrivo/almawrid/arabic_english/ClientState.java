package com.evrivo.almawrid.arabic_english;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.evrivo.engine.IDictionaryInfo;
import com.evrivo.settings.PreferenceFontActivity;

/**
 * State shared by every screen, service and provider of the process. Only the storage types of
 * the bases are persisted (saveToXml, loadFromXml); the enabled and active flags are recomputed
 * from the files by StartThread.
 */
public final class ClientState {

	private static final String DICTIONARY_STORAGE = "DictionaryStorageType";
	private static final String SOUND_STORAGE = "SoundStorageType";
	private static final String MORPHOLOGY_STORAGE = "MorphologyStorageType";

	/**
	 * The translation that started last.
	 */
	public static Translation translation;

	private static boolean launch = false;
	private static String wordForTranslation = "";
	private static int indexForTranslation = -1;
	private static WordItem translatedItem;
	private static int webWidth = 0;
	private static Language currentLanguage = Language.English;
	private static int fontSize = PreferenceFontActivity.DEFAULT_FONT;
	private static int textSize = PreferenceFontActivity.DEFAULT_TEXT;

	// Storage type 1 is the brand folder on the card, 2 the app's files folder (StartThread.getDicPath).
	private static int dictionaryStorageType = 1;
	private static int soundStorageType = 1;
	private static int morphologyStorageType = 1;
	private static boolean dictionaryEnabled = false;
	private static boolean soundEnabled = false;
	private static boolean soundActive = false;
	private static boolean soundJNILoaded = false;
	private static boolean morphologyEnabled = false;
	private static boolean morphologyActive = false;
	private static boolean morphologyJNILoaded = false;

	private ClientState() {
	}

	public static void loadFromXml(SharedPreferences prefs) {
		dictionaryStorageType = prefs.getInt(DICTIONARY_STORAGE, 1);
		soundStorageType = prefs.getInt(SOUND_STORAGE, 1);
		morphologyStorageType = prefs.getInt(MORPHOLOGY_STORAGE, 1);
	}

	public static void saveToXml(SharedPreferences prefs) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(DICTIONARY_STORAGE, dictionaryStorageType);
		editor.putInt(SOUND_STORAGE, soundStorageType);
		editor.putInt(MORPHOLOGY_STORAGE, morphologyStorageType);
		editor.commit();
	}

	public static void loadFontSize(Context ctx) {
		fontSize = PreferenceManager.getDefaultSharedPreferences(ctx).getInt(
				PreferenceFontActivity.KEY_FONT, PreferenceFontActivity.DEFAULT_FONT);
	}

	public static void loadTextSize(Context ctx) {
		textSize = PreferenceManager.getDefaultSharedPreferences(ctx).getInt(
				PreferenceFontActivity.KEY_TEXT, PreferenceFontActivity.DEFAULT_TEXT);
	}

	/**
	 * The title as it is when it fits the view's width, else the dictionary's short name (text 3),
	 * shortened with "..." until it fits.
	 */
	public static String getEnterToText(Context ctx, String title, TextView titleView,
			IDictionaryInfo info, int langCode) {
		int width = titleView.getWidth() - titleView.getPaddingLeft() - titleView.getPaddingRight();
		// Before layout the width is unknown, and the title is kept.
		if (width <= 0 || titleView.getPaint().measureText(title) <= width)
			return title;
		String text = info.getText(langCode, 3);
		if (text == null || text.length() == 0)
			text = title;
		while (text.length() > 1 && titleView.getPaint().measureText(text + "...") > width)
			text = text.substring(0, text.length() - 1);
		return text.equals(title) ? text : text + "...";
	}

	public static boolean isLaunch() {
		return launch;
	}

	public static void setLaunch(boolean l) {
		launch = l;
	}

	public static String getWordForTranslation() {
		return wordForTranslation;
	}

	public static void setWordForTranslation(String word) {
		wordForTranslation = word;
	}

	public static void setIndexForTranslation(int index) {
		indexForTranslation = index;
	}

	public static WordItem getTranslatedItem() {
		return translatedItem;
	}

	public static void setTranslatedItem(WordItem item) {
		translatedItem = item;
	}

	public static int getWebWidth() {
		return webWidth;
	}

	public static void setWebWidth(int width) {
		webWidth = width;
	}

	public static Language getCurrentLanguage() {
		return currentLanguage;
	}

	public static void setCurrentLanguage(Language language) {
		currentLanguage = language;
	}

	public static int getFontSize() {
		return fontSize;
	}

	public static void setFontSize(int size) {
		fontSize = size;
	}

	public static int getTextSize() {
		return textSize;
	}

	public static void setTextSize(int size) {
		textSize = size;
	}

	public static boolean isDictionaryEnabled() {
		return dictionaryEnabled;
	}

	public static void setDictionaryEnabled(boolean enabled) {
		dictionaryEnabled = enabled;
	}

	public static int getDictionaryStorageType() {
		return dictionaryStorageType;
	}

	public static void setDictionaryStorageType(int type) {
		dictionaryStorageType = type;
	}

	public static boolean isSoundEnabled() {
		return soundEnabled;
	}

	public static void setSoundEnabled(boolean enabled) {
		soundEnabled = enabled;
	}

	public static boolean isSoundBaseActive() {
		return soundActive;
	}

	public static void setSoundActive(boolean active) {
		soundActive = active;
	}

	public static int getSoundStorageType() {
		return soundStorageType;
	}

	public static void setSoundStorageType(int type) {
		soundStorageType = type;
	}

	public static boolean isSoundJNILoaded() {
		return soundJNILoaded;
	}

	public static void setSoundJNILoaded(boolean loaded) {
		soundJNILoaded = loaded;
	}

	public static boolean isMorphologyEnabled() {
		return morphologyEnabled;
	}

	public static void setMorphologyEnabled(boolean enabled) {
		morphologyEnabled = enabled;
	}

	public static boolean isMorphologyActive() {
		return morphologyActive;
	}

	public static void setMorphologyActive(boolean active) {
		morphologyActive = active;
	}

	public static int getMorphologyStorageType() {
		return morphologyStorageType;
	}

	public static void setMorphologyStorageType(int type) {
		morphologyStorageType = type;
	}

	public static boolean isMorphologyJNILoaded() {
		return morphologyJNILoaded;
	}

	public static void setMorphologyJNILoaded(boolean loaded) {
		morphologyJNILoaded = loaded;
	}
}
