/*
 * Declares a word list that can be searched and translated: getWordByText finds a position, and
 * getWordCharsByIndex reads the headword at a position and can also send its article to the
 * translator listeners.
 */
package com.evrivo.engine;

/** A word list whose entries can be translated. */
public interface IDictionary
{
	IDictionaryInfo getInfo();

	/** List position of text: the first word not before it in dictionary order. */
	int getWordByText(char[] text) throws sldExceptionResource, sldExceptionInternal;

	/** The '\0'-terminated headword; with translate 1 its article goes to the listeners first. */
	char[] getWordCharsByIndex(int index, int translate) throws sldExceptionResource, sldExceptionInternal;

	sldStr getStringManager();
}
