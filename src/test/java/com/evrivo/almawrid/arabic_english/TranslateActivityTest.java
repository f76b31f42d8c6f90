/*
 * Exercises the article screen reached through Start, with the sample bases installed and the word
 * base registered. follow finds a link in the current page's HTML by regex, hands it to the
 * WebViewClient as a tap would, and waits until a new page has been loaded. The tests check which
 * word and dictionary ClientState records as translated, the links into the pair dictionary, the
 * back and forward history items, and a progress hide that arrives before its delayed show.
 */
package com.evrivo.almawrid.arabic_english;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The article screen's jobs, reached from Start: links and back/forward.
 */
@RunWith(RobolectricTestRunner.class)
public class TranslateActivityTest {
	private Start start;

	@Before
	public void setUp() throws Exception {
		EvriVoApplication app = (EvriVoApplication) RuntimeEnvironment.getApplication();
		TestBases.install(app);
		TestBases.register(app);
		start = StartTest.launch().get();
	}

	/**
	 * Follows the first link of the page that matches, as the WebView would, and waits for the
	 * new page.
	 */
	private String follow(TranslateActivity article, String regex) throws InterruptedException {
		// The matched group is sent with no prefix.
		return follow(article, regex, "");
	}

	/**
	 * prefix goes before the first group, for links that the page builds in script rather than
	 * writing out in the HTML.
	 */
	private String follow(TranslateActivity article, String regex, String prefix) throws InterruptedException {
		String html = StartTest.page(article);
		Matcher m = Pattern.compile(regex).matcher(html);
		assertTrue(html, m.find());
		ShadowWebView web = shadowOf((WebView) article.findViewById(R.id.webView));
		// The wait compares objects by identity, so it ends on any new load, even one whose HTML
		// is unchanged.
		Object before = web.getLastLoadDataWithBaseURL();
		assertTrue(web.getWebViewClient().shouldOverrideUrlLoading((WebView) article.findViewById(R.id.webView), prefix + m.group(1)));
		StartTest.waitFor(() -> web.getLastLoadDataWithBaseURL() != before);
		return StartTest.page(article);
	}

	@Test
	public void linkOpensTheLinkedWord() throws Exception {
		TranslateActivity article = StartTest.article(start, "see");
		// Captures the whole window.location URL of the link that ends in saw.
		String html = follow(article, "window.location='(link:[^']*saw)'");
		assertEquals("saw", ClientState.getTranslatedItem().getWord());
		assertTrue(html, html.contains("sɔː") || html.contains("saw"));
		// A link with dir 1 opens its word in the pair dictionary.
		article = StartTest.article(start, "book");
		int arabicEnglish = start.getDictionary().getPair().getId();
		// A link into the pair dictionary carries that dictionary's id right after "link:/".
		html = follow(article, "window.location='(link:/" + arabicEnglish + "\\?[^']*)'");
		assertEquals("كِتاب", ClientState.getTranslatedItem().getWord());
		assertEquals(arabicEnglish, ClientState.getTranslatedItem().getDictId());
		assertTrue(html, html.contains("kitāb"));
	}

	@Test
	public void pairLinkOpensTheWordInThePairDictionary() throws Exception {
		TranslateActivity article = StartTest.article(start, "book");
		int englishArabic = start.getDictionary().getId();
		// What the page's script g(w, 1) does for a word of the pair language.
		String html = StartTest.page(article);
		// The page script declares the dictionary id as var d; with lang=1 and the word it makes
		// the dict: URL that g(w, 1) would open.
		Matcher d = Pattern.compile("var d=(\\d+);").matcher(html);
		assertTrue(d.find());
		String link = "dict:/" + d.group(1) + "?lang=1#";
		follow(article, "g\\('([^']*)',1\\)", link);
		assertEquals(start.getDictionary().getPair().getId(), ClientState.getTranslatedItem().getDictId());
		assertEquals("كِتاب", ClientState.getTranslatedItem().getWord());
		// The word must open in the other dictionary, not the current one.
		assertTrue(englishArabic != ClientState.getTranslatedItem().getDictId());
	}

	@Test
	public void backAndForwardInTheArticle() throws Exception {
		TranslateActivity article = StartTest.article(start, "see");
		String see = StartTest.page(article);
		String saw = follow(article, "window.location='(link:[^']*saw)'");
		ShadowWebView web = shadowOf((WebView) article.findViewById(R.id.webView));
		Object before = web.getLastLoadDataWithBaseURL();
		shadowOf(article).clickMenuItem(R.id.Back_History_Menu);
		StartTest.waitFor(() -> web.getLastLoadDataWithBaseURL() != before);
		// Back must restore the first page's exact HTML; Forward must then restore the followed
		// page.
		assertEquals(see, StartTest.page(article));
		Object back = web.getLastLoadDataWithBaseURL();
		shadowOf(article).clickMenuItem(R.id.Forward_History_Menu);
		StartTest.waitFor(() -> web.getLastLoadDataWithBaseURL() != back);
		assertEquals(saw, StartTest.page(article));
	}

	@Test
	public void progressHiddenBeforeItsDelayedShowStaysHidden() throws Exception {
		WindowTranslate.ProgressHandler progress = new WindowTranslate.ProgressHandler(StartTest.article(start, "see"));
		// FINISHED and HIDE are sent before any show; idling for 2 s lets a delayed show run, yet
		// the dialog must stay hidden.
		progress.sendEmptyMessage(WindowTranslate.TRANSLATION_FINISHED);
		progress.sendEmptyMessage(WindowTranslate.HIDE_TRANSLATION_PROGRESS);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertFalse(progress.myProgress.isShowing());
	}
}
