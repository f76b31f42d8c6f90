/*
 * Robolectric tests that install and register the sample bases, launch Start, and then drive
 * menus, clicks and WebView links to reach the screens beside the main path. open follows the
 * activity an action started and builds it. page reads the HTML last loaded into a WebView. tap
 * hands a link from an article's HTML to the WebView client, as a tap would. Each test starts from
 * the state setUp leaves; the favorites test also restarts the app between steps.
 */
package com.evrivo.almawrid.arabic_english;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.webkit.WebView;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The jobs beside the main path, from Start with the sample bases registered: fuzzy and pattern
 * search, About, an article's image, table and info links, favorites.
 */
@RunWith(RobolectricTestRunner.class)
public class ExtrasTest {
	// Start's items added in code after menu_title: settings, about, search; the article's
	// after menu_translate: flash cards, favorites.
	private static final int MENU_ABOUT = Menu.FIRST + 1;
	private static final int MENU_SEARCH = Menu.FIRST + 2;
	/**
	 * Same value as MENU_ABOUT; the two are told apart only by the activity whose menu is clicked.
	 */
	private static final int MENU_FAVORITES = Menu.FIRST + 1;
	private EvriVoApplication app;
	private ActivityController<Start> controller;

	@Before
	public void setUp() throws Exception {
		app = (EvriVoApplication) RuntimeEnvironment.getApplication();
		// The bases are installed and registered before Start launches, so Start sees them from
		// its first start.
		TestBases.install(app);
		TestBases.register(app);
		controller = StartTest.launch();
	}

	private static <T extends Activity> T open(Activity from, Class<T> type) {
		// Fails unless the last started activity is of the expected type, then builds that
		// activity from the same intent through its full setup.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	private static String page(Activity activity, int webView) {
		// Returns the data of the last loadDataWithBaseURL call on that WebView.
		return shadowOf((WebView) activity.findViewById(webView)).getLastLoadDataWithBaseURL().data;
	}

	private FuzzySearch search(String text, boolean pattern) {
		shadowOf(controller.get()).clickMenuItem(MENU_SEARCH);
		FuzzySearch search = open(controller.get(), FuzzySearch.class);
		// The mask button switches the screen to pattern search before the text is set.
		if (pattern)
			search.findViewById(R.id.btn_mask).performClick();
		((EditText) search.findViewById(R.id.windowSearch)).setText(text);
		// Idling the main looper runs work posted by the text change, so the list is filled before
		// the caller reads it.
		shadowOf(Looper.getMainLooper()).idle();
		return search;
	}

	private static List<String> words(ListActivity list) {
		List<String> words = new ArrayList<String>();
		for (int i = 0; i < list.getListAdapter().getCount(); i++)
			words.add(((WordItem) list.getListAdapter().getItem(i)).getWord().split("\t")[0]);
		return words;
	}

	/**
	 * Hands the article's first link that matches to its WebView client, as a tap would.
	 */
	private static void tap(TranslateActivity article, String regex) {
		String html = StartTest.page(article);
		Matcher m = Pattern.compile(regex).matcher(html);
		assertTrue(html, m.find());
		WebView web = (WebView) article.findViewById(R.id.webView);
		// shouldOverrideUrlLoading must return true, meaning the client handled the link itself.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, m.group(1)));
	}

	@Test
	public void fuzzyAndPatternSearchFindTheWordAndATapOpensItsArticle() throws Exception {
		assertTrue(words(search("bok", false)).contains("book"));
		FuzzySearch search = search("b?o*", true);
		List<String> found = words(search);
		assertTrue(found.toString(), found.contains("book"));
		int i = found.indexOf("book");
		// The item's position is passed as both position and id.
		search.getListView().performItemClick(null, i, i);
		TranslateActivity article = StartTest.openArticle(search);
		// The article must know it was opened from a fuzzy search.
		assertTrue(article.getIntent().getBooleanExtra("fuzzy", false));
		assertEquals("book", ClientState.getTranslatedItem().getWord());
		assertTrue(StartTest.page(article).contains("bʊk"));
	}

	@Test
	public void searchWithNoResultShowsAnEmptyList() {
		// A query with no match gives an empty adapter rather than an error.
		assertEquals(0, search("qqqqqqqq", false).getListAdapter().getCount());
	}

	@Test
	public void aboutShowsTheSampleBasesFacts() {
		// What an accepted serial number sets beside the record (Utils.checkRegisterResponse).
		RegistrationHandler.getInstance(app).setRegistered(true);
		Start start = controller.get();
		// Switches direction first, so About reports English-Arabic as the active direction.
		shadowOf(start).clickMenuItem(R.id.Direction);
		shadowOf(start).clickMenuItem(MENU_ABOUT);
		String html = page(open(start, AboutActivity.class), R.id.webView);
		for (String fact : new String[] { "Al-Mawrid English-Arabic for Android", "Database version 1.0",
				"Registered version", "Active direction: English-Arabic", "English pronunciation", "35 words" })
			assertTrue(html, html.contains(fact));
	}

	@Test
	public void articleImageOpensInWebImage() throws Exception {
		TranslateActivity article = StartTest.article(controller.get(), "house");
		// The article's image is served from a localhost URL, which is captured to compare with
		// what WebImage shows.
		Matcher src = Pattern.compile("<img[^>]* src=\"(http://localhost[^\"]*)\"").matcher(StartTest.page(article));
		assertTrue(src.find());
		tap(article, "window.location='(image:[^']*)'");
		WebImage image = open(article, WebImage.class);
		assertTrue(page(image, R.id.webImage).contains("<img src=\"" + src.group(1) + "\""));
		try (InputStream in = new URL(src.group(1)).openStream()) {
			// Fetching that URL must return exactly the bytes of the source PNG.
			assertArrayEquals(Files.readAllBytes(Paths.get("data/AMAE/IMAG_0.png")), in.readAllBytes());
		}
	}

	@Test
	public void tableLinkShowsTheTable() throws Exception {
		TranslateActivity article = StartTest.article(controller.get(), "day");
		tap(article, "window.location='(table:[^']*)'");
		String html = page(open(article, WebImage.class), R.id.webImage);
		assertTrue(html, html.contains("<table") && html.contains("Monday"));
		// "weekend" spans its row and the last: its row has two cells, the last only one.
		String[] rows = html.split("<tr>");
		// Splitting on <tr> leaves each row's cells after its own tag. Counting <td or <th
		// openings, the last two rows must have 2 and 1 cells.
		assertEquals(html, 2, rows[rows.length - 2].split("<t[dh] ").length - 1);
		assertEquals(html, 1, rows[rows.length - 1].split("<t[dh] ").length - 1);
	}

	@Test
	public void infoLinkShowsTheInfoArticle() throws Exception {
		TranslateActivity article = StartTest.article(controller.get(), "book");
		assertFalse(StartTest.page(article).contains("adjective"));
		tap(article, "window.location='(info:[^']*)'");
		// The info article appears asynchronously, so the test waits for the page to contain it.
		StartTest.waitFor(() -> StartTest.page(article).contains("adjective"));
	}

	@Test
	public void favoriteSurvivesARestartAndCanBeRemoved() throws Exception {
		shadowOf(StartTest.article(controller.get(), "book")).clickMenuItem(MENU_FAVORITES);
		WordItem book = ClientState.getTranslatedItem();
		// After a restart the favorite must still be listed. A second click removes it, and a
		// further restart confirms the removal.
		controller.pause().stop().destroy();
		TestBases.restart(app);
		controller = StartTest.launch();
		assertTrue(app.getLauncher().getFavorites().has(book));
		shadowOf(StartTest.article(controller.get(), "book")).clickMenuItem(MENU_FAVORITES);
		controller.pause().stop().destroy();
		TestBases.restart(app);
		controller = StartTest.launch();
		assertFalse(app.getLauncher().getFavorites().has(book));
	}
}
