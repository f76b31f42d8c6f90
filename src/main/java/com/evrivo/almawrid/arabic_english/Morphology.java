/*
 * Wraps a pair of morphology cores, one for each dictionary direction, using a native or Java core
 * depending on ClientState. The three-argument constructor opens the first base with one resource
 * id and a second base with another, each linked to the other. getMorphoInfo removes stress marks,
 * skips words with separator characters, and turns the base forms into a MorphoState with match
 * and translation flags. close closes both cores when morphology is active.
 */
package com.evrivo.almawrid.arabic_english;

import android.content.Context;

import com.evrivo.engine.sldException;
import com.evrivo.engine.sldExceptionInternal;
import com.evrivo.engine.sldExceptionResource;
import com.evrivo.engine.sldTranslatorListener;
import com.evrivo.morphology.WordForm;
import com.evrivo.wrappers.morphology.IMorphologyCore;
import com.evrivo.wrappers.morphology.JNIMorphoData;
import com.evrivo.wrappers.morphology.JavaMorphoData;

public class Morphology {

    public static final int STATE_WORD_YES_AND_BASEFORM_NO = 0;
    public static final int STATE_WORD_YES_AND_BASEFORM_YES = 1;
    public static final int STATE_WORD_NO_AND_BASEFORM_NO = 2;
    public static final int STATE_WORD_NO_AND_BASEFORM_YES = 3;
    public static final int STATE_BASEFORM_YES_AND_TRANSLATE_NO = 4;
    public static final int STATE_BASEFORM_YES_AND_TRANSLATE_YES = 5;

    /**
     * Words containing any of these characters are not sent for base form lookup, so getMorphoInfo
     * returns null for them.
     */
    static final char[] separator = new char[]{' ', '-', '.', '\\', '|', '/', '[', ']', ';', ':', ','};

    private static final String TAG = "Morphology";

    private String pathBase;
    private String baseID1;
    private String baseID2;

    private MorphoBase morphoBase;

    private Context ctx;

    //inner class
    public class MorphoBase {
        private IMorphologyCore morpho;

        private MorphoBase pairMorpho;

        private boolean active;

        private MorphoBase() {
            // Uses the native core when ClientState reports the native library loaded, otherwise
            // the Java one.
            morpho = (ClientState.isMorphologyJNILoaded()) ? new JNIMorphoData() : new JavaMorphoData();
        }

        /**
         * An empty baseId drops the core, so isActive stays false. An open error keeps the core
         * but leaves it inactive. With openPair set, the pair is opened with false, so the linking
         * stops after one level.
         */
        private void open(String path, String baseId, String pairBaseId, MorphoBase pair, sldTranslatorListener []listeners, boolean openPair) {
            pairMorpho = pair;
            active = false;
            if (baseId.compareTo("") != 0) {
                try {
                    morpho.open(path, baseId, listeners, new sldPRCFile());
                    active = true;
                } catch (sldException e) {
                    e.printStackTrace();
                }
            } else {
                morpho = null;
            }
            if (openPair) {
                // The pair receives this object as its own pair, so each base's pairMorpho points
                // to the other.
                pairMorpho.open(path, pairBaseId, "", this, listeners, false);
            }
        }

        public IMorphologyCore getMorhoData() {
            return morpho;
        }

        public MorphoBase getPair() {
            return pairMorpho;
        }

        public MorphoState getMorphoInfo(String word, IDictionaryLookup dict) throws sldExceptionResource, sldExceptionInternal {
            MorphoState info = null;

            // Returns null when morphology is disabled or inactive, when the core was dropped, or
            // for a null or blank word.
            if (ClientState.isMorphologyEnabled() && ClientState.isMorphologyActive()) {
                if (morpho == null || word == null || word.trim().length() == 0) {
                    return info;
                }

                String s = Utils.removeStress(word);

                WordForm[] forms = (checkWordSeparator(s)) ? null : morpho.getBaseForms(s);

                if (forms != null && forms.length != 0) {
                    info = new MorphoState(s, dict.getWordIndex(s), dict.isExactMatch(s));
                    info.sameAsWord = true;

                    // sameAsWord stays true only if every form equals the word, ignoring case and
                    // outer spaces; distinctForms turns true if any form differs from the first,
                    // case-sensitively. Each form that differs from the word and has an exact
                    // dictionary id is marked for translation, and the first such id is kept. For
                    // "ran" with the form "run" at id 42, translateIndex becomes 42.
                    for (int i = 0; i < forms.length; i++) {
                        boolean eq = false;
                        if (s.toLowerCase().trim().compareTo(forms[i].word.toLowerCase().trim()) == 0) {
                            eq = true;
                        }

                        info.sameAsWord &= eq;

                        info.distinctForms |= forms[0].word.compareTo(forms[i].word) != 0;

                        int id = dict.getWordExactId(forms[i].word);
                        forms[i].translate = (!eq && (id != -1));
                        if (forms[i].translate && info.translateIndex == -1) {
                            info.translateIndex = id;
                        }
                    }

                    // Forms that differ from one another clear translateIndex, unless the brand
                    // reported by Utils.getBrand equals the one name tested here.
                    if (info.distinctForms && !Utils.getBrand(ctx).equals("Merriam-Webster")) {
                        info.translateIndex = -1;
                    }

                    info.forms = forms;
                }
            }
            return info;
        }


        boolean checkWordSeparator(String checked) {
            boolean res = false;
            final int length = separator.length;
            for (int i = 0; i < length; i++) {
                if (checked.indexOf(separator[i]) != -1) {
                    res = true;
                    break;
                }
            }
            return res;
        }

        public boolean isActive() {
            return (morpho != null) && active;
        }
    }

    /**
     * Opens both bases; the two-argument constructor alone creates the first base without opening
     * it.
     */
    public Morphology(Context ctx, String pathBase, sldTranslatorListener[] listeners) {
        this(ctx, pathBase);
        init(ctx, listeners);
    }

    public Morphology(Context ctx, String pathBase) {
        this.pathBase = pathBase;
        morphoBase = new MorphoBase();
        this.ctx = ctx;
    }

    private void init(Context app, sldTranslatorListener[] listeners) {
        baseID1 = app.getString(R.string.shdd_morph_id1);
        baseID2 = app.getString(R.string.shdd_morph_id2);

        // Base ids come from string resources; the fresh MorphoBase becomes the pair opened with
        // the second id.
        morphoBase.open(pathBase, baseID1, baseID2, new MorphoBase(), listeners, true);
    }

    public void close() {
        // Nothing is closed unless ClientState reports morphology active; each core is closed only
        // if it exists, and errors are logged.
        if (ClientState.isMorphologyActive()) {
            if (morphoBase.morpho != null) {
                try {
                    morphoBase.morpho.close();
                } catch (sldExceptionResource e) {
                    e.printStackTrace();
                }
            }

            if (morphoBase.pairMorpho != null && morphoBase.pairMorpho.morpho != null) {
                try {
                    morphoBase.pairMorpho.morpho.close();
                } catch (sldExceptionResource e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public MorphoBase getMorphoBase() {
        return morphoBase;
    }
}
