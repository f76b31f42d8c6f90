/*
 * Contract for a morphology base. Open a base through a container reader, ask it for base forms
 * and info, then close it; implementations hold the reader until close.
 */
package com.evrivo.wrappers.morphology;

import com.evrivo.engine.IDictionaryInfo;
import com.evrivo.engine.sldExceptionResource;
import com.evrivo.engine.sldPRC;
import com.evrivo.engine.sldTranslatorListener;
import com.evrivo.morphology.WordForm;

/**
 * Base forms of inflected words, served by the native library or by the Java core.
 */
public interface IMorphologyCore {

	void open(String path, String morphoId, sldTranslatorListener[] listeners, sldPRC prc) throws sldExceptionResource;

	void close() throws sldExceptionResource;

	/**
	 * One WordForm per base form of word, with all its form names; null or empty when the word is
	 * unknown.
	 */
	WordForm[] getBaseForms(String word);

	IDictionaryInfo getInfo();
}
