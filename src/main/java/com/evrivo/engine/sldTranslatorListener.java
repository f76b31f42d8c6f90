/*
 * Output side of the engine: the decoder streams each article's chunks through translate and reads
 * the registration record through getRegistrationData.
 */
package com.evrivo.engine;

/**
 * Receives an article from the engine, one call per event: state 0 (or 3 for an info article)
 * with the chunk count, state 1 once per styled chunk, state 2 at the end. Returning false stops
 * the translation. Also stores the registration record of a dictionary.
 */
public interface sldTranslatorListener
{
	boolean translate(sldInfo info, sldTree tree, char[] text, int translationState, int chunksNum);

	/**
	 * The decoder passes a three-int array and treats true with any non-zero int as registered.
	 */
	boolean getRegistrationData(int dictId, int[] data);

	void saveRegistrationData(int dictId, int[] data);
}
