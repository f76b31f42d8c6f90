/*
 * Checks ArabicGlyphUtils.reshapeText, which swaps Arabic letters for their positional
 * presentation forms, looks past diacritic marks when deciding joins and merges lam-alef into one
 * ligature. unreshapeText must give back the original letters, Latin text passes through
 * unchanged, and containShats is true for the word with a mark and false without it.
 */
package com.evrivo.almawrid.arabic_english.translation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ArabicGlyphUtilsTest {

	@Test
	public void shapesByPositionThroughMarksAndBack() {
		// كتاب: kaf initial, teh medial, alef final (joins only backwards), beh isolated.
		assertEquals("\uFEDB\uFE98\uFE8E\uFE8F", ArabicGlyphUtils.reshapeText("\u0643\u062A\u0627\u0628"));
		// Marks between letters do not break the joining and stay in place.
		assertEquals("\uFEDB\u0650\uFE98\uFE8E\uFE8F", ArabicGlyphUtils.reshapeText("\u0643\u0650\u062A\u0627\u0628"));
		// Lam before alef becomes one ligature, final after a joining letter: سلام.
		String salam = "\u0633\u0644\u0627\u0645";
		assertEquals("\uFEB3\uFEFC\uFEE1", ArabicGlyphUtils.reshapeText(salam));
		// Reshaping followed by unreshaping returns the original string.
		assertEquals(salam, ArabicGlyphUtils.unreshapeText(ArabicGlyphUtils.reshapeText(salam)));
		assertEquals("book", ArabicGlyphUtils.reshapeText("book"));
		assertTrue(ArabicGlyphUtils.containShats("\u0643\u0650\u062A\u0627\u0628"));
		assertFalse(ArabicGlyphUtils.containShats("\u0643\u062A\u0627\u0628"));
	}
}
