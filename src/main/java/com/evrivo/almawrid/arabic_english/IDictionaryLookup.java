/*
 * Adds to IDictionaryLookup2 a word index lookup, an exact id, an exact-match test and input
 * filtering; only getWordIndex declares engine exceptions.
 */
package com.evrivo.almawrid.arabic_english;

import com.evrivo.engine.sldExceptionInternal;
import com.evrivo.engine.sldExceptionResource;

public interface IDictionaryLookup extends IDictionaryLookup2 {
    
    int getWordIndex(String word) throws sldExceptionResource, sldExceptionInternal;
    
    int getWordExactId(String word);

    boolean isExactMatch(String word);

    String filterInput(String input);
}
