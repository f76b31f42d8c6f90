/*
 * Finds, checks and opens the dictionary, bundle, sound and morphology bases, then wraps the
 * opened engines in a Bundle. The constructor stores the listeners, gives them the fallback
 * strings and reads the two-part base ids from resources. run() then loads the JNI libraries and
 * records in ClientState which optional bases are configured and which have their files present.
 * It opens the word base first and opens the other bases only if that succeeds. Any exception sets
 * the startup error flag and leaves getBundle() null. protectionMap shares the decoder and
 * sldBundle from the latest run() with callers of getProtectionDict.
 */
package com.evrivo.almawrid.arabic_english;

import android.content.Context;
import android.os.Environment;

import com.evrivo.almawrid.arabic_english.translation.builder.BaseBuilder;
import com.evrivo.engine.IProtectedResource;
import com.evrivo.engine.sldBundle;
import com.evrivo.engine.sldDecoder;
import com.evrivo.engine.sldExceptionResource;
import com.evrivo.engine.sldExceptionStr;
import com.evrivo.engine.sldTranslatorListener;
import com.evrivo.morphology.jni.Native;

import java.io.File;
import java.util.HashMap;

public class StartThread {

	/**
	 * File names inside the app's lib directory: copyNativeLibrary loads index 0 through the
	 * morphology Native class and index 1 through the sound Native class.
	 */
	private static String[] namesNative = new String[] {
			"libslovoed-morpho-jni.so",
			"libslovoed-sound-jni.so"};

	/**
	 * Constants for getting dictionaries type
	 */
	public static final int TYPE_DICT = 0;
	/**
	 * Has the value 1, the same storage type that getDicPath resolves to the external storage
	 * directory; isNeedExit and isNeedRunCheckingWaitSD compare the dictionary storage type
	 * against it.
	 */
	public static final int TYPE_BUNDLE = 1;
	private boolean isStartupErr;
	private sldTranslatorListener [] translations;
	private String baseId;
	private String modeOpen;
	private String pathBundle;

	private Bundle bundle;
	public String path;
	public Context evriVo;
	/**
	 * Each base id has two parts, and an empty string marks a part that is not configured;
	 * checkFile skips empty entries.
	 */
	private String[] fileBase = new String[2];
	private String[] fileSoundBase = new String[2];
	private String[] fileMorphBase = new String[2];

	/**
	 * Cleared and refilled on every run() that gets past isNeedExit, so getProtectionDict returns
	 * null until such a run has happened.
	 */
	private HashMap<Integer, IProtectedResource> protectionMap = new HashMap<Integer, IProtectedResource>(2);

	/**
	 * evriVo has to be assigned first, because setTranslationListener reads fallback strings
	 * through it.
	 */
	public StartThread(Context evrivo, sldTranslatorListener[] listeners) {
		evriVo = evrivo;

		setTranslationListener(listeners);
		init();
	}

	/**
	 * BaseBuilder and Translation listeners receive the fallback strings. evriVo must already be
	 * set.
	 */
	public void setTranslationListener(sldTranslatorListener[] listeners) {
		translations = listeners;

		final String fallback = evriVo.getString(R.string.shdd_fallback);
		final String fallbackSens = evriVo.getString(R.string.shdd_fallback_sens);

		// Only BaseBuilder and Translation listeners get the fallback strings; listeners of any
		// other type are stored but not changed.
		for (sldTranslatorListener l : listeners) {
			if (l instanceof BaseBuilder) {
				((BaseBuilder)l).setFallbackChars(fallback, fallbackSens);
			} else if (l instanceof Translation) {
				((Translation)l).setFallbackChars(fallback, fallbackSens);
			}
		}
	}


	/**
	 * The ids are read once here, and every later check uses these cached values.
	 */
	private void init(){
		fileBase[0] = evriVo.getString(R.string.shdd_id_dictonary_part1);
		fileBase[1] = evriVo.getString(R.string.shdd_id_dictonary_part2);
		fileSoundBase[0] = evriVo.getString(R.string.shdd_id_sound_part1);
		fileSoundBase[1] = evriVo.getString(R.string.shdd_id_sound_part2);
		fileMorphBase[0] = evriVo.getString(R.string.shdd_morph_id1);
		fileMorphBase[1] = evriVo.getString(R.string.shdd_morph_id2);
	}

	public void updateBaseStorageSettings() {
		// A base counts as enabled when at least one of its two ids is non-empty. For example, ""
		// and "x" enable sound, while "" and "" disable it.
		if(fileSoundBase[0].compareTo("") != 0 || fileSoundBase[1].compareTo("") != 0)
			ClientState.setSoundEnabled(true);
		else
			ClientState.setSoundEnabled(false);
		if(fileMorphBase[0].compareTo("") != 0 || fileMorphBase[1].compareTo("") != 0)
			ClientState.setMorphologyEnabled(true);
		else
			ClientState.setMorphologyEnabled(false);
		// Runs after the enabled flags are set, because checkSoundBase and checkMorphBase only
		// test files for bases that are enabled.
		checkAllBase();
	}

	public void run(){
		copyNativeLibrary();
		updateBaseStorageSettings();

		sldDecoder engine = new sldDecoder();
		sldBundle bundle = new sldBundle();
		Sound sound = null;
		Morphology morpho = null;
		baseId = evriVo.getString(R.string.shdd_id_dictonary_part1);
		modeOpen = evriVo.getString(R.string.shdd_mode_read_base);
		pathBundle = evriVo.getString(R.string.shdd_id_bundle);
		isStartupErr = false;

		// If external storage is not mounted and the dictionary lives there, nothing is opened and
		// the existing this.bundle is left untouched.
		if (isNeedExit()) {
			isStartupErr = true;
		} else {
			// Closes the previous Bundle before new engines are opened, so two open sets never
			// coexist.
			if (this.bundle != null) {
				this.bundle.close();
				this.bundle = null;
			}

			protectionMap.clear();
			protectionMap.put(Integer.valueOf(TYPE_DICT), engine);
			protectionMap.put(Integer.valueOf(TYPE_BUNDLE), bundle);

			try {
				// The word base is required. The bundle, sound and morphology bases are opened
				// only after it opens, and an exception from any of them fails the whole startup.
				if (openWordBase(engine)) {
					openBundleBase(bundle);
					sound = openSoundBase(engine);
					morpho = openMorphBase(engine);
				} else {
					isStartupErr = true;
				}
			} catch (sldExceptionResource e1) {
				e1.printStackTrace();
				isStartupErr = true;
			} catch (sldExceptionStr e) {
				isStartupErr = true;
				e.printStackTrace();
			} catch (Exception e) {
				isStartupErr = true;
				e.printStackTrace();
			}

			// On failure this.bundle stays null, because it was cleared above.
			if (!isStartupErr) {
				this.bundle = new Bundle(engine, bundle, sound, morpho);
			}
		}
	}

	/**
	 * Checking SD card
	 * @return true if the external storage is not mounted
	 */
	public boolean isSdCardUsed() {
		String state = Environment.getExternalStorageState();
		// True for every state except mounted and mounted read-only, including the checking state
		// handled by isNeedRunCheckingWaitSD.
		return !(Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state));
	}

	public boolean isNeedExit() {
		return isSdCardUsed() && ClientState.getDictionaryStorageType() == StartThread.TYPE_BUNDLE;
	}

	public static boolean isNeedRunCheckingWaitSD() {
		return Environment.getExternalStorageState().equals(Environment.MEDIA_CHECKING) &&
		    ClientState.getDictionaryStorageType() == StartThread.TYPE_BUNDLE;
	}

	private boolean openWordBase(sldDecoder engine) throws Exception {
		boolean dictionaryEnabled = false;
		// checkWordBase also updates ClientState's dictionary-enabled flag, so the flag matches
		// what this method returns.
		boolean exist = checkWordBase();
		if (exist) {
			String path = getDicPath(evriVo, ClientState.getDictionaryStorageType());
			if (modeOpen.startsWith("file://"))
				engine.open(path, baseId, translations, new sldPRCFile());
			else
				engine.open(path, baseId, translations, new sldPRCJar(evriVo));
			dictionaryEnabled = true;
		}
		return dictionaryEnabled;

	}

	private void openBundleBase(sldBundle bundle) throws sldExceptionResource {
		// An empty bundle id leaves the sldBundle unopened, but it is still passed into the new
		// Bundle.
		if(pathBundle.compareTo("") != 0)
			bundle.open("", pathBundle, translations, new sldPRCBundle(evriVo));


	}
	public Sound openSoundBase(sldDecoder engine) throws Exception {
		checkSoundBase();
		String spath = getDicPath(evriVo, ClientState.getSoundStorageType());
		// Returns null unless the sound files were found. The path is resolved even when sound is
		// disabled.
		return (ClientState.isSoundBaseActive() ?
		    new Sound (evriVo, spath, engine, getTranslationListener()) : null );
	}

	public Morphology openMorphBase(sldDecoder engine) throws Exception {
		checkMorphBase();
		Morphology morphology =null;
		// Returns null when morphology is disabled. When it is enabled but its files are missing,
		// the Morphology is still built, only without the translation listeners.
		if (ClientState.isMorphologyEnabled()) {
			String morphopath = getDicPath(evriVo, ClientState.getMorphologyStorageType());
			morphology = ClientState.isMorphologyActive() ?
			    new Morphology (evriVo, morphopath, getTranslationListener()) : new Morphology(evriVo, morphopath);
		}
		return morphology;
	}

	public boolean checkWordBase() {
		boolean isActive = checkFile(fileBase, getDicPath(evriVo, ClientState.getDictionaryStorageType()));
		ClientState.setDictionaryEnabled(isActive);
		return ClientState.isDictionaryEnabled();
	}

	private void checkMorphBase() {
		if ( ClientState.isMorphologyEnabled() ) {
			boolean isActive = checkFile(fileMorphBase, getDicPath(evriVo, ClientState.getMorphologyStorageType()));
			ClientState.setMorphologyActive(isActive);
		}
	}

	private void checkSoundBase() {
		if ( ClientState.isSoundEnabled() ) {
			boolean isActive = checkFile(fileSoundBase, getDicPath(evriVo, ClientState.getSoundStorageType()));
			ClientState.setSoundActive(isActive);
		}
	}

	private void checkAllBase() {
		checkWordBase();
		checkSoundBase();
		checkMorphBase();
	}

	/**
	 * Checking base in path (getDicPath)
	 * @param base is array of file name with base. this array two member.
	 * @return are the files located at the specified path
	 */
	public static boolean checkFile(String[] base, String path){
		boolean dictionaryEnabledCheck = true;
		for (String idBase : base){
			// Empty ids are skipped, so an array of only empty ids passes the check.
			if ( idBase.compareTo("") != 0 ) {
				StringBuilder sb = new StringBuilder(path);
				// For example, path P and id A give "P/A.prc".
				sb.append("/").append(idBase).append(".prc");
				File checkBase = new File(sb.toString());
				if (!checkBase.exists()){
					dictionaryEnabledCheck = false;
					// Stops at the first missing file, and the result is false.
					break;
				}

			}

		}
		return dictionaryEnabledCheck;
	}

	/**
	 * get path to dictionary depending on type storage
	 */
	public static String getDicPath(Context context, int switcher) {
		String dictPath = null;
		// Type 1 is a brand-named folder on external storage, type 2 is the app's internal files
		// directory, and any other type gives null.
		switch(switcher){
		case 1:
			final String rootDir;
			rootDir = Environment.getExternalStorageDirectory().getAbsolutePath();

			// Adds the separator only when the root path lacks one, so there is never a double
			// slash.
			dictPath = 	(rootDir.endsWith("/") ? rootDir : rootDir + "/") +  Utils.getBrand(context);
			break;
		case 2:
			dictPath = context.getFilesDir().getAbsolutePath();
			break;
		default: dictPath = null;
		break;
		}
		return dictPath;
	}

	/**
	 * Loading the native JNI libraries
	 */
	private void copyNativeLibrary(){
		try {
			// Only UnsatisfiedLinkError is caught. A library that fails to load just clears its
			// ClientState flag, and startup goes on.
			Native.load("/data/data/" + evriVo.getPackageName() + "/lib/" + namesNative[0] );
			ClientState.setMorphologyJNILoaded(true);
		} catch (UnsatisfiedLinkError e) {
			ClientState.setMorphologyJNILoaded(false);
		}
		try {
			com.evrivo.sound.jni.Native.load("/data/data/" + evriVo.getPackageName() + "/lib/" + namesNative[1]);
			ClientState.setSoundJNILoaded(true);
		} catch (UnsatisfiedLinkError e) {
			ClientState.setSoundJNILoaded(false);
		}
	}

	public boolean getStartupErr(){
		return isStartupErr;
	}

	public void setStartupErr(boolean isStartupErr) {
		this.isStartupErr = isStartupErr;
	}

	public sldTranslatorListener[] getTranslationListener() {
		return translations;
	}

	/**
	 * get type protected resource for this base id
	 */
	public IProtectedResource getProtectionDict(int baseType) {
		// The int is boxed for the lookup; keys other than TYPE_DICT and TYPE_BUNDLE return null.
		return protectionMap.get(baseType);
	}

	public Bundle getBundle() {
		return bundle;
	}

}
