package com.evrivo.almawrid.arabic_english;

import com.evrivo.engine.IDictionary;
import com.evrivo.engine.WordFilter;

import java.util.Arrays;

/**
 * A dictionary over the listed word indices of another, in the order given.
 */
public class FilteredDictionary extends WordFilter {

    public FilteredDictionary(IDictionary base, Integer[] originalIds) {
        super(base);
        setWords(Arrays.asList(originalIds));
    }
}
