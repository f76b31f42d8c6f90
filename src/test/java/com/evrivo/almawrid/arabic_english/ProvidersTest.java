/*
 * Queries the app's content providers as other apps do, through the content resolver: search
 * suggestions, the dictionary article provider and the widget provider. setUp opens the bases by
 * running StartThread on the test thread, and keeps the default pair's English dictionary for its
 * ids and word indexes. The widget answers carry the definition as a hex-encoded Parcel of a
 * CharSequence, which definition() turns back into text. One test sends twenty widget queries from
 * two threads, and one reads a card stored in the flash-cards app.
 */
package com.evrivo.almawrid.arabic_english;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.text.TextUtils;

import com.evrivo.almawrid.arabic_english.flash.FlashCardsDB;
import com.evrivo.almawrid.arabic_english.translation.ArabicGlyphUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * The content providers of the app, each queried as the calling app (system search, another
 * app, the widget) does, with the sample bases registered.
 */
@RunWith(RobolectricTestRunner.class)
public class ProvidersTest {
	private EvriVoApplication app;
	private Dictionary english;

	@Before
	public void setUp() throws Exception {
		app = (EvriVoApplication) RuntimeEnvironment.getApplication();
		TestBases.install(app);
		TestBases.register(app);
		StartThread thread = new StartThread(app, Start.createTranslationListeners(app, false));
		// run is called directly, so the bases are open before any query is made.
		thread.run();
		english = thread.getBundle().getDefault().getPair();
	}

	private Cursor query(String uri) {
		return app.getContentResolver().query(Uri.parse("content://com.evrivo.almawrid.arabic_english" + uri), null, null, null, null);
	}

	private Cursor suggest(String text) {
		// The text is URI-encoded, so Arabic queries reach the provider intact.
		return query("/" + SearchManager.SUGGEST_URI_PATH_QUERY + "/" + Uri.encode(text));
	}

	@Test
	public void suggestionsListTheMatchingWordsOfBothDirections() {
		Cursor c = suggest("b");
		assertTrue(c.getCount() >= 3);
		c.moveToFirst();
		// Column 1 of a suggestion is the word followed by a text in parentheses, and column 2 is
		// not empty.
		assertTrue(c.getString(1), c.getString(1).matches("b\\w* \\(.+\\)"));
		assertTrue(c.getString(2), c.getString(2).length() > 0);
		// An Arabic query finds the other direction, whose suggestion text contains "book".
		c = suggest("كتاب");
		assertTrue(c.moveToFirst());
		assertTrue(c.getString(2), c.getString(2).contains("book"));
		c = suggest("book");
		// Exactly one suggestion for "book".
		assertEquals(1, c.getCount());
	}

	@Test
	public void pickingASuggestionOpensItsArticle() throws Exception {
		Cursor c = suggest("book");
		c.moveToFirst();
		// As the search framework builds it: the suggestion's data, then its data id.
		Intent search = new Intent(Intent.ACTION_SEARCH, Uri.parse(c.getString(3) + "/" + c.getString(4)));
		Start start = Robolectric.buildActivity(Start.class, search).setup().get();
		// Start handles the search by starting the article activity; this waits until it has asked
		// for it.
		StartTest.waitFor(() -> shadowOf(start).peekNextStartedActivity() != null);
		String html = StartTest.page(StartTest.openArticle(start));
		assertTrue(html, html.contains("bʊk"));
	}

	@Test
	public void dictionaryProviderAnswersAWordsArticle() throws Exception {
		// The dictionary's id as path, the word's index as the "id" parameter.
		Cursor c = query(".dict/dict/" + english.getId() + "?id=" + english.getWordIndex("book"));
		assertTrue(c.moveToFirst());
		assertTrue(c.getString(1), c.getString(1).contains("<"));
		assertTrue(c.getString(2), c.getString(2).contains("كِتاب"));
	}

	private static String definition(Cursor c) {
		// Column 1 is hex text, two digits a byte, so "0aff" becomes two bytes; those bytes are a
		// marshalled Parcel read back as a CharSequence.
		byte[] bytes = new byte[c.getString(1).length() / 2];
		for (int i = 0; i < bytes.length; i++)
			bytes[i] = (byte) Integer.parseInt(c.getString(1).substring(2 * i, 2 * i + 2), 16);
		Parcel p = Parcel.obtain();
		p.unmarshall(bytes, 0, bytes.length);
		// unmarshall leaves the position at the end, so it is set back to 0 before reading.
		p.setDataPosition(0);
		return TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(p).toString();
	}

	@Test
	public void widgetProviderAnswersAWordsDefinition() throws Exception {
		int book = english.getWordIndex("book");
		Cursor c = query(".widgetprovider/" + english.getId() + "/" + book);
		assertTrue(c.moveToFirst());
		assertEquals("book", c.getString(0).toString());
		// The definition holds Arabic in shaped form; unreshapeText turns it back before the
		// search.
		assertTrue(definition(c), ArabicGlyphUtils.unreshapeText(definition(c)).contains("كِتاب"));
		// Column 2 is the word's URI as Start.createWordUri builds it.
		assertEquals(Start.createWordUri("dict", english.getId(), book).toString(), c.getString(2));
	}

	@Test
	public void widgetProviderAnswersQueriesThatComeAtOnce() throws Exception {
		String[][] words = { { "book", "كِتاب" }, { "bread", "خُبْز" } };
		ExecutorService pool = Executors.newFixedThreadPool(2);
		List<Future<String>> answers = new ArrayList<Future<String>>();
		for (int i = 0; i < 20; i++) {
			// Even i asks for "book", odd i for "bread", so each answer can be checked against its
			// own word.
			String uri = ".widgetprovider/" + english.getId() + "/" + english.getWordIndex(words[i % 2][0]);
			answers.add(pool.submit(() -> {
				Cursor c = query(uri);
				// An empty cursor gives "failure", which the assertion then shows as the message.
				return c.moveToFirst() ? c.getString(0) + " " + ArabicGlyphUtils.unreshapeText(definition(c)) : "failure";
			}));
		}
		for (int i = 0; i < 20; i++) {
			String answer = answers.get(i).get();
			// Each answer must carry its own word and definition; answers mixed between the two
			// threads fail here.
			assertTrue(answer, answer.startsWith(words[i % 2][0]) && answer.contains(words[i % 2][1]));
		}
		pool.shutdown();
	}

	@Test
	public void widgetProviderAnswersACardOfTheFlashCardsApp() throws Exception {
		// The card store belongs to the flash-cards app, so its provider must exist before the
		// insert.
		FlashCardsTest.installFlashCardsApp(app);
		ContentValues card = new ContentValues();
		card.put(FlashCardsDB.CardsDB.EXPRESSION, "bread");
		card.put(FlashCardsDB.CardsDB.DEFINITION_URI, Start.createWordUri("dict", english.getId(), english.getWordIndex("bread")).toString());
		app.getContentResolver().insert(FlashCardsDB.CardsDB.CONTENT_URI, card);
		// With no word index the widget provider answers a card from the flash-cards app, here the
		// only one, "bread".
		Cursor c = query(".widgetprovider/" + english.getId());
		assertTrue(c.moveToFirst());
		assertEquals("bread", c.getString(0));
		assertTrue(definition(c), ArabicGlyphUtils.unreshapeText(definition(c)).contains("خُبْز"));
	}

	@Test
	public void anUnknownWordGivesAnEmptyAnswer() {
		// A word that matches nothing gives a cursor with no rows rather than an error.
		assertEquals(0, suggest("xyzzy").getCount());
	}
}
