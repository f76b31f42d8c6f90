/*
 * Covers settings reached from Start's options menu. openSettings fills a RoboMenu as the
 * framework would, selects the Settings item and builds the screen it started. entries and click
 * read and press the rows by title, and openFonts goes one level further to the font screen. The
 * effects are checked after Start is taken through stop and restart with its controller, and in
 * one test after a full app restart. The static helpers are package-private.
 */
package com.evrivo.almawrid.arabic_english;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.preference.Preference;
import android.util.TypedValue;
import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.evrivo.settings.PreferenceBaseActivity;
import com.evrivo.settings.PreferenceFontActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The settings jobs, each from Start's menu with the sample bases in the dictionary folder.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	private EvriVoApplication app;

	@Before
	public void setUp() throws Exception {
		app = (EvriVoApplication) RuntimeEnvironment.getApplication();
		TestBases.install(app);
	}

	/**
	 * Picks Settings in Start's options menu and builds the screen it starts.
	 */
	static ActivityController<PreferenceBaseActivity> openSettings(Start start) {
		RoboMenu menu = new RoboMenu(start);
		// Start fills the menu itself, and the items are then matched by their localised title
		// instead of an id.
		start.onCreateOptionsMenu(menu);
		String title = start.getString(R.string.menu_settings);
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			// There is no break, so every item with this title is selected.
			if (title.equals(item.getTitle()))
				start.onOptionsItemSelected(item);
		}
		// If nothing was started, intent is null and the next line throws, which fails the test.
		Intent intent = shadowOf(start).getNextStartedActivity();
		assertEquals(PreferenceBaseActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(PreferenceBaseActivity.class, intent).setup();
	}

	static List<String> entries(PreferenceBaseActivity settings) {
		ListAdapter list = settings.getListView().getAdapter();
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < list.getCount(); i++)
			titles.add(String.valueOf(((Preference) list.getItem(i)).getTitle()));
		return titles;
	}

	@Test
	public void settingsOpenFromTheMenuWithTheirEntries() throws Exception {
		Start start = StartTest.launch().get();
		List<String> titles = entries(openSettings(start).get());
		assertTrue(titles.toString(), titles.contains("Theme - Black") && titles.contains("Font size")
				&& titles.contains("Keyboard prompt") && titles.contains("Clipboard translation")
				&& titles.contains("Synchronisation") && titles.contains("Install the widget"));
	}

	@Test
	public void widgetEntryInstallsTheBundledWidgetAndOffersAnUpdateWhileItIsOlder() throws Exception {
		Start start = StartTest.launch().get();
		PreferenceBaseActivity settings = openSettings(start).get();
		click(settings, "Install the widget");
		Intent installer = shadowOf(settings).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, installer.getAction());
		assertEquals("application/vnd.android.package-archive", installer.getType());
		try (InputStream asset = app.getAssets().open("Widget.apk")) {
			// The file handed to the installer must be a byte-for-byte copy of the Widget.apk
			// asset.
			assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(new File(installer.getData().getPath()).toPath()));
		}
		// The installer's part: the widget it installs, then back to the settings.
		PackageInfo widget = new PackageInfo();
		widget.packageName = "com.evrivo.almawrid.arabic_english.widget";
		widget.versionCode = 1;
		shadowOf(app.getPackageManager()).installPackage(widget);
		shadowOf(settings).receiveResult(installer, Activity.RESULT_OK, null);
		shadowOf(Looper.getMainLooper()).idle();
		// Once the result is handled, the install row is gone from the open screen, and a newly
		// opened screen shows no update row at version 1.
		assertFalse(entries(settings).toString(), entries(settings).contains("Install the widget"));
		assertFalse(entries(openSettings(start).get()).contains("Update the widget"));
		// Dropping the installed version to 0 brings back the update row, which version 1 did not
		// show.
		widget.versionCode = 0;
		shadowOf(app.getPackageManager()).installPackage(widget);
		assertTrue(entries(openSettings(start).get()).contains("Update the widget"));
	}

	@Test
	public void closedSettingsNoLongerObserveChanges() throws Exception {
		openSettings(StartTest.launch().get()).pause().stop().destroy();
		// A full pause, stop and destroy must leave no observer registered on CHANGE_URI.
		assertTrue(shadowOf(app.getContentResolver()).getContentObservers(PreferenceBaseActivity.CHANGE_URI).isEmpty());
	}

	/**
	 * Clicks the settings row whose title starts with the given text.
	 */
	static void click(PreferenceBaseActivity settings, String title) {
		ListView list = settings.getListView();
		for (int i = 0; i < list.getCount(); i++)
			if (String.valueOf(((Preference) list.getItemAtPosition(i)).getTitle()).startsWith(title)) {
				list.performItemClick(null, i, i);
				return;
			}
		// If no row matches, the test fails with the title it looked for as the message.
		fail(title);
	}

	/**
	 * The window background of the theme the screen was built with.
	 */
	static int background(Activity activity) {
		TypedValue value = new TypedValue();
		// resolveRefs true follows references, and data holds the colour when the background
		// resolves to a plain colour, which the sepia comparisons need.
		activity.getTheme().resolveAttribute(android.R.attr.windowBackground, value, true);
		return value.data;
	}

	@Test
	public void sepiaColoursMainAndArticleScreensAlsoAfterARestart() throws Exception {
		TestBases.register(app);
		ActivityController<Start> c = StartTest.launch();
		int sepia = app.getResources().getColor(R.color.color_theme_sepia);
		// The starting theme must differ from sepia, or the later equality would prove nothing.
		assertNotEquals(sepia, background(c.get()));
		// Start is paused and stopped as if the settings screen covered it.
		c.pause().stop();
		PreferenceBaseActivity settings = openSettings(c.get()).get();
		click(settings, "Theme");
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// Position 2 of the theme dialog is the row that the following asserts expect to give the
		// sepia background.
		dialog.getListView().performItemClick(null, 2, 2);
		shadowOf(Looper.getMainLooper()).idle();
		// The settings screen recolours itself at once.
		assertEquals(sepia, background(settings));
		settings.finish();
		c.restart().start().resume();
		shadowOf(Looper.getMainLooper()).idle();
		// The list is filled again after the restart, so the test waits for the adapter before
		// reading the screen.
		StartTest.waitFor(() -> c.get().getListAdapter() != null);
		Start start = c.get();
		assertEquals(sepia, background(start));
		assertEquals(sepia, background(StartTest.article(start, "book")));
		// After a full app restart, the new Start must still come up in sepia, so the choice is
		// stored.
		TestBases.restart(app);
		assertEquals(sepia, background(StartTest.launch().get()));
	}

	/**
	 * The font screen as the settings screen opened from Start starts it.
	 */
	static ActivityController<PreferenceFontActivity> openFonts(Start start) {
		PreferenceBaseActivity settings = openSettings(start).get();
		click(settings, "Font size");
		Intent intent = shadowOf(settings).getNextStartedActivity();
		return Robolectric.buildActivity(PreferenceFontActivity.class, intent).setup();
	}

	static float rowTextSize(Start start) {
		// Reads the text size of the first visible row through the ViewHolderList tag.
		return ((ViewHolderList) start.getListView().getChildAt(0).getTag()).text.getTextSize();
	}

	@Test
	public void largerFontsEnlargeTheArticleAndTheWordList() throws Exception {
		TestBases.register(app);
		ActivityController<Start> c = StartTest.launch();
		Start start = c.get();
		float rowSize = rowTextSize(start);
		c.pause().stop();
		ActivityController<PreferenceFontActivity> fonts = openFonts(start);
		((SeekBar) fonts.get().findViewById(R.id.seekbar)).setProgress(150);
		((SeekBar) fonts.get().findViewById(R.id.seekbar_theme)).setProgress(18);
		// The font screen is fully destroyed before Start comes back.
		fonts.pause().stop().destroy();
		c.restart().start().resume();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(rowTextSize(start) > rowSize);
		String html = StartTest.page(StartTest.article(start, "book"));
		// The article HTML must carry the font size the sliders set.
		assertTrue(html, html.contains("font-size: 200"));
	}

	@Test
	public void fontPreviewFollowsTheSliders() throws Exception {
		PreferenceFontActivity fonts = openFonts(StartTest.launch().get()).get();
		TextView word = (TextView) fonts.findViewById(R.id.text_theme);
		float wordSize = word.getTextSize();
		((SeekBar) fonts.findViewById(R.id.seekbar)).setProgress(150);
		((SeekBar) fonts.findViewById(R.id.seekbar_theme)).setProgress(18);
		// The preview page is the last HTML loaded into the example WebView, and the sliders
		// update it with no restart.
		String html = shadowOf((WebView) fonts.findViewById(R.id.webFontExample)).getLastLoadDataWithBaseURL().data;
		assertTrue(html, html.contains("font-size: 200%"));
		assertTrue(word.getTextSize() > wordSize);
	}
}
