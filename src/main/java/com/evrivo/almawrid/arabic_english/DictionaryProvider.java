/*
 * Serves dictionary translations to other apps through a content provider: a query for a dict URI
 * turns its last segment into a dictionary id and its id parameter into a word id, then returns
 * one cursor row with that word's HTML and plain-text translation. The first query or onCreate
 * runs init, which builds the translation listeners, loads client state if needed and fills the
 * static bundle of dictionaries by running StartThread on the calling thread. doTranslate records
 * the word as the current translated item in ClientState before translating, because
 * TranslatorFlashCards later finds its dictionary through that item via getDictionary. A media
 * receiver reloads the dictionaries whenever external storage is mounted.
 */
package com.evrivo.almawrid.arabic_english;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.provider.BaseColumns;
import android.view.WindowManager;

import com.evrivo.engine.sldTranslatorListener;

import java.util.HashMap;
import java.util.List;

public class DictionaryProvider extends ContentProvider
{
	/**
	 * Length of the dictionary cache pool
	 */
	private final static int COUNT_CACHE = 20;
	/**
	 * Maximum amount of words in the cache
	 */
	private final static int MAX_WORD = 20;
	/**
	 * Max length of dictionary entries stored in the cache. 
	 */
	private final static int MAX_CHARS = 50;
	/**
	 * cache translation
	 */
	private static HashMap<Uri, CharSequence[]> cacheDictionary = new HashMap<Uri, CharSequence[]>();
		
	/**
	 * Finds the dictionary from ClientState's translated item, not from its own state, so it only
	 * sees the right dictionary after doTranslate has set that item.
	 */
	private class TranslatorFlashCards extends Translation{
		public TranslatorFlashCards(Context context) {
			super(context);
		}
		@Override
		protected Dictionary getCurrentDict(){
			return getDictionary(ClientState.getTranslatedItem());
		}		
	}

	final class DictPath {
		public static final String WORD = "word";
		public static final String DICT_WORD_URI_PATH = "dict";

		public static final String RESULT_TXT = "text";
		public static final String RESULT_HTML = "html";
		
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.paragon.dcit";
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.paragon.dict";
	}
	public static String AUTHORITY = "com.evrivo.almawrid.arabic_english.dict";


	/**
	 * Static so that the static getDictionary can read it; it stays null until doInit has loaded
	 * the dictionaries, and query uses null as the sign to run init again.
	 */
	private static Bundle bundle;
	private sldTranslatorListener[] translations;
	private Dictionary dictionary;
	private static final int GET_WORD = 0;
	private static final int SHORTCUT_REFRESH = 1;

	private static final UriMatcher sURIMatcher = buildUriMatcher();

	/**
	 * Both "dict" and "dict/<segment>" map to GET_WORD; any other path gives NO_MATCH, and getType
	 * and query then throw IllegalArgumentException.
	 */
	private static UriMatcher buildUriMatcher() {
		UriMatcher matcher =  new UriMatcher(UriMatcher.NO_MATCH);
		matcher.addURI(AUTHORITY, DictPath.DICT_WORD_URI_PATH, GET_WORD);
		matcher.addURI(AUTHORITY, DictPath.DICT_WORD_URI_PATH + "/*", GET_WORD);
		return matcher;
	}
	/**
	 * Column order must match the row built in putToCursor: word id, HTML result, plain-text
	 * result.
	 */
	private final static String[] COLUMNS = new String[] {
		BaseColumns._ID,
		DictPath.RESULT_HTML,
		DictPath.RESULT_TXT
	};

	/**
	 * The worker thread is started here so that init can take its looper; HandlerThread.getLooper
	 * blocks until the thread's loop is ready.
	 */
	public DictionaryProvider() {
		thread = new HandlerThread("ServiceCacheWord");
		thread.start();
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		switch (sURIMatcher.match(uri)) {
		case GET_WORD:
			return DictPath.CONTENT_TYPE;
		default:
			throw new IllegalArgumentException("Unknown URL " + uri);
		}
	}
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}


	@Override
	public boolean onCreate() {
		init();
		return true;

	}
	private static HandlerThread thread;
	/**
	 * Looper and handler of the worker thread used for caching words
	 */
	private volatile Looper mServiceLooper;
	private volatile ServiceHandler mServiceHandler;
	private final class ServiceHandler extends Handler {
		public ServiceHandler(Looper looper) {
			super(looper);
		}
	}

	/**
	 * Slots 0 and 2 hold the same TranslatorFlashCards object, and slot 1 holds the formatted-text
	 * listener; putToCursor later reads its results from that same object.
	 */
	private void doInit(){
		instance = new TranslatorFlashCards(getContext());
		translations = new sldTranslatorListener[3];
		translations[0] = instance;
		translations[1] = new FormattedTextData(getContext());
		translations[2] = instance;

		// When the app has not been launched, saved preferences are loaded, the web width is set
		// to the screen width and the phonetic renderer is created before any dictionary is
		// opened.
		if (!ClientState.isLaunch()) {
			ClientState.loadFromXml(Start.getClientStatePreferences(getContext()));
			ClientState.setWebWidth(getWidth());
			PhoneticRenderer.createRenderer(getContext());
		}

		// run() is called directly, so the dictionaries are fully loaded on the current thread
		// before getBundle is read.
		StartThread source = new StartThread(getContext(), translations);
		source.run();
		bundle = source.getBundle();
	}
	/**
	 * Width of the default display in pixels.
	 */
	private int getWidth(){
		WindowManager wm=(WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
		return wm.getDefaultDisplay().getWidth();
	}
	private void init(){
		doInit();
		mServiceLooper = thread.getLooper();
		mServiceHandler = new ServiceHandler(mServiceLooper);
		registerExternalStorageListener();
	}
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// Retries loading if an earlier init left no bundle; registering the media receiver again
		// is avoided by the null check in registerExternalStorageListener.
		if (bundle == null)
			init();
		Cursor cursor = null;
		switch (sURIMatcher.match(uri)) {
		case GET_WORD:
			cursor = getTranslations(uri);
			break;
		case SHORTCUT_REFRESH:
			List<String> pathSegments = uri.getPathSegments();
			if (pathSegments.size() > 1) {
				String lastPathSegment = uri.getLastPathSegment();
			}
			break;
		default:
			throw new IllegalArgumentException("Unknown URL " + uri);
		}
		return cursor;
	}

	/**
	 * When no dictionaries are loaded or the URI is null, the cursor has the three columns and no
	 * rows.
	 */
	private Cursor getTranslations(Uri mUri) {
		MatrixCursor cursor = new MatrixCursor(COLUMNS);

		if (bundle != null){
			if (mUri != null){
				doTranslate(mUri, cursor);
			}
		}
		return cursor;
	}
	
	private TranslatorFlashCards instance;

	/**
	 * Expects a URI like dict/3?id=42, which translates word 42 of dictionary 3. A non-numeric
	 * last segment or a missing id makes parseInt throw NumberFormatException. A URI already
	 * present in cacheDictionary returns with the cursor left unchanged. A failed translation
	 * reaches the caller as an IllegalStateException.
	 */
	public synchronized void doTranslate(Uri textUri, MatrixCursor cursor) {
		if (cacheDictionary.containsKey(textUri))
			return;
		if (bundle != null){

			int dictId = Integer.parseInt(textUri.getLastPathSegment());
			int wordId = Integer.parseInt(textUri.getQueryParameter("id"));
			
			// A dictionary id that the bundle does not hold makes the next call fail with a
			// NullPointerException, which reaches the caller unwrapped.
			Dictionary dictionary =bundle.get(dictId);
			WordItem item = dictionary.fillItem(null, wordId,false);
			item.setShowTitle(false);
			// Must come before translateWord: TranslatorFlashCards resolves its dictionary from
			// this item, and the method is synchronized because this item and the translator's
			// results are shared between calls.
			ClientState.setTranslatedItem(item);
			try {
				dictionary.translateWord(wordId);
				putToCursor(cursor, wordId);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
	
	}
	/**
	 * The row's _id is the word id; the results are read from the translator right after
	 * translateWord filled them.
	 */
	private void putToCursor(MatrixCursor cursor, int id) {
		cursor.addRow(new Object[] { id, instance.getHtmlResult(), instance.getResult() });
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
	private BroadcastReceiver mSDCardMountEventReceiver = null;
	/**
	 * Re-initializes the dictionaries when external storage is mounted.
	 */
	private void registerExternalStorageListener() {
		// The null check keeps one receiver per provider instance even when init runs more than
		// once.
		if (mSDCardMountEventReceiver == null) {
			
			mSDCardMountEventReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
						
						 String action = intent.getAction();
						 // Eject events are received but ignored; only a mount reloads the
						 // dictionaries through doInit.
						 if(action.equals(Intent.ACTION_MEDIA_EJECT))
						 {
						 }
						 else if(action.equals(Intent.ACTION_MEDIA_MOUNTED))
						 {
							 doInit();
						 }
				}
			};
			IntentFilter iFilter = new IntentFilter();
			iFilter.addAction(Intent.ACTION_MEDIA_EJECT); 
			iFilter.addAction(Intent.ACTION_MEDIA_MOUNTED); 
			  //add file schema 
			  iFilter.addDataScheme("file");
			getContext().registerReceiver((mSDCardMountEventReceiver), iFilter);
		}

	}
	
	/**
	 * Returns null for a null item; otherwise the dictionary with the item's dictionary id is
	 * looked up in the static bundle and its filter state is set from the item, so the bundle must
	 * already be loaded.
	 */
	public static Dictionary getDictionary(WordItem item){
		Dictionary d;
		if (item == null)
			d = null;
		else {
			d = bundle.get(item.getDictId());
			d.setFilterState(item);
		}
		return d;
	}
}
