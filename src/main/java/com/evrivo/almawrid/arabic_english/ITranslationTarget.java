/*
 * Text sink that accepts appended strings and can be cleared.
 */
package com.evrivo.almawrid.arabic_english;

public interface ITranslationTarget {
    abstract void append(String text);

    abstract void clear();
}
