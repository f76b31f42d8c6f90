/*
 * Opens JavaMorphoData on the packed AMME base before each test and closes it after. The test
 * checks that getBaseForms groups its results by base form: "waters" gives a single form, "water",
 * carrying both form names.
 */
package com.evrivo.wrappers.morphology;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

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
        // assertArrayEquals compares by position, so the order of the names is also expected.
        assertArrayEquals(new String[] {"plural", "3rd person singular"}, forms[0].formNames);
    }
}
