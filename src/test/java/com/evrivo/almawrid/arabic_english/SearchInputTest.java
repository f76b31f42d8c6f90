/*
 * Covers the ways a word gets into Start's search field other than typing. Each test launches
 * Start over the bases installed in setUp, opens the search button's popup, picks a row by its
 * string resource, and then checks the field and the list selection. The voice tests first make a
 * speech recognition intent resolve, and the tests feed back the recogniser's answer by hand with
 * receiveResult. Switching direction through the Direction menu item changes which popup rows and
 * pads are offered, so the order of steps in each test matters.
 */
package com.evrivo.almawrid.arabic_english;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.application.PenReaderInApp.PenReaderView;
import com.evrivo.quickaction.items.VoiceItem;
import com.evrivo.ui.SearchInfoActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The jobs of the search button's popup (voice, camera, handwriting) and of the keyboard prompt,
 * from Start with the sample bases; it opens Arabic->English.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchInputTest {
	private EvriVoApplication app;

	@Before
	public void setUp() throws Exception {
		app = (EvriVoApplication) RuntimeEnvironment.getApplication();
		TestBases.install(app);
	}

	/**
	 * Makes ACTION_RECOGNIZE_SPEECH resolve to a made-up activity. Nothing is ever started from
	 * it; it only lets the recognition intent resolve.
	 */
	private void installRecogniser() {
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = "recogniser";
		info.activityInfo.name = "recogniser.Listen";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), info);
	}

	/**
	 * Taps the search button; the rows of the popup it shows, by title.
	 */
	private List<View> openPopup(Start start) {
		start.findViewById(R.id.ButtonSpeak).performClick();
		// Reads the latest popup window the shadow application recorded, so this must come after
		// the click.
		ViewGroup tracks = (ViewGroup) shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.tracks);
		List<View> items = new ArrayList<View>();
		for (int i = 0; i < tracks.getChildCount(); i++)
			items.add(tracks.getChildAt(i));
		return items;
	}

	private List<String> titles(List<View> items) {
		List<String> titles = new ArrayList<String>();
		for (View item : items)
			titles.add(((TextView) item.findViewById(R.id.title)).getText().toString());
		return titles;
	}

	private void pick(Start start, int title) {
		List<View> items = openPopup(start);
		// indexOf gives -1 when the title is missing, and then get throws, so an absent row fails
		// the test.
		items.get(titles(items).indexOf(start.getString(title))).performClick();
		// Idling runs whatever the row's click posted to the main looper.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String field(Start start) {
		return ((EditText) start.findViewById(R.id.windowInput)).getText().toString();
	}

	private String selected(Start start) {
		// The word at the list's selected position shows whether the list scrolled to the entered
		// word.
		return StartTest.word(start, start.getListView().getSelectedItemPosition());
	}

	@Test
	public void searchButtonOffersTheItemsOfTheDirection() throws Exception {
		installRecogniser();
		Start start = StartTest.launch().get();
		// The direction Start opens with offers only Camera. After one Direction switch, Voice and
		// Handwriting appear too.
		assertEquals(Arrays.asList("Camera"), titles(openPopup(start)));
		shadowOf(start).clickMenuItem(R.id.Direction);
		assertEquals(Arrays.asList("Voice", "Camera", "Handwriting"), titles(openPopup(start)));
	}

	@Test
	public void voiceResultFillsTheFieldAndScrollsTheList() throws Exception {
		installRecogniser();
		Start start = StartTest.launch().get();
		shadowOf(start).clickMenuItem(R.id.Direction);
		pick(start, R.string.qa_item_voice);
		IntentForResult asked = shadowOf(start).getNextStartedActivityForResult();
		// The request code and the en-US language tag are what the voice row is expected to send
		// after the switch.
		assertEquals(3, asked.requestCode);
		assertEquals("en-US", asked.intent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
		// The result holds two candidates, and only the first, door, is expected in the field and
		// the list.
		Intent heard = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<String>(Arrays.asList("door", "dough")));
		shadowOf(start).receiveResult(asked.intent, Activity.RESULT_OK, heard);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("door", field(start));
		assertEquals("door", selected(start));
	}

	@Test
	public void voiceBeforeTheBasesOpenIsOffAndAsksWithNoLanguage() throws Exception {
		installRecogniser();
		// Deleting every base file makes the open fail. listFiles would return null if the folder
		// were missing, so this relies on TestBases.install having created it.
		for (File base : new File(StartThread.getDicPath(app, ClientState.getDictionaryStorageType())).listFiles())
			base.delete();
		Start start = Robolectric.buildActivity(Start.class).setup().get();
		// The open fails and asks for the load screen; no direction is set.
		StartTest.waitFor(() -> shadowOf(start).peekNextStartedActivityForResult() != null);
		assertEquals(LoadBase.class.getName(), shadowOf(start).getNextStartedActivityForResult().intent.getComponent().getClassName());
		// The voice item is disabled here, yet a click still asks for recognition, with no
		// language extra because no direction is set.
		VoiceItem voice = new VoiceItem(start);
		assertFalse(voice.isEnabled());
		voice.perfomOnClick();
		IntentForResult asked = shadowOf(start).getNextStartedActivityForResult();
		assertEquals(3, asked.requestCode);
		assertNull(asked.intent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
	}

	@Test
	public void searchHelpWithoutAListOpens() {
		// With no list passed in, the help screen must still stay open instead of finishing.
		assertFalse(Robolectric.buildActivity(SearchInfoActivity.class).setup().get().isFinishing());
	}

	@Test
	public void cameraWithoutItsAppSaysHowToGetIt() throws Exception {
		Start start = StartTest.launch().get();
		// No camera app is installed, so the row shows a hint dialog. Its positive button starts a
		// view intent whose data ends with that app's package name.
		pick(start, R.string.qa_item_googles);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(start.getString(R.string.qa_googles_hint), shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shadowOf(start).getNextStartedActivity().getDataString().endsWith("com.google.android.apps.unveil"));
	}

	@Test
	public void handwritingPadEntersAWordAndHidesWithItsDirection() throws Exception {
		Start start = StartTest.launch().get();
		shadowOf(start).clickMenuItem(R.id.Direction);
		pick(start, R.string.qa_item_penreader);
		assertTrue(start.isPenreaderAttach());
		// The pad is expected as the second child of list_layout, added after the list.
		PenReaderView pad = (PenReaderView) ((ViewGroup) start.findViewById(R.id.list_layout)).getChildAt(1);
		// enterText hands the pad a finished word, as handwriting recognition would.
		pad.enterText("door");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("door", field(start));
		assertEquals("door", selected(start));
		// Arabic has no handwriting: the pad goes and the list is uncovered.
		shadowOf(start).clickMenuItem(R.id.Direction);
		assertNull(pad.getParent());
		assertFalse(start.isPenreaderAttach());
	}

	@Test
	public void keyboardPromptShowsAndDeclinedStaysAway() throws Exception {
		Start start = StartTest.launch().get();
		// The first launch asks for the keyboard prompt as an activity for result.
		IntentForResult prompt = shadowOf(start).getNextStartedActivityForResult();
		assertEquals(IncomingMessageDialog.class.getName(), prompt.intent.getComponent().getClassName());
		IncomingMessageDialog dialog = Robolectric.buildActivity(IncomingMessageDialog.class, prompt.intent).setup().get();
		dialog.findViewById(R.id.Finish).performClick();
		dialog.findViewById(R.id.VirtualNo).performClick();
		assertTrue(dialog.isFinishing());
		// The dialog's result code and intent are delivered to Start by hand, as the system would
		// after the dialog finishes.
		shadowOf(start).receiveResult(prompt.intent, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
		Start again = StartTest.launch().get();
		// A fresh launch after the decline must not start the prompt again.
		assertNull(shadowOf(again).getNextStartedActivityForResult());
	}
}
