/*
 * Drives the main screen Start under Robolectric and holds helpers the other test classes share.
 * launch waits for the word list, type sets the input and drains the main looper, article presses
 * Enter, and openArticle builds the TranslateActivity from the intent Start started. Each test
 * installs the sample bases first, since Start lists only what the dictionary folder holds.
 * waitFor is the common wait: it idles the main looper between short sleeps until its condition
 * holds or a minute passes, then asserts the condition.
 */
package com.evrivo.almawrid.arabic_english;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.evrivo.almawrid.arabic_english.translation.ArabicGlyphUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.util.function.BooleanSupplier;

/**
 * The jobs of the main screen, each from Start with the sample bases in the dictionary folder.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	private EvriVoApplication app;

	@Before
	public void setUp() throws Exception {
		app = (EvriVoApplication) RuntimeEnvironment.getApplication();
		TestBases.install(app);
	}

	/**
	 * Runs the main looper until done holds, with room for a machine busy with other runs.
	 */
	public static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Each pass runs the work posted to the main looper, such as results from background
		// threads, then sleeps 5 ms. The loop ends on success or after 60 s, and the final assert
		// fails the test on a timeout.
		for (long end = System.currentTimeMillis() + 60000; !done.getAsBoolean() && System.currentTimeMillis() < end; Thread.sleep(5))
			shadowOf(Looper.getMainLooper()).idle();
		assertTrue(done.getAsBoolean());
	}

	/**
	 * Start, once it lists the words.
	 */
	public static ActivityController<Start> launch() throws InterruptedException {
		ActivityController<Start> c = Robolectric.buildActivity(Start.class).setup();
		// The adapter is only set once the words are loaded, so a non-null adapter marks the list
		// as ready.
		waitFor(() -> c.get().getListAdapter() != null);
		return c;
	}

	static void type(Start start, String text) {
		EditText input = (EditText) start.findViewById(R.id.windowInput);
		input.requestFocus();
		input.setText(text);
		// Runs the work the text change posted, so the selection and direction are current before
		// the caller reads them.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String word(Start start, int position) {
		// An item holds the word followed by tab-separated fields; for "house\t…" this returns
		// "house".
		return ((WordItem) start.getListAdapter().getItem(position)).getWord().split("\t")[0];
	}

	/**
	 * The article screen Start asked for, with its first page loaded.
	 */
	static TranslateActivity openArticle(Activity start) throws InterruptedException {
		// getNextStartedActivity consumes the intent, so each call needs a new start.
		Intent intent = shadowOf(start).getNextStartedActivity();
		assertEquals(TranslateActivity.class.getName(), intent.getComponent().getClassName());
		TranslateActivity article = Robolectric.buildActivity(TranslateActivity.class, intent).setup().get();
		WebView view = (WebView) article.findViewById(R.id.webView);
		ShadowWebView web = shadowOf(view);
		web.performSuccessfulPageLoadClientCallbacks();
		// A page loaded while the screen was set up has not been reported yet.
		if (web.getLastLoadDataWithBaseURL() != null)
			web.getWebViewClient().onPageFinished(view, web.getLastLoadDataWithBaseURL().baseUrl);
		// Also covers a page that is loaded later from another thread.
		waitFor(() -> web.getLastLoadDataWithBaseURL() != null);
		return article;
	}

	/**
	 * Types the word and presses Enter: the article screen that opens.
	 */
	static TranslateActivity article(Start start, String word) throws InterruptedException {
		type(start, word);
		((EditText) start.findViewById(R.id.windowInput)).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		return openArticle(start);
	}

	static String page(TranslateActivity article) {
		return shadowOf((WebView) article.findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data;
	}

	@Test
	public void startsAndListsTheSampleWords() throws Exception {
		Start start = launch().get();
		ListAdapter list = start.getListAdapter();
		// The list shows every word of the current dictionary.
		assertEquals(start.getDictionary().getNumberOfWords(), list.getCount());
		java.util.List<String> words = new java.util.ArrayList<String>();
		for (int i = 0; i < list.getCount(); i++)
			words.add(word(start, i));
		assertTrue(words.toString(), words.contains("كِتاب") && words.contains("باب"));
	}

	@Test
	public void typingScrollsToTheWordAndArabicSwitchesDirection() throws Exception {
		Start start = launch().get();
		Direction arabicEnglish = start.getDirection();
		type(start, "house");
		// An English word flips the direction, and an Arabic word flips it back.
		assertEquals(arabicEnglish.getInvertedDirection(), start.getDirection());
		ListView list = start.getListView();
		assertEquals("house", word(start, list.getSelectedItemPosition()));
		type(start, "باب");
		assertEquals(arabicEnglish, start.getDirection());
	}

	@Test
	public void menuSwitchesDirection() throws Exception {
		Start start = launch().get();
		Direction before = start.getDirection();
		String first = word(start, 0);
		shadowOf(start).clickMenuItem(R.id.Direction);
		assertEquals(before.getInvertedDirection(), start.getDirection());
		// The other direction lists another dictionary, so the first row changes.
		assertNotEquals(first, word(start, 0));
	}

	@Test
	public void adapterGivenItsDictionaryLateShowsArabicRowsThatTakeNoText() throws Exception {
		Start start = launch().get();
		// A one-element array lets the anonymous subclass see a dictionary assigned after the
		// subclass is created.
		Dictionary[] dict = {null};
		Adp late = new Adp(start) {
			@Override
			protected Dictionary getDictionary() {
				return dict[0];
			}

			@Override
			protected EditText getInputWindow() {
				return null;
			}

			@Override
			protected IPlaySound getPlayer() {
				return start;
			}
		};
		// The dictionary is assigned only after the adapter exists: this is the late case under
		// test.
		dict[0] = start.getDictionary();
		View row = late.getView(0, null, start.getListView());
		TextView text = (TextView) row.findViewById(R.id.text);
		assertTrue(text instanceof com.evrivo.view.TextView);
		// setText(null) on the custom TextView leaves an empty text.
		text.setText(null);
		assertEquals("", text.getText().toString());
	}

	@Test
	public void reopenedLauncherTakesTheNewBasesDefaultDictionary() throws Exception {
		Start start = launch().get();
		Direction first = start.getDirection();
		shadowOf(start).clickMenuItem(R.id.Direction);
		Launcher launcher = app.getLauncher();
		launcher.close();
		// After close, the same Launcher instance is reopened. The direction reverts to the one
		// from before the menu switch, and the dictionary is the bundle's default.
		assertSame(launcher, app.getLauncherIfNotOpened(start));
		assertEquals(first, start.getDirection());
		assertSame(launcher.getBundle().getDefault(), launcher.getDictionary());
	}

	@Test
	public void enterOpensTheArticle() throws Exception {
		TestBases.register(app);
		String html = page(article(launch().get(), "book"));
		// The article shows the headword as a link, along with its pronunciation.
		assertTrue(html, html.contains(">book</a>") && html.contains("bʊk"));
	}

	@Test
	public void tapOpensTheArticle() throws Exception {
		TestBases.register(app);
		Start start = launch().get();
		String word = word(start, 3);
		ListView list = start.getListView();
		// The tapped row's word becomes ClientState's translated item.
		list.performItemClick(null, 3, 3);
		TranslateActivity article = openArticle(start);
		assertEquals(word, ClientState.getTranslatedItem().getWord());
		// Arabic text in the page is in reshaped presentation forms, so the word is reshaped
		// before the search.
		assertTrue(page(article).contains(ArabicGlyphUtils.reshapeText(word)));
	}

	@Test
	public void unregisteredGetsTheRefusalPageWithItsLinks() throws Exception {
		String html = page(article(launch().get(), "book"));
		// Without register, the refusal page links to the registration URL for this package.
		assertTrue(html, html.contains("href=\"http://Registration/com.evrivo.almawrid.arabic_english\""));
		assertTrue(html, html.contains("http://www.vendor.example/support"));
	}

	@Test
	public void lastDirectionAndWordComeBackAfterARestart() throws Exception {
		ActivityController<Start> c = launch();
		type(c.get(), "door");
		Direction direction = c.get().getDirection();
		// The activity is destroyed and the launcher restarted, so only stored state can bring
		// back the direction and the input text.
		c.pause().stop().destroy();
		TestBases.restart(app);
		Start start = launch().get();
		assertEquals(direction, start.getDirection());
		assertEquals("door", ((EditText) start.findViewById(R.id.windowInput)).getText().toString());
	}
}
