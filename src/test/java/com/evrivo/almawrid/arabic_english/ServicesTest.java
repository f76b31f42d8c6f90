/*
 * Acts as the other applications that call into the dictionary. setUp installs and registers the
 * sample bases and marks the app registered. create resolves an intent as the system would and
 * builds the exported service, and bind wraps a binder so calls cross the AIDL proxy as parcels.
 * The started-service tests go through ask, which starts a command and then waits in reply for the
 * answering broadcast. The manager tests chain services by running each service intent the
 * previous step recorded.
 */
package com.evrivo.almawrid.arabic_english;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.evrivo.almawrid.arabic_english.remote.EvrivoService;
import com.evrivo.ui.ClipboardActivity;
import com.paragon.Iservice.IEvrivoService;
import com.paragon.Iservice.IRemoteService;
import com.paragon.Iservice.IRemoteServiceCallback;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.List;

/**
 * The services and the clipboard screen other applications use, each reached through the actions
 * and extras the calling application sends, with the sample bases registered.
 */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest {
	/**
	 * Actions are built from this package name, a dot and a command or interface name.
	 */
	private static final String PACKAGE = "com.evrivo.almawrid.arabic_english";
	private EvriVoApplication app;

	@Before
	public void setUp() throws Exception {
		app = (EvriVoApplication) RuntimeEnvironment.getApplication();
		TestBases.install(app);
		TestBases.register(app);
		// As after the registration of a serial number.
		RegistrationHandler.getInstance(app).setRegistered(true);
	}

	/**
	 * What the system does with a calling application's intent: finds the exported service the
	 * intent names or matches, and creates it.
	 */
	private ServiceController<? extends Service> create(Intent intent) throws Exception {
		// resolveService returns null when nothing matches, so a missing manifest entry fails here
		// with a NullPointerException.
		ServiceInfo info = app.getPackageManager().resolveService(intent, 0).serviceInfo;
		// Only an exported service can be reached from another application, so the manifest must
		// expose it.
		assertTrue(info.exported);
		// The class is loaded by the resolved name, so the test follows the manifest instead of
		// naming the class.
		return Robolectric.buildService(Class.forName(info.name).asSubclass(Service.class), intent).create();
	}

	/**
	 * The service's binder as another process sees it: calls go through the AIDL proxy in parcels.
	 */
	private static IBinder bind(Service service, String action) {
		// The action passed to onBind picks the interface returned. Tests bind one service twice
		// with two different actions.
		IBinder binder = service.onBind(new Intent(PACKAGE + "." + action));
		return new Binder() {
			@Override
			public IInterface queryLocalInterface(String descriptor) {
				// Returning null stops Stub.asInterface from using the local shortcut, so it
				// builds a Proxy that writes every call into a Parcel.
				return null;
			}

			@Override
			protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
				// The parcel goes to the service's real binder, whose Stub reads the arguments
				// back and writes the reply.
				return binder.transact(code, data, reply, flags);
			}
		};
	}

	@Test
	public void boundServiceAnswersArticlesAndSounds() throws Exception {
		Service service = create(new Intent(PACKAGE + ".IEvrivoService")).get();
		IEvrivoService dictionary = IEvrivoService.Stub.asInterface(bind(service, "IEvrivoService"));
		assertTrue(dictionary.isDictRegistred());
		int english = dictionary.getPairDictId();
		// The pair id must be a real id, not -1, and must differ from this dictionary's own id.
		assertTrue(english != -1 && english != dictionary.getDictId());
		// The word to look up goes in the fragment, after the pair dictionary's id in the path.
		Uri book = Uri.parse("dict:/" + english + "?id=-1&state=0#book");
		String html = dictionary.getText(book, true);
		// With true, getText gives markup containing the phonetic form. With false, it gives plain
		// text that starts with the headword, holds the Arabic translation and has no tags.
		assertTrue(html, html.contains("bʊk") && html.contains("<"));
		String text = dictionary.getText(book, false);
		assertTrue(text, text.startsWith("book") && text.contains("كِتاب") && !text.contains("<"));
		int sound = dictionary.getSoundIndex(book);
		// The service writes the sound to this path in the app's cache folder and then reports
		// success.
		File file = new File(app.getCacheDir(), "book.wav");
		assertTrue(dictionary.getSound(file.getPath(), sound, english));
		assertTrue(file.length() > 44);
		assertTrue(dictionary.getSoundFrequence(sound, english) > 0);
	}

	@Test
	public void callbackHearsACachedTranslation() throws Exception {
		Service service = create(new Intent(PACKAGE + ".IRemoteService")).get();
		// The list is synchronized because the callback may be called on a service thread while
		// the test thread polls its size.
		List<String> heard = Collections.synchronizedList(new ArrayList<String>());
		IRemoteService.Stub.asInterface(bind(service, "IRemoteService")).registerCallback(new IRemoteServiceCallback.Stub() {
			@Override
			public void onTranslateFinish(String result, boolean error) {
				heard.add(result);
			}
		});
		IEvrivoService dictionary = IEvrivoService.Stub.asInterface(bind(service, "IEvrivoService"));
		Uri door = Uri.parse("dict:/" + dictionary.getPairDictId() + "?id=-1&state=0#door");
		dictionary.translateCache(door);
		// translateCache answers later, so the test waits for exactly one callback before reading
		// the now cached text.
		StartTest.waitFor(() -> heard.size() == 1);
		assertTrue(dictionary.getText(door, false).contains("door"));
	}

	@Test
	public void aWordThatFailsToTranslateGetsNoOtherWordsText() throws Exception {
		Service service = create(new Intent(PACKAGE + ".IEvrivoService")).get();
		IEvrivoService dictionary = IEvrivoService.Stub.asInterface(bind(service, "IEvrivoService"));
		String english = "dict:/" + dictionary.getPairDictId() + "?id=-1&state=0#";
		assertTrue(dictionary.getText(Uri.parse(english + "book"), false).contains("book"));
		// xyzzy is not in the dictionary, and its text must not carry the book article from the
		// lookup just before.
		String text = dictionary.getText(Uri.parse(english + "xyzzy"), false);
		assertFalse(text, text.contains("book"));
	}

	/**
	 * The broadcast a started service answered with, as the calling application receives it.
	 */
	private Intent reply(String action) throws InterruptedException {
		StartTest.waitFor(() -> sent(action) != null);
		Intent reply = sent(action);
		// sent returns the first match, so clearing keeps this answer from being taken as the
		// reply to the next ask.
		shadowOf(app).clearBroadcastIntents();
		return reply;
	}

	/**
	 * The first broadcast with this action, read again when the service's thread adds one meanwhile.
	 */
	private Intent sent(String action) {
		// The loop ends only by returning. A ConcurrentModificationException means the service
		// thread added a broadcast during the read, so the list is read again.
		for (;;)
			try {
				return shadowOf(app).getBroadcastIntents().stream().filter(i -> action.equals(i.getAction())).findFirst().orElse(null);
			} catch (ConcurrentModificationException e) {
			}
	}

	private Intent ask(String command, String word, int articleId) throws Exception {
		Intent intent = new Intent(PACKAGE + "." + command).putExtra("word", word).putExtra("articleId", articleId)
				.putExtra("contentType", "text/plain").putExtra("dir", "English-Arabic");
		// startCommand passes flags 0 and start id 1 to onStartCommand.
		create(intent).startCommand(0, 1);
		// The reply action is RECEIVE_ followed by the command with any leading GET_ removed. For
		// example, GET_ARTICLE is answered by RECEIVE_ARTICLE and FIND_ARTICLES by
		// RECEIVE_FIND_ARTICLES.
		return reply("com.paragon.evrivo.action.RECEIVE_" + command.replaceFirst("^GET_", ""));
	}

	@Test
	public void startedServiceAnswersArticlesAndFoundArticles() throws Exception {
		Intent article = ask("GET_ARTICLE", "book", -1);
		assertEquals(null, article.getStringExtra("error"));
		assertTrue(article.getStringArrayListExtra("data").toString(), article.getStringArrayListExtra("data").get(0).contains("كِتاب"));
		// An article whose last chunk is phonetic.
		article = ask("GET_ARTICLE", "man", -1);
		assertTrue(article.getStringArrayListExtra("data").toString(), article.getStringArrayListExtra("data").get(0).contains("Plural"));
		article = ask("GET_ARTICLE", "boook", -1);
		// A misspelt word gives the error extra "4", and its data holds suggestions that include
		// book.
		assertEquals("4", article.getStringExtra("error"));
		assertTrue(article.getStringArrayListExtra("data").toString(), article.getStringArrayListExtra("data").contains("book"));
		Intent found = ask("FIND_ARTICLES", "book", -1);
		assertEquals(1, found.getIntegerArrayListExtra("data").size());
		// The id found for book is sent back with no word, and the service answers with the
		// headword.
		assertEquals("book", ask("GET_ARTICLE_NAME", null, found.getIntegerArrayListExtra("data").get(0)).getStringExtra("data"));
		found = ask("FIND_ARTICLES", "boook", -1);
		// A word that is not found gives an empty id list, not a missing one.
		assertTrue(found.getIntegerArrayListExtra("data").isEmpty());
	}

	@Test
	public void startsWithoutAnActionAskNothing() throws Exception {
		// Names the service by class with no action, so the intent carries no command.
		ServiceController<? extends Service> service = create(new Intent().setClassName(PACKAGE, EvrivoService.class.getName()));
		service.startCommand(0, 1);
		// As the system restarts a service: without its intent.
		service.get().onStartCommand(null, 0, 2);
		// Neither start, with an intent or without one, may answer with a broadcast.
		assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
	}

	@Test
	public void managerListsEveryDictionaryInEachRound() throws Exception {
		String other = "com.example.otherdictionary";
		ComponentName main = new ComponentName(other, other + ".Main");
		// Adds a made-up application whose activity answers the shared main action, so the manager
		// counts it as a dictionary.
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
		IntentFilter filter = new IntentFilter("com.paragon.all_evrivo.action.MAIN");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
		ServiceController<? extends Service> manager = create(new Intent().setClassName(PACKAGE, PACKAGE + ".remote.ManagerService"));
		// Two rounds on the same manager check that a repeated start lists every dictionary again,
		// not only new ones.
		for (int round = 0; round < 2; round++) {
			manager.startCommand(0, 1);
			// The other dictionary answers first, then this one.
			app.sendBroadcast(new Intent("com.paragon.evrivo.action.RECEIVE_ALL_INFO").putExtra("names", new String[] { other + ".1" })
					.putExtra(other + ".1", new android.os.Bundle()));
			shadowOf(Looper.getMainLooper()).idle();
			// Only this package's started services are run, because the other application exists
			// here only as a package entry.
			for (Intent started; (started = shadowOf(app).getNextStartedService()) != null;)
				if (PACKAGE.equals(started.getPackage()))
					create(started).startCommand(0, 1);
			// reply clears the broadcasts, so the next round waits for a fresh list.
			List<String> names = Arrays.asList(reply("com.paragon.evrivo.action.RECEIVE_SERVICES").getStringArrayExtra("names"));
			assertTrue(names.toString(), names.contains(other + ".1") && names.contains(PACKAGE + ".1"));
		}
	}

	@Test
	public void managerListsThisDictionary() throws Exception {
		// The ordered broadcast asks which package holds the manager, and the answer names it.
		app.sendOrderedBroadcast(new Intent("com.paragon.evrivo.action.GET_MANAGER"), null);
		String manager = reply("com.paragon.evrivo.action.RECEIVE_MANAGER").getStringExtra("manager");
		create(new Intent().setClassName(manager, manager + ".remote.ManagerService")).startCommand(0, 1);
		// The manager asks each dictionary it found for its info.
		create(shadowOf(app).getNextStartedService()).startCommand(0, 1);
		Intent services = reply("com.paragon.evrivo.action.RECEIVE_SERVICES");
		List<String> names = Arrays.asList(services.getStringArrayExtra("names"));
		// This dictionary reports two entries, .1 and .2, and the second carries the
		// English-Arabic direction.
		assertTrue(names.toString(), names.contains(PACKAGE + ".1") && names.contains(PACKAGE + ".2"));
		assertEquals("English-Arabic", services.getBundleExtra(PACKAGE + ".2").getString("dir"));
	}

	@Test
	public void resourceServerListensOnThisDeviceOnly() throws Exception {
		StartThread thread = new StartThread(app, Start.createTranslationListeners(app, false));
		// run is called directly on the test thread, so the bases are open before getBundle is
		// read.
		thread.run();
		ResourceServer server = ResourceServer.getInstance(thread.getBundle().getDefault().getImageProvider());
		// A loopback address means the resource server accepts connections from this device only.
		assertTrue(server.getSocket().socket().getInetAddress().isLoopbackAddress());
	}

	private static String page(WebView view) {
		// Gives an empty page until something is loaded, so the waits keep polling instead of
		// failing on null.
		return shadowOf(view).getLastLoadDataWithBaseURL() == null ? "" : shadowOf(view).getLastLoadDataWithBaseURL().data;
	}

	@Test
	public void clipboardShowsTheWordsTranslatedAndOpensOne() throws Exception {
		Intent intent = new Intent().setClassName(PACKAGE, ClipboardActivity.class.getName()).putExtra("word", "a book and a door")
				.putStringArrayListExtra("list", new ArrayList<String>(Arrays.asList("book", "door")));
		// Other applications can start the clipboard screen only if it is exported.
		assertTrue(app.getPackageManager().resolveActivity(intent, 0).activityInfo.exported);
		ClipboardActivity clipboard = Robolectric.buildActivity(ClipboardActivity.class, intent).setup().get();
		WebView translation = (WebView) clipboard.findViewById(R.id.translate);
		// The first listed word, book, is translated as the screen opens.
		StartTest.waitFor(() -> page(translation).contains("bʊk"));
		TextView text = (TextView) clipboard.findViewById(R.id.text);
		URLSpan[] words = ((Spanned) text.getText()).getSpans(0, text.length(), URLSpan.class);
		// One link per listed word. The second link is door.
		assertEquals(2, words.length);
		words[1].onClick(text);
		StartTest.waitFor(() -> page(translation).contains("dɔː"));
		long now = SystemClock.uptimeMillis();
		View.OnTouchListener touch = shadowOf(translation).getOnTouchListener();
		touch.onTouch(translation, MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		// A down and an up 50 ms apart at the same point make a tap, which opens the shown word's
		// article.
		touch.onTouch(translation, MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
		Intent article = shadowOf(clipboard).getNextStartedActivity();
		assertEquals(TranslateActivity.class.getName(), article.getComponent().getClassName());
		// The article screen receives a serialized WordItem for the word that was last shown.
		assertEquals("door", ((WordItem) article.getSerializableExtra("item")).getWord());
	}
}
