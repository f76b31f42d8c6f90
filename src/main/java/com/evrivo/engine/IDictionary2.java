/*
 * Adds to a word list a filter state that can be set directly, pushed with saveFilterState and
 * popped with restoreFilterState. It also adds a dictionary-order comparison, a search-index query
 * and a per-language score for a text.
 */
package com.evrivo.engine;

/** Filter states, collation and language tests of a word list. */
public interface IDictionary2 extends IDictionary
{
	/** Chooses the filter state that fits text; true when the state changed. */
	boolean doFilter(char[] text);

	int getFilterState();

	void setFilterState(int state);

	void saveFilterState();

	void restoreFilterState();

	/**
	 * Dictionary order of a and b: negative, zero or positive.
	 */
	int strWCMP(char[] a, char[] b);

	boolean hasSearchIndex();

	/** Score of text for this dictionary's language (which 0) or the pair's (which 1). */
	int testStringForLanguage(char[] text, int which);
}
