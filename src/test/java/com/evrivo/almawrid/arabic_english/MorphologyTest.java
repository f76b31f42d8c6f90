package com.evrivo.almawrid.arabic_english;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.widget.EditText;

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
	 * Enter on the typed word: the article's text, without its markup.
	 */
	private String enter() throws InterruptedException {
		((EditText) start.findViewById(R.id.windowInput)).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		return StartTest.page(StartTest.openArticle(start)).replaceAll("<[^>]*>", "");
	}

	@Test
	public void inflectedFormShowsItsRowAndOpensTheBaseWord() throws Exception {
		StartTest.type(start, "went");
		Adp list = (Adp) start.getListAdapter();
		assertTrue(list.hasMorphoItem());
		WordItem row = (WordItem) list.getItem(list.getMorphoIndex());
		assertEquals("go", row.getMorpho().forms[0].word);
		String text = enter();
		assertTrue(text, text.contains("went is a form of: go, past tense."));
		assertTrue(text, text.contains("go [ɡəʊ]"));
	}

	/** The word's own article, with the base form it is a form of. */
	@Test
	public void headwordThatIsAlsoAFormShowsBoth() throws Exception {
		StartTest.type(start, "saw");
		String text = enter();
		assertTrue(text, text.contains("saw is a form of: see, past tense."));
		assertTrue(text, text.contains("saw ["));
	}

	@Test
	public void unknownWordShowsNoMorphologyRow() throws Exception {
		StartTest.type(start, "xyz");
		assertFalse(((Adp) start.getListAdapter()).hasMorphoItem());
	}
}
