/*
 * Declares two per-word lookups: a MorphoState, which may raise engine resource or internal
 * exceptions, and a sound id, which may raise IOException.
 */
package com.evrivo.almawrid.arabic_english;

import com.evrivo.engine.sldExceptionInternal;
import com.evrivo.engine.sldExceptionResource;

import java.io.IOException;

public interface IDictionaryLookup2 {
     MorphoState getMorphoState(String word) throws sldExceptionResource, sldExceptionInternal;
     
    int getSoundId(final String word) throws IOException;
}
