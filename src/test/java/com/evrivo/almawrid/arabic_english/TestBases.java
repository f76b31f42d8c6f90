/*
 * Static helpers the tests call before launching Start. install mounts external storage, resets
 * RegistrationHandler's singleton map and copies the built bases into the dictionary folder.
 * register stores a registration record for the word base. restart swaps in a fresh Launcher to
 * act like a new process. install must run before Start is built, and register before an article
 * is opened, or the article is the refusal page.
 */
package com.evrivo.almawrid.arabic_english;

import android.content.Context;
import android.os.Environment;

import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Test support: puts the sample bases where the app looks for them, and registers the word
 * base through the app's own RegistrationHandler.
 */
public class TestBases {

	/**
	 * Copies target/bases/*.prc into the dictionary folder (StartThread.getDicPath), with the
	 * card mounted for the default storage type 1.
	 */
	public static void install(Context ctx) throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The handler is a process-wide singleton; each test starts from its own preferences.
		Field f = RegistrationHandler.class.getDeclaredField("instanceMap");
		f.setAccessible(true);
		f.set(null, null);
		File dir = new File(StartThread.getDicPath(ctx, ClientState.getDictionaryStorageType()));
		dir.mkdirs();
		// listFiles returns null when the folder is missing; that case and an empty folder both
		// end in an IOException.
		File[] bases = new File("target/bases").listFiles((d, name) -> name.endsWith(".prc"));
		if (bases == null || bases.length == 0)
			throw new IOException("no bases in target/bases");
		for (File base : bases)
			Files.copy(base.toPath(), new File(dir, base.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	/**
	 * Stores a registration record for the word base, as a registered user has it.
	 */
	public static void register(Context ctx) {
		int dictId = Utils.getDictId(ctx.getString(R.string.shdd_id_dictonary_part1));
		RegistrationHandler.getInstance(ctx.getApplicationContext()).setRegistrationData(dictId, new int[] {1, 1, 1});
	}

	/**
	 * What a new process sees: a fresh launcher, with only what was stored kept.
	 */
	public static void restart(EvriVoApplication app) throws Exception {
		// onTerminate runs on the old launcher first. A new Launcher is then set into the private
		// field through reflection, and the launch flag is cleared before init runs.
		app.onTerminate();
		Launcher launcher = new Launcher();
		Field f = EvriVoApplication.class.getDeclaredField("launcher");
		f.setAccessible(true);
		f.set(app, launcher);
		ClientState.setLaunch(false);
		launcher.init(app);
	}
}
