/*
 * Runs sync through PreferenceSyncParameterDialog over a launched Start, against a local
 * SyncServer started for each test with two accounts. Other devices are SyncClient instances that
 * push history or favorites to the server first. enterAccount then signs the app in, which runs
 * its sync, and the tests compare the server's lists with the Launcher's history and favorites.
 * setUp resolves the English-Arabic dictionary by its base id so that fillItem can build items for
 * it. tearDown stops the server so the port is free for the next test.
 */
package com.evrivo.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.evrivo.almawrid.arabic_english.Dictionary;
import com.evrivo.almawrid.arabic_english.EvriVoApplication;
import com.evrivo.almawrid.arabic_english.HistoryTest;
import com.evrivo.almawrid.arabic_english.Launcher;
import com.evrivo.almawrid.arabic_english.R;
import com.evrivo.almawrid.arabic_english.Start;
import com.evrivo.almawrid.arabic_english.StartTest;
import com.evrivo.almawrid.arabic_english.TestBases;
import com.evrivo.almawrid.arabic_english.Utils;
import com.evrivo.almawrid.arabic_english.WordItem;
import com.evrivo.sync.IWordSyncImpl;
import com.evrivo.sync.SyncAction;
import com.evrivo.sync.SyncClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.net.URI;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import standin.SyncServer;

/**
 * The sync jobs, each through the sync settings dialog as the settings screen opens it over Start,
 * against the stand-in sync server.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {
	private static final String LOGIN = "ann@example.org";
	private static final String OTHER = "bob@example.org";
	private SyncServer server;
	private Start start;
	private Launcher launcher;
	private Dictionary english;

	@Before
	public void setUp() throws Exception {
		// The second account checks that another account's words never reach this one.
		server = new SyncServer(SyncServer.PORT, LOGIN + ":secret", OTHER + ":secret");
		server.start();
		EvriVoApplication app = (EvriVoApplication) RuntimeEnvironment.getApplication();
		TestBases.install(app);
		start = StartTest.launch().get();
		launcher = app.getLauncher();
		WordItem englishItem = new WordItem();
		englishItem.setDictId(Utils.getDictId("AMEA"));
		// A WordItem that carries only the dictionary id is enough for getDictionary to find the
		// dictionary.
		english = launcher.getDictionary(englishItem);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Opens the dialog, enters the account, presses OK and waits for the server's answer.
	 */
	private AlertDialog enterAccount(String password) throws InterruptedException {
		new PreferenceSyncParameterDialog(start, null).showDialog(null);
		// The dialog is taken as the latest one ShadowDialog saw shown.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.username_edit)).setText(LOGIN);
		((EditText) dialog.findViewById(R.id.password_edit)).setText(password);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// auth_progress shows while the request runs and hides when the answer arrives, so GONE
		// marks the end.
		StartTest.waitFor(() -> dialog.findViewById(R.id.auth_progress).getVisibility() == View.GONE);
		return dialog;
	}

	/**
	 * A word of the English-Arabic dictionary as another device sends it.
	 */
	private static IWordSyncImpl english(String word, long time) {
		IWordSyncImpl item = new IWordSyncImpl();
		item.setWord(word);
		item.setBaseId("AMEA");
		item.setFromLanguage("engl");
		item.setToLanguage("arab");
		item.setTimeMillis(time);
		item.setAction(SyncAction.ADD);
		return item;
	}

	/**
	 * Another device, signed in to the account.
	 */
	private SyncClient device(String login) throws Exception {
		// The client sends the MD5 digest of the password, turned into a String with the
		// platform's default charset.
		String hash = new String(MessageDigest.getInstance("MD5").digest("secret".getBytes()));
		return new SyncClient(new URI(start.getString(R.string.sync_uri)), login, hash);
	}

	private List<String> favorites() {
		List<String> words = new ArrayList<String>();
		for (WordItem item : launcher.getFavorites().getList())
			words.add(item.getWord());
		return words;
	}

	@Test
	public void dialogAcceptsRightAccountAndRefusesWrongOne() throws Exception {
		AlertDialog dialog = enterAccount("wrong");
		// A wrong password keeps the dialog open with the auth error, and the right one closes it.
		// With the server stopped, the connection error appears instead.
		assertTrue(dialog.isShowing());
		assertEquals(start.getString(R.string.settings_sync_dialog_error_auth),
				((TextView) dialog.findViewById(R.id.error)).getText().toString());
		assertFalse(enterAccount("secret").isShowing());
		server.stop();
		dialog = enterAccount("secret");
		assertEquals(start.getString(R.string.settings_sync_dialog_error_connection),
				((TextView) dialog.findViewById(R.id.error)).getText().toString());
	}

	@Test
	public void serverHoldsHistoryAndFavoritesAfterSyncAndOtherDevicesHistoryArrives() throws Exception {
		long now = System.currentTimeMillis();
		// door is one minute older than sun; both words belong to this account.
		device(LOGIN).syncHistory(Arrays.asList(english("sun", now), english("door", now - 60000)), 0, 2);
		device(OTHER).syncHistory(Arrays.asList(english("pen", now)), 0, 1);
		launcher.getHistory().addWord(english.fillItem("school", -1, true));
		launcher.getFavorites().add(english.fillItem("book", -1, true));
		enterAccount("secret");
		// The server holds this account's remote words, then the local one; the other account's
		// pen stays out.
		assertEquals(Arrays.asList("sun", "door", "school"), server.history(LOGIN));
		assertEquals(Arrays.asList("book"), server.favorites(LOGIN));
		// The other device's words stand above this one's, the newest at the top.
		ListAdapter list = HistoryTest.openHistory(start).getListAdapter();
		assertEquals(3, list.getCount());
		assertEquals(Arrays.asList("sun", "door", "school"), Arrays.asList(list.getItem(0), list.getItem(1), list.getItem(2)));
	}

	@Test
	public void favoritesFromAnotherDeviceArrive() throws Exception {
		device(LOGIN).syncFavorites(Arrays.asList(english("house", System.currentTimeMillis())), 0, 1);
		enterAccount("secret");
		assertEquals(Arrays.asList("house"), favorites());
	}

	@Test
	public void favoriteDeletedInAppIsDeletedOnServer() throws Exception {
		WordItem book = english.fillItem("book", -1, true);
		launcher.getFavorites().add(book);
		enterAccount("secret");
		launcher.getFavorites().remove(book);
		// A second sign-in carries the removal to the server.
		enterAccount("secret");
		assertEquals(Collections.emptyList(), server.favorites(LOGIN));
	}

	@Test
	public void favoriteOfADictionaryNotOpenIsLeftOutOfTheSync() throws Exception {
		WordItem gone = new WordItem(english.fillItem("book", -1, true));
		// No open dictionary has this id, so the favorite is left out, yet the dialog still
		// closes.
		gone.setDictId(Utils.getDictId("AMXX"));
		launcher.getFavorites().add(gone);
		launcher.getFavorites().add(english.fillItem("house", -1, true));
		assertFalse(enterAccount("secret").isShowing());
		assertEquals(Arrays.asList("house"), server.favorites(LOGIN));
	}
}
