/*
 * Read-only facts about one direction of a base: its packed id, its own and its pair's language
 * codes, its word count and its numbered texts.
 */
package com.evrivo.engine;

/** What a base tells about itself. */
public interface IDictionaryInfo
{
	/** The 4-character base id packed big-endian, e.g. "ABCD" is 0x41424344. */
	int getDictID();

	int getLanguageCode();

	int getPairLanguageCode();

	int getNumberOfWords();

	/** Text textCode (0 name, 2 title, 3 short name, 5 direction, 9 provider, 10 web) or null. */
	String getText(int languageCode, int textCode);
}
