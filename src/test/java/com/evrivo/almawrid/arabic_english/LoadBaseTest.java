/*
 * Drives the base download screen, LoadBase, from Start against a local HTTP server on
 * BaseServer.PORT that serves the files in target/bases. Each test gets LoadBase from the intent
 * Start asked for, steps through the notice, storage choice and offer dialogs, and waits for the
 * screen to finish with result 3. That result is handed back to Start, which reopens the bases.
 * The downloaded files are then compared byte for byte with the served ones. A file lock and
 * onPort keep runs from sharing the port, and other tests make the port refuse connections or send
 * a body of no given length.
 */
package com.evrivo.almawrid.arabic_english;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import com.sun.net.httpserver.HttpServer;

import standin.BaseServer;

/**
 * The jobs of the base download, from Start with the stand-in download server on its port.
 */
@RunWith(RobolectricTestRunner.class)
public class LoadBaseTest {
	/**
	 * The three bases loaded on a first run; assertBases compares each downloaded file with
	 * target/bases/<id>.prc.
	 */
	private static final String[] BASES = {"AMAE", "AMSE", "AMME"};

	private EvriVoApplication app;
	private BaseServer server;
	/**
	 * Held from setUp to tearDown; closing its channel in tearDown releases the lock for the next
	 * run.
	 */
	private FileLock port;
	private Start start;

	@Before
	public void setUp() throws Exception {
		// Other checkouts on this machine may run these tests at the same time: one at a time uses the port.
		port = FileChannel.open(Path.of(System.getProperty("java.io.tmpdir"), "base-server-8765.lock"),
				StandardOpenOption.CREATE, StandardOpenOption.WRITE).lock();
		app = (EvriVoApplication) RuntimeEnvironment.getApplication();
		// Mounted external storage plus 100000 blocks registered for both storage roots, so the
		// free-space checks find room for every base.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 100000, 100000);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
	}

	@After
	public void tearDown() throws Exception {
		// The server stops before the lock is released, so a run waiting on the lock finds the
		// port free.
		try {
			if (server != null)
				server.stop();
		} finally {
			port.channel().close();
		}
	}

	/**
	 * Binds the port, waiting while another run (the start command) holds it.
	 */
	private static <T> T onPort(Callable<T> bind) throws Exception {
		// Retries only on BindException, every 100 ms; the 600th failure, about a minute in, is
		// rethrown. Any other exception ends the wait at once.
		for (int i = 0;; i++) {
			try {
				return bind.call();
			} catch (BindException e) {
				if (i == 600)
					throw e;
				Thread.sleep(100);
			}
		}
	}

	private void serve() throws Exception {
		// Serves the same files that size() and assertBases read, so the sizes and bytes compared
		// are the served ones.
		server = onPort(() -> new BaseServer(BaseServer.PORT, new File("target/bases")));
		server.start();
	}

	/**
	 * Start, and the load screen it opens for the bases it misses.
	 */
	private LoadBase startAndLoad(boolean fromMenu) throws Exception {
		// A test that launched Start itself, such as componentsMenuLoadsTheMissingSoundBase, keeps
		// its own instance.
		if (start == null)
			start = Robolectric.buildActivity(Start.class).setup().get();
		if (fromMenu)
			shadowOf(start).clickMenuItem(R.id.Components);
		// Start may ask about the keyboard first.
		Intent[] load = new Intent[1];
		StartTest.waitFor(() -> {
			// Drains the activities Start asked results from and keeps the first LoadBase intent;
			// others, such as a keyboard prompt, are skipped. The one-element array lets the
			// lambda set it.
			for (IntentForResult next; load[0] == null && (next = shadowOf(start).getNextStartedActivityForResult()) != null;)
				if (next.intent.getComponent().getClassName().equals(LoadBase.class.getName()))
					load[0] = next.intent;
			return load[0] != null;
		});
		// The load screen is built by hand from Start's intent, so getIntent later matches what
		// receiveResult needs.
		return Robolectric.buildActivity(LoadBase.class, load[0]).setup().get();
	}

	private static AlertDialog dialog() {
		// Idling first lets dialogs posted to the main thread appear; the result is null when no
		// dialog was ever shown.
		shadowOf(Looper.getMainLooper()).idle();
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void ok(AlertDialog dialog) {
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private static String text(AlertDialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	private static void click(LoadBase load, int id) {
		load.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Accepts the notice, chooses the download over the Internet and the storage, and says OK to
	 * the offer.
	 */
	private static void download(LoadBase load, int storage) {
		// The notice comes only on a first run and may already be closed, so it is accepted only
		// while it shows.
		if (dialog() != null && dialog().isShowing())
			ok(dialog());
		click(load, R.id.Ok_Load);
		click(load, storage);
		click(load, R.id.load_base_online_forward);
		// The last OK accepts the offer that states the download size.
		ok(dialog());
	}

	/**
	 * Waits for the load screen to finish with "downloaded", and hands its result to Start.
	 */
	private void finish(LoadBase load) throws Exception {
		StartTest.waitFor(load::isFinishing);
		ShadowActivity shadow = shadowOf(load);
		// Result code 3 is the "downloaded" outcome; any other code fails here before Start is
		// involved.
		assertEquals(3, shadow.getResultCode());
		shadowOf(start).receiveResult(load.getIntent(), 3, shadow.getResultIntent());
		// Start opens the bases again in the launcher's init task; the tasks run one after another.
		CountDownLatch opened = new CountDownLatch(1);
		// The serial executor runs tasks in order, so this no-op counts down only after the init
		// task queued before it has ended.
		AsyncTask.SERIAL_EXECUTOR.execute(opened::countDown);
		StartTest.waitFor(() -> opened.getCount() == 0);
		shadowOf(Looper.getMainLooper()).idle();
		// A non-empty word list shows that the bases were opened again.
		assertTrue(start.getListAdapter().getCount() > 0);
	}

	private static void assertBases(String dir, String... ids) throws Exception {
		for (String id : ids)
			assertArrayEquals(id, Files.readAllBytes(Path.of("target/bases", id + ".prc")),
					Files.readAllBytes(Path.of(dir, id + ".prc")));
	}

	private static long size(String id) {
		// File.length gives 0 for a missing file, so a base absent from target/bases would show as
		// size 0.
		return new File("target/bases", id + ".prc").length();
	}

	@Test
	public void firstRunShowsTheNoticeOnceThenOffersTheBasesWithTheirSizes() throws Exception {
		LoadBase load = startAndLoad(false);
		AlertDialog notice = dialog();
		assertEquals(app.getString(R.string.info_mobile_message_update), text(notice, R.id.message));
		((CheckBox) notice.findViewById(R.id.chek)).setChecked(true);
		ok(notice);
		load = Robolectric.buildActivity(LoadBase.class).setup().get();
		// The latest dialog is still the notice, so the new screen showed none.
		assertSame(notice, dialog());

		// The offered sizes come from these string resources, and they must equal the lengths of
		// the served files.
		assertEquals(size("AMAE"), Long.parseLong(app.getString(R.string.shdd_id_dictonary_size1)));
		assertEquals(size("AMSE"), Long.parseLong(app.getString(R.string.shdd_id_sound_size2)));
		assertEquals(size("AMME"), Long.parseLong(app.getString(R.string.shdd_morph_size2)));
		click(load, R.id.Ok_Load);
		View root = load.getWindow().getDecorView();
		assertEquals("Dictionary (" + LoadBase.getSizeName(size("AMAE")) + ")", text(root, R.id.CheckDict));
		assertEquals("Sound (" + LoadBase.getSizeName(size("AMSE")) + ")", text(root, R.id.CheckSound));
		assertEquals("Morphology (" + LoadBase.getSizeName(size("AMME")) + ")", text(root, R.id.CheckMorph));
		click(load, R.id.onlineButtonInternal);
		click(load, R.id.load_base_online_forward);
		String total = LoadBase.getSizeName(size("AMAE") + size("AMSE") + size("AMME"));
		String offer = text(dialog(), R.id.LoadBase_Message);
		// The offer states the sum of all three sizes, formatted by getSizeName as the screen
		// does.
		assertTrue(offer, offer.contains("Download size: " + total + ","));
	}

	@Test
	public void downloadsToInternalStorageWithProgressAndKeepsThePlaceAcrossARestart() throws Exception {
		serve();
		LoadBase load = startAndLoad(false);
		download(load, R.id.onlineButtonInternal);
		finish(load);
		// A secondary progress of 100 means the whole download was counted.
		assertEquals(100, ((ProgressBar) load.findViewById(R.id.progress_bar)).getSecondaryProgress());
		String total = LoadBase.getSizeName(size("AMAE") + size("AMSE") + size("AMME"));
		assertEquals("Total: " + total + " downloaded: " + total, text(load.getWindow().getDecorView(), R.id.load_base_progress_text_top));
		assertBases(app.getFilesDir().getPath(), BASES);
		assertTrue(ClientState.isSoundBaseActive() && ClientState.isMorphologyActive());

		start.finish();
		TestBases.restart(app);
		start = StartTest.launch().get();
		// The storage choice made before the restart is the one read back after it.
		assertEquals(2, ClientState.getDictionaryStorageType());
		// Every word of the opened dictionary is listed, so the bases loaded after the restart are
		// complete.
		assertEquals(start.getDictionary().getNumberOfWords(), start.getListAdapter().getCount());
	}

	@Test
	public void aCutOffDownloadResumesWhereItStopped() throws Exception {
		serve();
		byte[] base = Files.readAllBytes(Path.of("target/bases/AMAE.prc"));
		// Half of AMAE left as AMAE.tmp: the download has to go on from it and still end with a
		// file equal to the served one.
		Files.write(new File(app.getFilesDir(), "AMAE.tmp").toPath(), Arrays.copyOf(base, base.length / 2));
		LoadBase load = startAndLoad(false);
		download(load, R.id.onlineButtonInternal);
		finish(load);
		assertBases(app.getFilesDir().getPath(), BASES);
	}

	@Test
	public void withTheServerDownItShowsTheConnectionErrorAndOffersToTryAgain() throws Exception {
		// Nothing listens on the bound port, so the download's connections are refused.
		Socket down = down();
		LoadBase load = startAndLoad(false);
		download(load, R.id.onlineButtonInternal);
		String error = app.getString(R.string.shdd_not_base_error_connection);
		StartTest.waitFor(() -> dialog().findViewById(R.id.LoadBase_Message) != null && text(dialog(), R.id.LoadBase_Message).equals(error));
		ok(dialog());
		// The retry choices are shown after the connection error is accepted.
		assertEquals(View.VISIBLE, load.findViewById(R.id.load_base_online_ota).getVisibility());

		// Closing the socket frees the port for the server; onPort covers a port that is still
		// closing.
		down.close();
		serve();
		click(load, R.id.onlineButtonInternal);
		click(load, R.id.load_base_online_forward);
		ok(dialog());
		finish(load);
		assertBases(app.getFilesDir().getPath(), BASES);
	}

	/**
	 * The port taken without a listener: connections to it are refused.
	 */
	private static Socket down() throws Exception {
		return onPort(() -> {
			Socket socket = new Socket();
			// Past connections to the port may still be closing.
			socket.setReuseAddress(true);
			// Bound to the loopback address because the download connects there.
			socket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), BaseServer.PORT));
			return socket;
		});
	}

	@Test
	public void soundUncheckedInAStoppedDownloadIsLoadedByTheNextOne() throws Exception {
		Socket down = down();
		LoadBase load = startAndLoad(false);
		if (dialog() != null && dialog().isShowing())
			ok(dialog());
		click(load, R.id.Ok_Load);
		// The click unticks Sound before the download starts.
		click(load, R.id.CheckSound);
		click(load, R.id.onlineButtonInternal);
		click(load, R.id.load_base_online_forward);
		ok(dialog());
		// Stopped while connections to the port are refused.
		click(load, R.id.Stop_Load);
		StartTest.waitFor(() -> load.findViewById(R.id.load_base_online_ota).getVisibility() == View.VISIBLE);
		down.close();
		serve();
		// After the stop, Sound is ticked again, so the next download also loads it.
		assertTrue(((CheckBox) load.findViewById(R.id.CheckSound)).isChecked());
		click(load, R.id.onlineButtonInternal);
		click(load, R.id.load_base_online_forward);
		ok(dialog());
		finish(load);
		assertBases(app.getFilesDir().getPath(), BASES);
	}

	@Test
	public void aPartOfNoGivenLengthStoppedMidwayIsNotTakenAsFinished() throws Exception {
		byte[] base = Files.readAllBytes(Path.of("target/bases/AMAE.prc"));
		CountDownLatch stopped = new CountDownLatch(1);
		// A plain HttpServer on the same port stands in place of BaseServer for this test only.
		HttpServer chunked = onPort(() -> HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), BaseServer.PORT), 0));
		chunked.createContext("/", exchange -> {
			// A length of 0 makes HttpServer send the body chunked, with no length the client
			// could check the file against.
			exchange.sendResponseHeaders(200, 0);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(base, 0, 1000);
				out.flush();
				// The handler blocks after 1000 bytes until the test has pressed Stop.
				stopped.await();
				out.write(base, 1000, 1000);
			} catch (InterruptedException e) {
			}
		});
		chunked.start();
		try {
			LoadBase load = startAndLoad(false);
			download(load, R.id.onlineButtonInternal);
			// Waits until the first 1000 bytes have reached AMAE.tmp, so Stop comes in the middle
			// of the body.
			StartTest.waitFor(() -> new File(app.getFilesDir(), "AMAE.tmp").length() >= 1000);
			click(load, R.id.Stop_Load);
			// Lets the second chunk go out only after the stop.
			stopped.countDown();
			StartTest.waitFor(() -> load.isFinishing() || load.findViewById(R.id.load_base_online_ota).getVisibility() == View.VISIBLE);
			// No AMAE.prc: the part that was stopped was not renamed as a finished base.
			assertFalse(new File(app.getFilesDir(), "AMAE.prc").exists());
		} finally {
			// Counting down again in finally keeps the handler from staying blocked when the test
			// fails early; stop(0) ends the server without delay.
			stopped.countDown();
			chunked.stop(0);
		}
	}

	@Test
	public void componentsMenuLoadsTheMissingSoundBase() throws Exception {
		serve();
		TestBases.install(app);
		String card = StartThread.getDicPath(app, 1);
		// Only the sound base is removed, so the components screen offers just that.
		new File(card, "AMSE.prc").delete();
		start = StartTest.launch().get();
		LoadBase load = startAndLoad(true);
		// The dictionary is already present, so its box is hidden while Sound is offered.
		assertEquals(View.GONE, load.findViewById(R.id.CheckDict).getVisibility());
		assertEquals(View.VISIBLE, load.findViewById(R.id.CheckSound).getVisibility());
		download(load, R.id.onlineButtonExternal);
		finish(load);
		assertBases(card, "AMSE");
		assertTrue(ClientState.isSoundBaseActive());
	}

	@Test
	public void afterAnUpdateAnOlderBaseIsRemovedAndLoadedAgain() throws Exception {
		serve();
		TestBases.install(app);
		String card = StartThread.getDicPath(app, 1);
		try (RandomAccessFile prc = new RandomAccessFile(new File(card, "AMAE.prc"), "rw")) {
			// The VERS resource of the installed word base becomes 0.9, as an older release had it.
			prc.seek(76);
			for (int i = prc.readUnsignedShort(); i > 0; i--) {
				byte[] type = new byte[4];
				prc.readFully(type);
				prc.readUnsignedShort();
				int offset = prc.readInt();
				if (new String(type, "US-ASCII").equals("VERS")) {
					prc.seek(offset);
					prc.writeInt(9);
					break;
				}
			}
		}
		// versionCode 0 makes the launch behave as the first one after an update, which is when
		// base versions are checked.
		Start.getPreferences(app).edit().putInt("versionCode", 0).commit();
		LoadBase load = startAndLoad(false);
		// The older base is deleted before anything is downloaded.
		assertFalse(new File(card, "AMAE.prc").exists());
		download(load, R.id.onlineButtonExternal);
		finish(load);
		assertBases(card, "AMAE");
	}
}
