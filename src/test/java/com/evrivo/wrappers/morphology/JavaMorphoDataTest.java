package com.evrivo.wrappers.morphology;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.evrivo.almawrid.arabic_english.Language;
import com.evrivo.almawrid.arabic_english.sldPRCFile;
import com.evrivo.morphology.WordForm;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The Java morphology core as Morphology calls it, on the packed sample base AMME. */
public class JavaMorphoDataTest {

    private JavaMorphoData core = new JavaMorphoData();

    @Before
    public void open() throws Exception {
        core.open("target/bases", "AMME", null, new sldPRCFile());
    }

    @After
    public void close() throws Exception {
        core.close();
    }

    /** One WordForm per base form, holding all the names the word has as that form. */
    @Test
    public void baseFormsMergeNamesPerBaseForm() {
        WordForm[] forms = core.getBaseForms("waters");
        assertEquals(1, forms.length);
        assertEquals("water", forms[0].word);
        assertArrayEquals(new String[] {"plural", "3rd person singular"}, forms[0].formNames);

        forms = core.getBaseForms("saw");
        assertEquals(1, forms.length);
        assertEquals("see", forms[0].word);
        assertArrayEquals(new String[] {"past tense"}, forms[0].formNames);
    }

    /** A word the base doesn't hold as a form, a base form itself included, has none. */
    @Test
    public void unknownWordHasNoBaseForms() {
        assertNull(core.getBaseForms("xyz"));
        assertNull(core.getBaseForms("go"));
    }

    /** About shows the language (text 7 and its code), the provider and the count of forms. */
    @Test
    public void infoTellsLanguageAndCount() {
        assertEquals(Language.English.getCode(), core.getInfo().getLanguageCode());
        assertEquals("English", core.getInfo().getText(0, 7));
        assertEquals(65, core.getInfo().getNumberOfWords());
    }
}
