/*
 * Checks HistorySimple on its own, without Android: a capacity of two, a repeated word kept once,
 * newest-first order, and prepareHistory cutting the list back to an older entry.
 */
package com.evrivo.almawrid.arabic_english;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HistorySimpleTest {

	private static WordItem item(String word, int wordId) {
		WordItem item = new WordItem();
		item.setWord(word);
		item.setWordId(wordId);
		return item;
	}

	@Test
	public void newestFirstWithoutRepeatsWithinCapacity() {
		// With capacity 2, adding go, see and saw leaves saw and see; go, the oldest, falls out.
		HistorySimple history = new HistorySimple(2);
		history.addWord(item("go", 1));
		history.addWord(item("go", 1));
		assertEquals(1, history.getSize());
		history.addWord(item("see", 2));
		history.addWord(item("saw", 3));
		assertEquals(2, history.getSize());
		assertEquals("saw", history.getFirstWord().getWord());
		assertEquals("see", history.getWord(1).getWord());
		// Going on from an older entry drops the newer ones.
		history.prepareHistory(1);
		assertEquals(1, history.getSize());
		assertEquals("see", history.getFirstWord().getWord());
	}
}
