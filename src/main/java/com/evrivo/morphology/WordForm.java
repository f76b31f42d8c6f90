/*
 * Mutable holder of a lemma and its form names. The copy constructor needs formNames to be
 * non-null, because it clones the array.
 */
package com.evrivo.morphology;

/**
 * A base form (lemma) of a looked-up word, with the names of the forms the word takes as that
 * lemma. translate is set by the app when the lemma has its own article.
 */
public class WordForm {
    public String word;

    public String[] formNames;

    public boolean translate;

    public WordForm() {
    }

    /**
     * Deep copy: the form names are copied too.
     */
    public WordForm(WordForm form) {
        word = form.word;
        formNames = form.formNames.clone();
        translate = form.translate;
    }
}
