package com.evrivo.almawrid.arabic_english;

import android.content.SharedPreferences;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Translated words, newest first: index 0 is the newest entry. With a capacity, the oldest
 * entries are dropped beyond it.
 */
public class HistorySimple {
	private static final String SIZE = "HistorySize";
	private static final String WORD = "HistoryWord";
	private static final String WORD_ID = "HistoryWordId";
	private static final String ID = "HistoryId";
	private static final String DICT_ID = "HistoryDictId";
	private static final String STATE = "HistoryState";
	private static final String INFO = "HistoryInfo";

	private final ArrayList<WordItem> words = new ArrayList<WordItem>();
	private final int capacity;

	/**
	 * No capacity: nothing is dropped.
	 */
	public HistorySimple() {
		this(0);
	}

	public HistorySimple(int capacity) {
		this.capacity = capacity;
	}

	/**
	 * The word becomes the newest entry, unless it already is.
	 */
	public synchronized void addWord(WordItem item) {
		if (!words.isEmpty() && words.get(0).equals(item))
			return;
		words.add(0, item);
		if (capacity > 0 && words.size() > capacity)
			words.remove(words.size() - 1);
	}

	public synchronized int getSize() {
		return words.size();
	}

	public synchronized WordItem getWord(int index) {
		return words.get(index);
	}

	/**
	 * The newest entry, or null when the history is empty.
	 */
	public synchronized WordItem getFirstWord() {
		return words.isEmpty() ? null : words.get(0);
	}

	public synchronized void clear() {
		words.clear();
	}

	/**
	 * Drops the entries newer than index, so the entry at index becomes the newest.
	 */
	public synchronized void prepareHistory(int index) {
		words.subList(0, Math.min(index, words.size())).clear();
	}

	/**
	 * Replaces the entries with the stored ones.
	 */
	public synchronized void fromXml(SharedPreferences prefs) throws IOException {
		words.clear();
		int size = prefs.getInt(SIZE, 0);
		for (int i = 0; i < size; i++) {
			String word = prefs.getString(WORD + i, null);
			if (word == null)
				throw new IOException("History entry " + i + " is missing");
			WordItem item = new WordItem();
			item.setWord(word);
			item.setWordId(prefs.getInt(WORD_ID + i, -1));
			item.setId(prefs.getInt(ID + i, -1));
			item.setDictId(prefs.getInt(DICT_ID + i, 0));
			item.setFilterState(prefs.getInt(STATE + i, 0));
			item.setAdditionalInfo(prefs.getBoolean(INFO + i, false));
			words.add(item);
		}
	}

	public synchronized void toXml(SharedPreferences prefs) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(SIZE, words.size());
		for (int i = 0; i < words.size(); i++) {
			WordItem item = words.get(i);
			editor.putString(WORD + i, item.getWord());
			editor.putInt(WORD_ID + i, item.getWordId());
			editor.putInt(ID + i, item.getId());
			editor.putInt(DICT_ID + i, item.getDictId());
			editor.putInt(STATE + i, item.getFilterState());
			editor.putBoolean(INFO + i, item.isAdditionalInfo());
		}
		editor.commit();
	}
}
