/*
 * Checks the history screen and the equality rules of WordItem. The first test translates two
 * words through Start, restarts the application and opens History from Start's menu, so the list
 * it reads must have lasted across the restart. It then clears the list and reopens the screen.
 * The second test builds a copy of a word under another list id and requires equality, an equal
 * hash and favourite membership to ignore that id.
 */
package com.evrivo.almawrid.arabic_english;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The history screen, opened from Start's menu.
 */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

	/**
	 * Robolectric records the intent of the started activity but does not start it, so History is
	 * built by hand from the recorded intent.
	 */
	public static History openHistory(Start start) {
		shadowOf(start).clickMenuItem(R.id.History);
		Intent intent = shadowOf(start).getNextStartedActivity();
		return Robolectric.buildActivity(History.class, intent).setup().get();
	}

	@Test
	public void listsWhatWasTranslatedSurvivesARestartAndClears() throws Exception {
		EvriVoApplication app = (EvriVoApplication) RuntimeEnvironment.getApplication();
		TestBases.install(app);
		TestBases.register(app);
		ActivityController<Start> c = StartTest.launch();
		String first = StartTest.word(c.get(), 1), second = StartTest.word(c.get(), 2);
		// Selecting row 1 and opening its article is what puts the word into the history; the view
		// may be null because only the position and id are used.
		c.get().getListView().performItemClick(null, 1, 1);
		StartTest.openArticle(c.get());
		c.get().getListView().performItemClick(null, 2, 2);
		StartTest.openArticle(c.get());
		// Ends Start's whole lifecycle before the restart, so the list read afterwards has to come
		// from what was kept across it.
		c.pause().stop().destroy();

		TestBases.restart(app);
		Start start = StartTest.launch().get();
		History history = openHistory(start);
		ListAdapter list = history.getListAdapter();
		assertEquals(2, list.getCount());
		// Newest first: the word opened last is item 0.
		assertEquals(second, list.getItem(0));
		assertEquals(first, list.getItem(1));

		shadowOf(history).clickMenuItem(R.id.Clear_History);
		assertEquals(0, history.getListAdapter().getCount());
		// A freshly opened screen is empty too, so clearing reaches the kept history and not just
		// this screen's adapter.
		assertEquals(0, openHistory(start).getListAdapter().getCount());
	}

	/**
	 * A word reached at another list place (another id) is the same item, also as a favorite.
	 */
	@Test
	public void aWordWithAnotherIdIsTheSameItemAndFavorite() throws Exception {
		EvriVoApplication app = (EvriVoApplication) RuntimeEnvironment.getApplication();
		TestBases.install(app);
		Start start = StartTest.launch().get();
		WordItem item = start.getDictionary().fillItem(StartTest.word(start, 1), -1, false);
		WordItem other = new WordItem(item);
		// Only the list id changes, so equals, hashCode and Favorites.has must all ignore it.
		other.setId(item.getId() + 1);
		assertEquals(item, other);
		assertEquals(item.hashCode(), other.hashCode());
		Favorites favorites = app.getLauncher().getFavorites();
		favorites.add(item);
		assertTrue(favorites.has(other));
		// A WordItemForSync is never equal to the bare word string.
		assertFalse(new WordItemForSync(item).equals(item.getWord()));
	}
}
