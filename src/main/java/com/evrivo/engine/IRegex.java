/*
 * Callback that RegexFilter calls once per matching word, with the word and its base index.
 */
package com.evrivo.engine;

/** Told of each word a RegexFilter matches; false stops the scan. */
public interface IRegex
{
	boolean wordFound(char[] word, int index);
}
