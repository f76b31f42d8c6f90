/*
 * Runs the registration, licence and purchase paths from Start with the sample bases installed.
 * Links on the refusal page in an article open the store or the register dialog. A well-formed
 * serial is refused before any online check. GuardServer answers the online check with a refusal,
 * after which Start shows the register dialog again and the app stays unregistered. A stored
 * serial past its recheck date is removed. BuyModeApplication turns on buy mode so that articles
 * show the buy message. The server is started only by the tests that need it and is stopped in
 * tearDown.
 */
package com.evrivo.almawrid.arabic_english;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;
import android.view.Menu;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.evrivo.guard.ui.SerialCheckActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import standin.GuardServer;

/**
 * The registration, licence and purchase jobs, from Start, with the serial-check stand-in
 * refusing every serial (the guard host is 127.0.0.1 through the hosts file).
 */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {
	/**
	 * Four dash-separated parts; the first, "A1AMAE", is the one the register dialog fills in
	 * itself.
	 */
	private static final String SERIAL = "A1AMAE-12345-67890-11111";
	private EvriVoApplication app;
	private GuardServer server;

	/** The app in buy mode: shdd_isbuy reads true, the other settings stay. */
	public static class BuyModeApplication extends EvriVoApplication {
		/**
		 * Made once on the first call and returned from then on.
		 */
		private Resources buy;

		@Override
		public Resources getResources() {
			if (buy == null) {
				Resources res = super.getResources();
				// Shares the assets, metrics and configuration, so every other resource reads as
				// before.
				buy = new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {
					@Override
					public String getString(int id) {
						// Only shdd_isbuy is changed; every other string id falls through to the
						// real lookup.
						return id == R.string.shdd_isbuy ? "true" : super.getString(id);
					}
				};
			}
			return buy;
		}
	}

	@Before
	public void setUp() throws Exception {
		app = (EvriVoApplication) RuntimeEnvironment.getApplication();
		TestBases.install(app);
	}

	@After
	public void tearDown() {
		if (server != null)
			server.stop();
	}

	private void startServer() throws Exception {
		server = new GuardServer(GuardServer.PORT);
		server.start();
	}

	private static boolean follow(TranslateActivity article, String url) {
		// Hands the URL to the page's WebViewClient as a tapped link would; true means the app
		// handled it itself.
		WebView web = (WebView) article.findViewById(R.id.webView);
		return shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
	}

	private static AlertDialog dialog() {
		shadowOf(Looper.getMainLooper()).idle();
		// getLatestDialog may be any dialog, and the cast fails if it is not an AlertDialog.
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		return dialog;
	}

	private static String text(AlertDialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	@Test
	public void refusalPageLinksOpenTheRegisterDialogAndTheStore() throws Exception {
		Start start = StartTest.launch().get();
		TranslateActivity article = StartTest.article(start, "book");
		String buy = WindowBuy.getBuyLink(app);
		String page = StartTest.page(article);
		// The page links both to the buy link and to the support page.
		assertTrue(page, page.contains("href=\"" + buy + "\"") && page.contains("href=\"http://www.vendor.example/support\""));
		assertTrue(follow(article, buy));
		// The buy link opens in another activity with that URL as its data.
		assertEquals(buy, shadowOf(article).getNextStartedActivity().getDataString());
		assertTrue(follow(article, "http://Registration/com.evrivo.almawrid.arabic_english"));
		// The register dialog opens with its first part already filled.
		assertEquals("A1AMAE", text(dialog(), R.id.part1));
	}

	@Test
	public void wellFormedSerialIsRefusedByTheEngine() throws Exception {
		Start start = StartTest.launch().get();
		// Clears what launching started, so the null check below sees only what the registration
		// attempt started.
		shadowOf(start).clearNextStartedActivities();
		shadowOf(start).clickMenuItem(R.id.Register);
		AlertDialog register = dialog();
		// Only parts 2 to 4 are typed; part 1 is already filled in.
		String[] parts = SERIAL.split("-");
		((EditText) register.findViewById(R.id.part2)).setText(parts[1]);
		((EditText) register.findViewById(R.id.part3)).setText(parts[2]);
		((EditText) register.findViewById(R.id.part4)).setText(parts[3]);
		register.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AlertDialog wrong = dialog();
		assertEquals(app.getString(R.string.IDS_INVALID_SN), text(wrong, R.id.partWrong));
		// Nothing was started, so a serial the engine refuses never reaches the online check.
		assertNull(shadowOf(start).getNextStartedActivity());
	}

	@Test
	public void serialCheckGetsTheRefusalAndTheAppStaysUnregistered() throws Exception {
		startServer();
		Start start = StartTest.launch().get();
		// As WindowRegister starts it for a serial the engine has accepted.
		start.startActivityForResult(new Intent(start, SerialCheckActivity.class).putExtra("sn", SERIAL).putExtra("type", 0), 4);
		IntentForResult request = shadowOf(start).getNextStartedActivityForResult();
		ActivityController<SerialCheckActivity> check = Robolectric.buildActivity(SerialCheckActivity.class, request.intent).setup();
		// SerialCheckActivity first asks whether to check; accepting it sends the request to the
		// server.
		AlertDialog ask = dialog();
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		String blocked = app.getString(R.string.serial_answer_stolen);
		// Waits for the server's answer, which reports the serial as stolen.
		StartTest.waitFor(() -> blocked.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(check.get().isFinishing());
		assertEquals(SerialCheckActivity.RETURN_ERROR, shadowOf(check.get()).getResultCode());
		Intent result = shadowOf(check.get()).getResultIntent();
		// The "ui" extra reads false, and the test requires it to be present since its default is
		// true.
		assertFalse(result.getBooleanExtra("ui", true));

		// Start gets the error result and opens the register dialog again.
		shadowOf(start).receiveResult(request.intent, SerialCheckActivity.RETURN_ERROR, result);
		assertEquals("A1AMAE", text(dialog(), R.id.part1));
		assertFalse(RegistrationHandler.getInstance(app).isRegistered());
		// No serial was stored.
		assertNull(Start.getPreferences(app).getString("sn", null));
		shadowOf(start).clickMenuItem(Menu.FIRST + 1); // About
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class, shadowOf(start).getNextStartedActivity()).setup().get();
		String html = shadowOf((WebView) about.findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data;
		// The About page still shows the unregistered text.
		assertTrue(html, html.contains(app.getString(R.string.IDS_UNREGISTERED2)));
	}

	@Test
	public void storedSerialPastItsRecheckIsRemovedWhenTheServerRefusesIt() throws Exception {
		startServer();
		TestBases.register(app);
		RegistrationHandler.getInstance(app).setRegistered(true);
		// Checked online once, more than three months ago.
		Start.getPreferences(app).edit().putString("sn", SERIAL).putLong("lastActivation", 1L).commit();
		Start start = StartTest.launch().get();
		// The recheck runs without the test asking for it; the stored serial disappears once the
		// refusal has arrived.
		StartTest.waitFor(() -> Start.getPreferences(app).getString("sn", null) == null);
		assertFalse(RegistrationHandler.getInstance(app).isRegistered());
		int dictId = Utils.getDictId(app.getString(R.string.shdd_id_dictonary_part1));
		// No registration data is left for the dictionary named by shdd_id_dictonary_part1.
		assertFalse(RegistrationHandler.getInstance(app).getRegistrationData(dictId, new int[3]));
		// The article shows the registration link again.
		assertTrue(StartTest.page(StartTest.article(start, "book")).contains("http://Registration/"));
	}

	@Test
	@Config(application = BuyModeApplication.class)
	public void buyModeStoreCheckRefusesAndArticlesShowTheBuyMessage() throws Exception {
		String page = StartTest.page(StartTest.article(StartTest.launch().get(), "book"));
		// The checker named by R.string.store was made at start (EvrivoLicenseChecker logs it); the
		// LVL stand-in answers not licensed.
		assertEquals("com.evrivo.lvl.LVLChecker", ShadowLog.getLogsForTag("init license checker").get(0).msg);
		// In buy mode the article says it is for the licensed version only and links to the buy
		// page.
		assertTrue(page, page.contains("licensed version only") && page.contains(WindowBuy.getBuyLink(app)));
	}
}
