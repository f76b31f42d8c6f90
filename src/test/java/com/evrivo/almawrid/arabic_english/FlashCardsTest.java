/*
 * Exercises the exchange with an external flash-cards app under Robolectric. A card URI built from
 * a looked-up word is read back through the content resolver, and the multi-select lookup screen
 * returns the ticked words as a result URI. The Flash Cards menu either starts the installed app's
 * RUN action or shows a dialog when nothing handles it. An article's first menu item broadcasts
 * the word as a new card. setUp installs and registers the sample bases before every test, and
 * ProvidersTest also calls installFlashCardsApp.
 */
package com.evrivo.almawrid.arabic_english;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.ListView;

import com.evrivo.almawrid.arabic_english.flash.FlashCardUtils;
import com.evrivo.almawrid.arabic_english.flash.FlashCardsDB;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;

import standin.FlashCardsProvider;

/**
 * The jobs of the exchange with the flash-cards app (its stand-in), from Start with the sample
 * bases registered.
 */
@RunWith(RobolectricTestRunner.class)
public class FlashCardsTest {
	/**
	 * The action registered as the intent filter of the installed RUN activity, and the action
	 * Start's menu must use to start it.
	 */
	static final String RUN = "com.paragon.all_flash.action.RUN";
	private EvriVoApplication app;

	@Before
	public void setUp() throws Exception {
		app = (EvriVoApplication) RuntimeEnvironment.getApplication();
		TestBases.install(app);
		TestBases.register(app);
	}

	/**
	 * Installs the stand-in flash-cards app as a new version (20): its package with the RUN
	 * activity and its FlashCardsDB provider.
	 */
	static void installFlashCardsApp(Context ctx) {
		// All the parts are declared in the package manager rather than installed from a real
		// package, so the package, the activity, its filter and the provider must each be added by
		// hand.
		ComponentName run = new ComponentName("com.paragon.flash", "com.paragon.flash.Run");
		ProviderInfo provider = new ProviderInfo();
		provider.packageName = run.getPackageName();
		provider.name = FlashCardsProvider.class.getName();
		provider.authority = FlashCardsDB.AUTHORITY;
		PackageInfo pkg = new PackageInfo();
		pkg.packageName = run.getPackageName();
		pkg.versionCode = 20;
		pkg.providers = new ProviderInfo[] { provider };
		// Without installPackage and the activity with its RUN filter, the RUN intent resolves to
		// nothing and Start takes the no-app path tested in withNoFlashAppTheAppSaysSo.
		ShadowPackageManager pm = shadowOf(ctx.getPackageManager());
		pm.installPackage(pkg);
		pm.addActivityIfNotPresent(run);
		pm.addIntentFilterForActivity(run, new IntentFilter(RUN));
		// Binds FlashCardsProvider to FlashCardsDB.AUTHORITY, so resolver calls on FlashCardsDB
		// URIs, such as the insert in ProvidersTest, reach it.
		Robolectric.setupContentProvider(FlashCardsProvider.class, provider.authority);
	}

	/**
	 * Relies on StartTest.type leaving the row that matches the typed word selected; the adapter
	 * item at that position is the word's WordItem.
	 */
	private static WordItem item(Start start, String word) {
		StartTest.type(start, word);
		return (WordItem) start.getListAdapter().getItem(start.getListView().getSelectedItemPosition());
	}

	@Test
	public void flashAppGetsTheCardsWordTextAndSound() throws Exception {
		WordItem book = item(StartTest.launch().get(), "book");
		// A one-element id array asks for a card of just this word.
		Uri uri = FlashCardUtils.getUriByCards(app, book, new long[] { book.getWordId() });
		// Every read of the app's card URI in these tests adds the flash app's package name as the
		// URI fragment.
		Cursor c = app.getContentResolver().query(uri.buildUpon().fragment("com.paragon.flash").build(), null, null, null, null);
		assertTrue(c.moveToFirst());
		assertEquals("book", c.getString(c.getColumnIndex("word")));
		assertTrue(c.getString(c.getColumnIndex("definition_text")).contains("كِتاب"));
		assertTrue(c.getString(c.getColumnIndex("definition_html")).contains("<"));
		// More than 1000 characters of sound data shows that the sound base's audio was attached,
		// not just an empty column.
		assertTrue(c.getString(c.getColumnIndex("sound_data")).length() > 1000);
		assertEquals(0, c.getInt(c.getColumnIndex("sound_koef")));
	}

	/**
	 * getChildAt counts only the rows on screen, so the adapter position is shifted by the first
	 * visible one; a row that is off screen gives null.
	 */
	private static View row(ListView list, int position) {
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	private static int color(View row) {
		// getCurrent picks the layer for the row's present state, so the colour follows the
		// checked state; the cast fails if that layer is not a ColorDrawable.
		return ((ColorDrawable) row.getBackground().getCurrent()).getColor();
	}

	@Test
	public void lookupCardReturnsTheTickedWords() throws Exception {
		// The "multi" extra opens the lookup in its multiple-choice mode with the send button.
		Activity lookup = Robolectric.buildActivity(LookupCard.class, new Intent().putExtra("multi", true)).setup().get();
		((EditText) lookup.findViewById(R.id.windowLookup)).setText("book");
		// Runs the filtering posted by the text change, so the list and its selected row reflect
		// "book".
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = ((LookupCard) lookup).getListView();
		int book = list.getSelectedItemPosition();
		// book and book+1 are tapped once and book+2 twice, so two rows stay ticked, which is why
		// two "id" parameters are expected in the result.
		for (int tap : new int[] { book, book + 1, book + 2, book + 2 })
			list.performItemClick(row(list, tap), tap, list.getItemIdAtPosition(tap));
		// The ticked row shows its tick; the row tapped twice is unticked again.
		assertTrue(((Checkable) row(list, book)).isChecked());
		assertFalse(((Checkable) row(list, book + 2)).isChecked());
		assertNotEquals(color(row(list, book)), color(row(list, book + 2)));
		lookup.findViewById(R.id.btn_send_to_flash).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(lookup).getResultCode());
		Uri uri = shadowOf(lookup).getResultIntent().getData();
		// The result points at this app's own flash provider, not at the flash-cards app's
		// authority.
		assertEquals("com.evrivo.almawrid.arabic_english.flash", uri.getAuthority());
		assertEquals(2, uri.getQueryParameters("id").size());
		Cursor c = app.getContentResolver().query(uri.buildUpon().fragment("com.paragon.flash").build(), null, null, null, null);
		assertTrue(c.moveToFirst());
		assertEquals("book", c.getString(c.getColumnIndex("word")));
	}

	@Test
	public void flashCardsMenuOffersTheInstalledApp() throws Exception {
		installFlashCardsApp(app);
		Start start = StartTest.launch().get();
		shadowOf(start).clickMenuItem(R.id.FlashCardsMenu);
		// With the app installed the menu starts the RUN activity and does not show the dialog.
		assertEquals(RUN, shadowOf(start).getNextStartedActivity().getAction());
	}

	@Test
	public void addingAWordFromAnArticleHandsItOver() throws Exception {
		installFlashCardsApp(app);
		Start start = StartTest.launch().get();
		WordItem book = item(start, "book");
		TranslateActivity article = StartTest.article(start, "book");
		shadowOf(article).clickMenuItem(Menu.FIRST);
		// The first broadcast the application sent is the add-card one from the article's menu
		// item.
		Intent sent = shadowOf(app).getBroadcastIntents().get(0);
		assertEquals("com.paragon.action.ADD_FLASH_CARD", sent.getAction());
		Uri uri = Uri.parse(sent.getStringExtra("uri"));
		// The card URI carries the dictionary id as its last path segment and the word id as its
		// "id" parameter.
		assertEquals(String.valueOf(book.getDictId()), uri.getLastPathSegment());
		assertEquals(String.valueOf(book.getWordId()), uri.getQueryParameter("id"));
	}

	@Test
	public void withNoFlashAppTheAppSaysSo() throws Exception {
		// installFlashCardsApp is not called, so nothing answers the RUN action.
		Start start = StartTest.launch().get();
		shadowOf(start).clickMenuItem(R.id.FlashCardsMenu);
		ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertNotNull(dialog);
		assertEquals(app.getString(R.string.shdd_flash_cards_dialog_msg), dialog.getMessage());
	}
}
