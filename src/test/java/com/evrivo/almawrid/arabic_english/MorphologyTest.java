/*
 * Checks the morphology features through Start with the sample bases installed and registered. An
 * inflected form typed in the search adds a morphology row pointing at its base form. Its article
 * names that base form. A headword that is also a form shows both. An unknown word adds no
 * morphology row.
 */
package com.evrivo.almawrid.arabic_english;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The morphology jobs from Start, through the sample morphology base.
 */
@RunWith(RobolectricTestRunner.class)
public class MorphologyTest {
	private Start start;

	@Before
	public void setUp() throws Exception {
		EvriVoApplication app = (EvriVoApplication) RuntimeEnvironment.getApplication();
		TestBases.install(app);
		TestBases.register(app);
		start = StartTest.launch().get();
	}

	/**
	 * Enter on the word: the article's text, without its markup.
	 */
	private String enter(String word) throws InterruptedException {
		// Drops every tag, from "<" to the next ">", so the checks match text split by markup.
		return StartTest.page(StartTest.article(start, word)).replaceAll("<[^>]*>", "");
	}

	@Test
	public void inflectedFormShowsItsRowAndOpensTheBaseWord() throws Exception {
		StartTest.type(start, "went");
		Adp list = (Adp) start.getListAdapter();
		// The morphology row is an extra row the adapter adds for an inflected form;
		// getMorphoIndex gives its position.
		assertTrue(list.hasMorphoItem());
		WordItem row = (WordItem) list.getItem(list.getMorphoIndex());
		// The first form of the row's morphology is the base word.
		assertEquals("go", row.getMorpho().forms[0].word);
		String text = enter("went");
		assertTrue(text, text.contains("went is a form of: go, past tense."));
		// The article also carries the base word's own entry with its transcription.
		assertTrue(text, text.contains("go [ɡəʊ]"));
	}

	/** The word's own article, with the base form it is a form of. */
	@Test
	public void headwordThatIsAlsoAFormShowsBoth() throws Exception {
		String text = enter("saw");
		assertTrue(text, text.contains("saw is a form of: see, past tense."));
		assertTrue(text, text.contains("saw ["));
	}

	@Test
	public void unknownWordShowsNoMorphologyRow() throws Exception {
		StartTest.type(start, "xyz");
		// A word that matches nothing adds no morphology row.
		assertFalse(((Adp) start.getListAdapter()).hasMorphoItem());
	}
}
