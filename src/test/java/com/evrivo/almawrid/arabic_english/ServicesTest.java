package com.evrivo.almawrid.arabic_english;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.IBinder;

import com.paragon.Iservice.IEvrivoService;
import com.paragon.Iservice.IRemoteService;
import com.paragon.Iservice.IRemoteServiceCallback;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The services other applications use, each reached through the actions and extras the calling
 * application sends, with the sample bases registered.
 */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest {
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
	private Service create(Intent intent) throws Exception {
		ServiceInfo info = app.getPackageManager().resolveService(intent, 0).serviceInfo;
		assertTrue(info.exported);
		return Robolectric.buildService(Class.forName(info.name).asSubclass(Service.class), intent).create().get();
	}

	private static IBinder bind(Service service, String action) {
		return service.onBind(new Intent(PACKAGE + "." + action));
	}

	@Test
	public void boundServiceAnswersArticlesAndSounds() throws Exception {
		Service service = create(new Intent(PACKAGE + ".IEvrivoService"));
		IEvrivoService dictionary = IEvrivoService.Stub.asInterface(bind(service, "IEvrivoService"));
		assertTrue(dictionary.isDictRegistred());
		int english = dictionary.getPairDictId();
		assertTrue(english != -1 && english != dictionary.getDictId());
		Uri book = Uri.parse("dict:/" + english + "?id=-1&state=0#book");
		String html = dictionary.getText(book, true);
		assertTrue(html, html.contains("bʊk") && html.contains("<"));
		String text = dictionary.getText(book, false);
		assertTrue(text, text.startsWith("book") && text.contains("كِتاب") && !text.contains("<"));
		int sound = dictionary.getSoundIndex(book);
		File file = new File(app.getCacheDir(), "book.wav");
		assertTrue(dictionary.getSound(file.getPath(), sound, english));
		assertTrue(file.length() > 44);
		assertTrue(dictionary.getSoundFrequence(sound, english) > 0);
	}

	@Test
	public void callbackHearsACachedTranslation() throws Exception {
		Service service = create(new Intent(PACKAGE + ".IRemoteService"));
		List<String> heard = new ArrayList<String>();
		IRemoteService.Stub.asInterface(bind(service, "IRemoteService")).registerCallback(new IRemoteServiceCallback.Stub() {
			@Override
			public void onTranslateFinish(String result, boolean error) {
				heard.add(result);
			}
		});
		IEvrivoService dictionary = IEvrivoService.Stub.asInterface(bind(service, "IEvrivoService"));
		Uri door = Uri.parse("dict:/" + dictionary.getPairDictId() + "?id=-1&state=0#door");
		dictionary.translateCache(door);
		StartTest.waitFor(() -> heard.size() == 1);
		assertTrue(dictionary.getText(door, false).contains("door"));
	}
}
