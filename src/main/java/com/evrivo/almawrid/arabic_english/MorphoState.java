/*
 * Holds the morphology result for one word: its list index, whether it matched exactly, its base
 * forms and flags set by Morphology.getMorphoInfo. The copy constructor rebuilds each form with
 * new WordForm(...).
 */
package com.evrivo.almawrid.arabic_english;

import com.evrivo.morphology.WordForm;

public class MorphoState {
    public String word;
    
    public WordForm []forms;
    
    /**
     * Dictionary id of the first translatable base form, or -1 when there is none.
     */
    int translateIndex=-1;

    boolean sameAsWord;

    boolean distinctForms;

    int soundId = -1;
 
    int wordIndex;

    boolean exactMatch;

    protected MorphoState()
    {
    } 
  
    public MorphoState(MorphoState s)
    {
        word=s.word;
        wordIndex=s.wordIndex;
        exactMatch = s.exactMatch;
        sameAsWord =s.sameAsWord;
        distinctForms=s.distinctForms;
        if (s.forms!=null) {
            forms=new WordForm[s.forms.length];
            for (int i=0;i<s.forms.length;i++)
            {
                forms[i]=new WordForm(s.forms[i]);
            }
        }
        translateIndex=s.translateIndex;
        
        soundId = s.soundId;
    }
    
    public MorphoState(String word, int wordIndex, boolean exactMatch){
        this.word=word;
        this.wordIndex=wordIndex;
        this.exactMatch = exactMatch;
    }

    public boolean invalidatesList()
    {
        // True only when base forms exist and the word itself is not an exact dictionary match.
        return forms!=null && forms.length>0 && !exactMatch;
    }

    public int getTranslationState()
    {
        // Mapping: sameAsWord gives 0 if exactMatch, else 4; otherwise exactMatch gives 1, a set
        // translateIndex gives 5, and anything else gives 4. For example a form that differs from
        // the word, with no exact match and translateIndex 42, yields 5; states 2 and 3 are never
        // returned here.
        boolean morphoTranslated = (translateIndex!=-1);
       
        int state=0;
        
        if (this!=null){
        if (sameAsWord)
            state = exactMatch?Morphology.STATE_WORD_YES_AND_BASEFORM_NO:Morphology.STATE_BASEFORM_YES_AND_TRANSLATE_NO;
        else
            state = exactMatch?
                        Morphology.STATE_WORD_YES_AND_BASEFORM_YES: 
                        morphoTranslated?Morphology.STATE_BASEFORM_YES_AND_TRANSLATE_YES:Morphology.STATE_BASEFORM_YES_AND_TRANSLATE_NO;
        }
        return state;
    }
}
