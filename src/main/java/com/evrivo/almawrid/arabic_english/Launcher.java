/*
 * Keeps the open dictionary bundle and the active dictionary, and runs start-up, translation,
 * sound playback and sync for the activities that use it. The caller calls init(Context) and sets
 * the parent activity, then calls run(), whose InitTask checks for a base update and then for
 * serial activation or a store license, before open() loads the bundle through StartThread and
 * postInit() restores settings, history and favorites. Translation requests travel as Messages to
 * updateHandler, which builds WordItems and hands them to a TranslateRunnable on a new thread or
 * on the ThreadManager thread. TranslationProgress estimates the work and pushes the builder's
 * HTML to TranslateActivity when done. Sound loads and plays on one single-thread executor, and
 * sync() exchanges history and favorites with a SyncClient; close() releases the bundle and the
 * worker thread.
 */
package com.evrivo.almawrid.arabic_english;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.evrivo.almawrid.arabic_english.flash.WrappersActionDB;
import com.evrivo.almawrid.arabic_english.translation.builder.BaseBuilder;
import com.evrivo.almawrid.arabic_english.translation.builder.HtmlBuilder;
import com.evrivo.engine.sldExceptionInternal;
import com.evrivo.engine.sldExceptionResource;
import com.evrivo.engine.sldTranslatorListener;
import com.evrivo.guard.Helper;
import com.evrivo.lvl.EvrivoLicenseChecker;
import com.evrivo.sound.SoundData;
import com.evrivo.sync.FavoritesParser;
import com.evrivo.sync.HistoryParser;
import com.evrivo.sync.IWordFaforitesSync;
import com.evrivo.sync.IWordSync;
import com.evrivo.sync.SyncClient;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class Launcher {
	
	/**
	 * Set by init(Context) and used for resources, preferences and the sound player, so init must
	 * come before any other call.
	 */
	private Context mContext;
	/**
	 * Null until open() succeeds and again after close(); isInit() and updateHandler both test it.
	 */
	private Bundle bundle = null;
	/**
	 * Active dictionary; when null, getDictionary() falls back to the bundle's default.
	 */
	private Dictionary dictionary;
	private Favorites favorites;
	private TranslateActivity mTranslate;
	/**
	 * Activity used for preferences, display width, the progress dialog and starting LoadBase;
	 * getInstance replaces it only once it is finishing.
	 */
	private Activity parent;
	private HistorySimple history = new HistorySimple(20);
	private StartThread mStartThread;
	/**
	 * Lock held by every TranslateRunnable, so runs that reconfigure the shared
	 * translationListeners never overlap.
	 */
	private Object monitor = new Object();

	/**
	 * Progress of the last full translation; translate(item) starts a new one only when this is
	 * null or finished.
	 */
	private ITranslationProgress progress;
	private InitTask task;
	/**
	 * Rebuilt in init() with allow false and again in open() with the license result.
	 */
	private sldTranslatorListener[] translationListeners;
	private ThreadManager mThreadManager;
	private BaseBuilder currentTranslationBuilder;
	
	/**
	 * Message codes handled by updateHandler; the create*Message helpers put their arguments in
	 * the message data.
	 */
	public static final int DO_TRANSLATE_LIST_ITEM = 1;
	public static final int DO_TRANSLATE_WORD = 2;
	public static final int DO_TRANSLATE_INFO = 3;
	public static final int DO_PLAY_SOUND = 4;
	public static final int DO_CACHE_SOUND = 5;
	
	/**
	 * When already initialized and no reopen is forced, only the settings are reloaded. Otherwise
	 * StartThread.run() is called directly, so the bundle loads on the calling thread and blocks
	 * it; on success the bundle is stored and postInit() runs. A false result makes InitTask
	 * launch LoadBase.
	 */
	public boolean open(boolean allow, boolean needOpen)
	{
		boolean result = true;
		if (isInit() && !needOpen)
			loadSettings();
		else {
			translationListeners = Start.createTranslationListeners(mContext.getApplicationContext(), allow);
			mStartThread.setTranslationListener(translationListeners);
			mStartThread.run();
			if (!mStartThread.getStartupErr()) {
				setBundle(mStartThread.getBundle()); 
				postInit();				
			} else {
				result = false;
			}
		}
		return result;
	}
	
	public boolean isInit()
	{
		return bundle != null;
	}
	
	public void init(Context c)
	{
		mContext = c;
		init();
	}
	
	public void setParent(Activity p)
	{
		parent = p;
	}
	
	/**
	 * Returns this launcher, adopting ctx as parent only when there is none or the current one is
	 * finishing.
	 */
	public Launcher getInstance(Activity ctx)
	{
		if (null == parent || parent.isFinishing())
			parent = ctx;
		return this;
	}
	
	/**
	 * Client state is loaded before the listeners and StartThread are built; the bundle itself is
	 * not opened here.
	 */
	private void init()
	{
		ClientState.loadFromXml(Start.getClientStatePreferences(mContext));

		favorites = new Favorites(mContext);
		translationListeners = Start.createTranslationListeners(mContext.getApplicationContext(), false);
		mStartThread = new StartThread(mContext, translationListeners);
	}
	
	public StartThread getStartThread()
	{
		return mStartThread;
	}
	
	/**
	 * weit delays showing the progress dialog by 1000 ms so quick starts show nothing; needOpen
	 * forces open() to reload the bundle even when one is open.
	 */
	public void run(Handler response, boolean weit, boolean needOpen)
	{
		task = new InitTask(weit, needOpen);
		task.execute(response);
	}
	
	/**
	 * Cancels the pending dialog show and dismisses the dialog; the background task keeps running.
	 */
	public void onPause()
	{
		if (null != task)
			task.dismissProgress();
	}
	
	/**
	 * Needs the bundle and parent set, since loadSettings reads prefs through parent. The
	 * ThreadManager is created once and reused on later reopens.
	 */
	public void postInit()
	{
		// load settings
		loadSettings();
		
		// load history
		loadHistoryFromXml();
		
		// load favorites
		getFavorites().restore();
		
		//create renderer
		PhoneticRenderer.createRenderer(mContext);
		
		WrappersActionDB.createInstance(parent);
		
		 if (mThreadManager == null)
         	mThreadManager = new ThreadManager();
	}


	/**
	 * Reads the "PREFS_STATE" preferences; with no stored direction the dictionary stays as it is,
	 * and missing filter state and word default to 0 and "".
	 */
	private void loadSettings()
	{
		SharedPreferences prefs = parent.getSharedPreferences("PREFS_STATE", Context.MODE_PRIVATE);
		String prefActiveDirection = prefs.getString("ActiveDirection", null);

		if (prefActiveDirection != null)
		{
			// If the bundle has no dictionary for the stored direction, this stores null and
			// getDictionary() then returns the default.
			setDictionary(bundle.get(new Direction(prefActiveDirection)));
		}

		getDictionary().setFilterState( prefs.getInt("FilterState", 0) );
		ClientState.setLaunch(true);
		ClientState.setWordForTranslation(prefs.getString("TranslationWord", ""));
		ClientState.setWebWidth(parent.getWindowManager().getDefaultDisplay().getWidth());
		ClientState.setCurrentLanguage(Language.fromCode(mContext.getString(R.string.locale)));

		ClientState.loadFontSize(mContext);
		ClientState.loadTextSize(mContext);
	}
	
	public TranslateActivity getTranslate()
	{
		return mTranslate;
	}
	
	public void setTranslate(TranslateActivity app)
	{
		mTranslate = app;
	}
	
	public Handler getHandler()
	{
		return updateHandler;
	}
	
	public void setBundle(Bundle b)
	{
		bundle = b;
	}
	
	/**
	 * Switches to the dictionary of the inverted direction; if the bundle has none, the next
	 * getDictionary() returns the default.
	 */
	public void changeDirection()
	{
		Dictionary dict = getDictionary();
		Direction direction = dict.getDirection().getInvertedDirection();
		Dictionary dictionary = bundle.get(direction);
		setDictionary(dictionary);
	}
	
	//used when translate item from list
	private void doTranslate(WordItem item)
	{
		// An item needs a word id or a morphology state to be translated; otherwise the call does
		// nothing.
		if (item != null && (item.getWordId() != -1 || item.getMorpho() != null))
		{
			prepareWordTranslation(item);
			translate(item);
		}
	}
	
	//used when translate item from list
	private void prepareWordTranslation(WordItem item)
	{
		// Records the item in ClientState and history, then asks the handler to prepare its sound
		// ahead of playback.
		ClientState.setTranslatedItem(item);
		getDictionary(item).setFilterState(item);
		ClientState.setWordForTranslation(item.getWord());
		ClientState.setIndexForTranslation(item.getId());
		{ //add to history
			getHistory().addWord(prepareItemToHistory(item));
		}
		getHandler().sendMessage(createMessage(DO_CACHE_SOUND, item.getSoundId()));//sound module
	}
	
	/**
	 * Cuts the word at its first tab, e.g. "book\tnoun" becomes "book". The item itself is
	 * changed, so the translation that follows sees the cut word too.
	 */
	private WordItem prepareItemToHistory(WordItem item)
	{
		final String str = "\t";
		String word = item.getWord();
		int t = word.indexOf(str);
		if (t > -1) {
			word = word.substring(0, t);
		}
		
		item.setWord(word);
		return item;
	}
	
	/**
	 * Short preview lookup: no title, no links, at most 300 chars, no sound and no morphology. It
	 * is posted to the ThreadManager thread, so it is dropped when postInit has not run or close()
	 * has; it reports to the caller's progress, not the field.
	 */
	public synchronized void trnaslate(String word, ITranslationProgress progress)
	{
		WordItem item = getDictionary().fillItemOrPair(word, -1, true);
		item.setShowTitle(false); //strip out all additional info
		item.setCanSpannToOther(true);

		//Search without sound begin
		item.setSupportedLink(false);
		item.setMaxChars(300);
		item.setSoundId(-1);
		MorphoState m = item.getMorpho();
		if (m != null) m.soundId = -1;
		item.setIgnoreMorpho(true);  //search for translate only, not for morphology
		//Search without sound end

		getDictionary(item).setFilterState(item);
		
		// create thread
		postRunnableOnThread(new TranslateRunnable(item, progress));
	}
	
	/**
	 * Result code 2 tells the caller of TranslateActivity that nothing was translated.
	 */
	private void finishWithNoTranslation(WordItem item)
	{
		ClientState.setWordForTranslation(item.getWord());
		ClientState.setTranslatedItem(item);
		if (mTranslate != null) {
			mTranslate.setResult(2);
			mTranslate.finish();
		}
	}
	
	/**
	 * Only one full translation runs at a time; a request made while one is unfinished is dropped.
	 * Under the brand read here, morphology-only items end with no translation and morphology is
	 * ignored for the others.
	 */
	private synchronized void translate(WordItem item)
	{
		if (null == progress || progress.isFinished())
		{
			boolean mw = Utils.getBrand(mContext).equals("Merriam-Webster");
			if (mw && item.isMorphoOnly()) {
				finishWithNoTranslation(item);
				return;
			}
			item.setIgnoreMorpho(mw);
			item.setShowTitle(true); //supply additional info
			new Thread(new TranslateRunnable(item, progress = new TranslationProgress())).start();
		}
	}

	/**
	 * Posts DO_TRANSLATE_INFO with the info id carried in "position".
	 */
	public void translateAddtitle(int dictId, int wordId)
	{
		Message m = createTranslateInfoMessage(dictId, wordId);
		updateHandler.sendMessage(m);
	}
	
	public void translateAddtitle(int dictId, String titleRequest, String link)
	{
		Dictionary dict = bundle.get(dictId);
		// -1 means the dictionary has no info entry for the request, so no message is sent.
		final int addtitleId = dict.getInfoId(titleRequest);
		if (-1 != addtitleId) {
			Message m = createTranslateInfoMessage(dictId, addtitleId);
			if (null != link)
				m.getData().putString("link", link);
			updateHandler.sendMessage(m);
		}
	}

	private void doTranslateInfo(WordItem item) {
		if (item != null) {
			ClientState.setTranslatedItem(item);
			translate(item);
		}
	}
	
	/**
	 * Sealed items are copied before being changed. When the morphology lookup fails, the error is
	 * printed and the item goes on without it, so doTranslate then needs a word id.
	 */
	public void translateItem(WordItem item)
	{
		if (item != null) {
			if (item.isSealed()) {
				item = new WordItem(item);
			}
			if (item.getMorpho() == null) {
				try {
					// get morphostate "by hand" from MorphoBase
					item.setMorpho(getDictionary(item).getMorphoState(item.getWord()));
				} catch (sldExceptionResource e) {
					e.printStackTrace();
				} catch (sldExceptionInternal e) {
					e.printStackTrace();
				}
			}
			doTranslate(item);
		}
	}

	
	/**
	 * Loads a sound under the dictionary's lock, then queues playback. hide runs on the UI thread
	 * from finally, so the button spinner stops even when loading fails.
	 */
	public class Player implements Runnable
	{
		private Dictionary dict;
		private int id;
		private Runnable hide;
		private byte[] data;
		private String text;

		public Player(String text, Dictionary dict, int id, Runnable hide)
		{
			this.dict = dict;
			this.id = id;
			this.hide = hide;
			this.text = text;
		}

		public void run()
		{
			File file;
			final int freq;
			synchronized (dict)
			{
				try
				{
					file = dict.getSoundFile(id, text);
					SoundData sdata;
					sdata = dict.getSoundData(id);
					// Falls back to 22050 when the dictionary has no sound data for the id.
					freq = (sdata != null) ? sdata.freq : 22050;
					data = dict.getSoundStream(id, file);
				} catch (Exception e)
				{
					return;
				}
				finally
				{
					if (null != hide)
						parent.runOnUiThread(hide);
				}
				// The executor has one thread, so this playback task runs after the current Player
				// returns, and sounds play in request order.
				mSoundPlayExecutor.execute(new Runnable()
				{
					public void run()
					{
						synchronized (file)
						{
							try
							{
								Sound.getPlayer(mContext).play(data, freq);
							} catch (Exception e)
							{
								e.printStackTrace();
							}
						}						
					}
				});
			}
		}
	}
	
	private final Executor mSoundPlayExecutor = Executors.newSingleThreadExecutor();
	
	/**
	 * dictId -1 selects the active dictionary. The spinner is shown only when a button is given
	 * and the sound is not cached yet.
	 */
	public void playSound(int dictId, int id, String forChineseWord, final ViewHolderList button)
	{
		Dictionary dict;
		if (dictId == -1) {
			dict = getDictionary();
		} else {
			dict = bundle.get(dictId);
		}

		final boolean showProgress  = (button != null) && !dict.isSoundCached(id);
		
		if (showProgress)
			button.showProgress();
		
		mSoundPlayExecutor.execute(new Player(forChineseWord, dict, id, new Runnable()
		{
			@Override
			public void run()
			{
				if (showProgress)
					button.hideProgress();
			}
		}));
	}
	
	/**
	 * With doSwitch the paired dictionary's id replaces dictId; a missing dictionary or one with
	 * no pair ends the call silently.
	 */
	public void translateWord(String word, int dictId, boolean doSwitch, String link)
	{
		int dicId = dictId;
		
		// change direction if needed
		if (doSwitch) {
			Dictionary dict = bundle.get(dictId);
			if (dict == null || !dict.hasPair())
				return;
			dicId = dict.getPair().getId();
		}
		
		// postMessage
		Message m = createTranslateMessage(word, dicId);
		if (link != null) {
			m.getData().putString("link", link);
		}
		updateHandler.sendMessage(m);
	}
	
	public void translateWord(String word, int dictId, int wordId)
	{
		// postMessage
		Message m = createTranslateMessage(word, dictId, wordId);
		updateHandler.sendMessage(m);
	}
	
	public void doTranslateItem(WordItem w)
	{
		Message m = Message.obtain(updateHandler, Launcher.DO_TRANSLATE_LIST_ITEM, w);
		updateHandler.sendMessage(m);
	}
	
	
	/**
	 * A Handler built with the field, so it runs on the looper of the thread that creates the
	 * Launcher. With no bundle and an open TranslateActivity, the activity is finished and the
	 * message is dropped.
	 */
	private Handler updateHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			// Read for every message; absent keys give null and 0.
			String word = msg.getData().getString("word");
			int position = msg.getData().getInt("position");
			
			if (bundle == null && null != mTranslate) {
				mTranslate.finish();
			}
			else switch (msg.what)
			{
				case Launcher.DO_TRANSLATE_LIST_ITEM:
				{
					WordItem item = (WordItem) msg.obj;
					translateItem(item);
					break;
				}
				case Launcher.DO_TRANSLATE_WORD:
				{
					Dictionary dict = bundle.get(msg.getData().getInt("dictId"));
					// -1 when the sender gave no word id.
					int wordId = msg.getData().getInt("wordId", -1);
					String link = msg.getData().getString("link"); 
					if (dict != null) {
						WordItem wordItem = dict.fillItem(word, wordId, true);
						wordItem.setLabelTag(link);
						// Words with no translation end the activity with result 2 instead.
						boolean has = Utils.hasTranslate(mContext, wordItem, dict);
						if (has)
							doTranslate(wordItem);
						else
							finishWithNoTranslation(wordItem);
					}
					break;
				}
				case Launcher.DO_TRANSLATE_INFO:
				{
					
					Dictionary dict = bundle.get(msg.getData().getInt("dictId"));
					if (dict != null) {
						WordItem item = dict.fillInfoItem(position);
						String link = msg.getData().getString("link");
						item.setLabelTag(link);
						doTranslateInfo(item);
					}
					break;
				}
				case Launcher.DO_PLAY_SOUND:
				{
					int textId, dictId;
					
					dictId = msg.getData().getInt("dictId");
					// For sound messages "position" carries the text id of the sound.
					textId = position;
					// play sound
					playSound(dictId, textId, null, null);
					
					break;
				}
				case Launcher.DO_CACHE_SOUND:
					// Prepares the sound of the active dictionary on its own thread so the handler
					// is not held while it works.
					new Thread(new Runnable()
					{
						public void run()
						{
							try
							{
								getDictionary().prepareSound(position);
							} catch (Exception e)
							{
								e.printStackTrace();
							}
						}
					}).start();
					break;
					
				default:
					super.handleMessage(msg);
					break;
			}
		}
	};
	
	
	Bundle getBundle()
	{
		return bundle;
	}
	
	/**
	 * Null before the bundle is open; otherwise the active dictionary or the bundle's default.
	 */
	public synchronized Dictionary getDictionary()
	{
		if (dictionary == null) {
			if (bundle == null) 
				return null;
			dictionary = bundle.getDefault();
		}
		return dictionary;
	}
	
	/**
	 * Also applies the item's filter state to the dictionary it returns.
	 */
	public Dictionary getDictionary(WordItem item)
	{
		if (item == null) return null;
		Dictionary dict = bundle.get(item.getDictId());
		if (dict == null) return null;
		dict.setFilterState(item);
		return dict;
	}
	
	/**
	 * The item of a word from the sync server, looked up by its text in the dictionary of its base
	 * id, or null when that dictionary is not open.
	 */
	WordItem fillSyncItem(IWordSync word)
	{
		WordItem w = new WordItem();
		w.setWord(word.getWord());
		w.setWordId(-1);
		w.setDictId(Utils.getDictId(word.getBaseId()));
		Dictionary dict = getDictionary(w);
		return dict == null ? null : dict.fillItem(w.getWord(), -1, true);
	}

	public void setDictionary(Dictionary d)
	{
		dictionary = d;
	}
	
	/**
	 * All message helpers put their arguments in the message's data Bundle; "position" carries a
	 * text, info or word id depending on the code.
	 */
	Message createSoundMessage(int dictId, int textId)
	{
		Message m = Message.obtain(updateHandler, Launcher.DO_PLAY_SOUND);
		m.getData().putInt("position", textId);
		m.getData().putInt("dictId", dictId);
		return m;
	}
	
	Message createTranslateInfoMessage(int dictId, int wordId)
	{
		Message m = Message.obtain(updateHandler, Launcher.DO_TRANSLATE_INFO);
		m.getData().putInt("position", wordId);
		m.getData().putInt("dictId", dictId);
		return m;
	}
	
	Message createTranslateMessage(String word, int dictId)
	{
		Message m = Message.obtain(updateHandler, Launcher.DO_TRANSLATE_WORD);
		m.getData().putString("word", word);
		m.getData().putInt("dictId", dictId);
		return m;
	}
	
	Message createTranslateMessage(String word, int dictId, int wordId)
	{
		Message m = createTranslateMessage(word, dictId);
		m.getData().putInt("wordId", wordId);
		return m;
	}
	
	Message createMessage(int what, int position)
	{
		Message m = Message.obtain(updateHandler, what);
		m.getData().putInt("position", position);
		return m;
	}
	
	/**
	 * Closes the bundle and quits the worker looper; repeat calls do nothing further. History is
	 * not saved here.
	 */
	public void close()
	{
		if (bundle != null) {
			bundle.close();
			bundle = null;
			dictionary = null;
		}
		
		if (mThreadManager != null) {
			mThreadManager.close();
			mThreadManager = null;
		}
	}
	
	public HistorySimple getHistory()
	{
		return history;
	}

	public Favorites getFavorites()
	{
		return favorites;
	}

	/**
	 * Needs an active dictionary; on IOException the history keeps its current entries.
	 */
	public synchronized void loadHistoryFromXml()
	{
		try {
			Direction oneDir = getDictionary().getDirection();
			oneDir.getInvertedDirection();
			getHistory().fromXml(Start.getPreferences(mContext));
			} catch (IOException e)
			{
				e.printStackTrace();
			}

	}
	
	/**
	 * Any exception is printed and the stored history stays as before.
	 */
	public synchronized void saveHistoryToXml()
	{
		try {
			getHistory().toXml(Start.getPreferences(mContext));
		} catch (Exception e) {
			e.printStackTrace();	
		}

	}
	
	public BaseBuilder getCurrentTranslationBuilder() {
		return currentTranslationBuilder;
	}
	
	/**
	 * Start-up task: an available base update leads to LoadBase. Otherwise the serial guard, the
	 * store license or neither decides the allow flag for open(). Success sends what 1 to the
	 * response handler, and failure launches LoadBase.
	 */
	private class InitTask extends AsyncTask<Handler, Void, Void>
    {
		private Handler response;
		private ProgressDialog myProgress;
		private Runnable mRunnable;
		/**
		 * Reply of the serial guard check: any message opens afresh with articles not allowed.
		 */
		private Handler tempHandler = new Handler()
		{
            public void handleMessage(Message msg)
            {
            	response(false, true);
            }
        };
        
        private boolean weit;
        private boolean needOpen = false;

        private EvrivoLicenseChecker lvlChecker;
        
        public InitTask(boolean w, boolean open)
		{
        	weit = w;
        	needOpen = open;
        }
        
        @Override
        protected void onPreExecute()
        {
   			super.onPreExecute();
        	myProgress = createProgress();
   			mRunnable = new Runnable()
   			{
				public void run()
				{
					if (!parent.isFinishing())
						myProgress.show();
				}
			};
			// The dialog show is posted on updateHandler so dismissProgress can cancel it before
			// it appears.
			getHandler().postDelayed(mRunnable, weit ? 1000L : 0L);
        }
        
		@Override
        protected Void doInBackground(Handler... params)
        {
			response = params[0];

        	final UpdateBase mUpDateBase = new UpdateBase(mContext);
            
			if (mUpDateBase.isNeedCheckUpdate())
			{
				// A found update stores new base settings and goes straight to LoadBase without
				// opening the bundle.
				if (mUpDateBase.checkUpdate())
				{
					mStartThread.updateBaseStorageSettings();
					launchLoadBase();
					dismissProgress();
					return null;
				}
			}

			if ((Utils.isSerialMode(mContext)))
			{
				if (Helper.isNeedChekActivation(mContext)) {
					String sn = Start.getPreferences(mContext).getString("sn", null);
					
					Helper.checkSerialGuard(mContext, sn, tempHandler);
				} else {
					response(false);
				}
			} else if (Utils.isBuyMode(mContext)) {
				// In buy mode the store checker named by R.string.store decides whether articles
				// are shown.
				lvlChecker = EvrivoLicenseChecker.getLicenseChecker(mContext);
				lvlChecker.setLicenseCheckCallback(new EvrivoLicenseChecker.LicenseCheckCallback()
				{
					public void allow()
					{
						response(true);
					}

					public void dontAllow()
					{
						response(false);
					}
				});
				lvlChecker.check();
			} else {
				response(false);
			}
        	
	        
	        return null;
        }
		
		private void response(boolean allow) 
			{
			response(allow, needOpen);
			}
		
		/**
		 * The license checker is closed before opening; the dialog is dismissed whichever way
		 * open() goes.
		 */
		private void response(boolean allow, boolean needOpen)
		{
                if (null != lvlChecker)
                    lvlChecker.close();
               
               if (open(allow, needOpen))
                    Message.obtain(response, 1).sendToTarget();
                else
                	launchLoadBase();
				dismissProgress();
			}
		
		private void launchLoadBase()
		{
			Intent loadIntent = new Intent(parent, LoadBase.class);
			parent.startActivityForResult(loadIntent, Start.REQUEST_LOAD_BASE);
		}

		private ProgressDialog createProgress()
		{
			ProgressDialog p = new ProgressDialog(parent);
			p.setTitle(null);
			p.setMessage(mContext.getString(R.string.shdd_initialisation_message));
			p.setIndeterminate(true);
			p.setCancelable(false);
			return p;
		}
		
		public void dismissProgress()
		{
			if (mRunnable != null) getHandler().removeCallbacks(mRunnable);
			if (myProgress != null) myProgress.dismiss();
		}
    }

	/**
	 * Keeps a running average of chunks per second to decide whether a translation shows a work
	 * indicator. finished starts true, so a new instance counts as finished until start().
	 */
	public class TranslationProgress implements ITranslationProgress
	{
		private int chunksToGo = 0;
		private double chunksPerSecond = 0;
		private long chunksPerSecondWeight = 0;
		private long beginTime;
		
		private boolean finished = true;
		
		public TranslationProgress() {}
		
		public synchronized void start()
		{
			beginTime = System.currentTimeMillis();
			finished = false;
			chunksPerSecond = 0;
			chunksPerSecondWeight = 0;
			chunksToGo = 0;
		}
		
		/**
		 * Folds the current rate into the average with up to 30 samples, then stops updating.
		 * Example: weight 2, rate 10, 50 chunks in 1000 ms gives (2*10 + 50*1000/1000)/3 = 23.3
		 * and weight 3.
		 */
		public synchronized boolean analize()
		{
			double tmpChunksPerSecond;
			long tmpChunksPerSecondWeight;
			int tmpChunksToGo;
			long timeWorkTook;
			
			boolean cancelled = true;
			
			if ( (timeWorkTook = System.currentTimeMillis() - beginTime) > 0)
			{
			{ //calculate ratio
				tmpChunksPerSecond = getChunksPerSecond();
				tmpChunksPerSecondWeight = getChunksPerSecondWeight(); 
				tmpChunksToGo = getChunksToGo();
			}
				if (timeWorkTook == 0 || tmpChunksToGo == 0)
				{
					// nothing to measure
				}
				else if (tmpChunksPerSecondWeight < 30)
				{
					setChunksPerSecond( (tmpChunksPerSecondWeight * tmpChunksPerSecond +
					tmpChunksToGo * 1000.0 / timeWorkTook) / (tmpChunksPerSecondWeight + 1) );
					setChunksPerSecondWeight(tmpChunksPerSecondWeight + 1);
				}
			}
			return cancelled;
		}
		
		/**
		 * Without an estimate, showWorkProgress gets 1000. Otherwise the expected time is
		 * chunks*1000/rate ms: 50 chunks at 25 per second is 2000 ms, so it gets 0, while 50 at
		 * 100 per second is 500 ms and nothing is shown.
		 */
		public synchronized void showProgress()
		{
			double tmpChunksPerSecond;
			long tmpChunksPerSecondWeight;
			int tmpChunksToGo;
			{ //calculate ratio
				tmpChunksPerSecond = getChunksPerSecond();
				tmpChunksPerSecondWeight = getChunksPerSecondWeight(); 
				tmpChunksToGo = getChunksToGo();
			}
			if (tmpChunksToGo == 0 || tmpChunksPerSecondWeight == 0 || tmpChunksPerSecond == 0)
			{
				getTranslate().showWorkProgress(1000L);
			}
			else
			{
				if (tmpChunksToGo * 1000.0 / tmpChunksPerSecond > 1000.0)
				{ // we don't want all translations show this progressbar
					getTranslate().showWorkProgress(0L);
				}
			}
		}

		public synchronized int getChunksToGo()
		{
			return chunksToGo;
		}

		/**
		 * Every new count re-evaluates whether to show progress.
		 */
		public synchronized void setChunksToGo(int chunksToGo)
		{
			this.chunksToGo = chunksToGo;
			showProgress();
		}

		public synchronized double getChunksPerSecond()
		{
			return chunksPerSecond;
		}

		public synchronized void setChunksPerSecond(double chunksPerSecond)
		{
			this.chunksPerSecond = chunksPerSecond;
		}

		public synchronized long getChunksPerSecondWeight()
		{
			return chunksPerSecondWeight;
		}

		public synchronized void setChunksPerSecondWeight(long chunksPerSecondWeight)
		{
			this.chunksPerSecondWeight = chunksPerSecondWeight;
		}

		/**
		 * Analyzes the last remaining count before resetting it, then appends the builder's HTML.
		 * It needs a TranslateActivity to be set.
		 */
		public synchronized void finish()
		{
			analize();
			chunksToGo = 0;
			finished = true;
			TranslateActivity windowTranslate = getTranslate();

			
			if (currentTranslationBuilder != null) {
				windowTranslate.append(currentTranslationBuilder.getHtmlResult());
			}
			windowTranslate.hideWorkProgress();
		}

		public synchronized boolean isFinished()
		{
			return finished;
		}

		@Override
		public void setTranslationTarget(BaseBuilder builder) {
			currentTranslationBuilder = builder;
		}
	}
	
	/**
	 * Under monitor it hands the progress and item to the builder listeners, then runs a
	 * morphology-only, info or word lookup; return values are not used here. Errors call
	 * progress.finish() so the indicator hides and translate() can start the next request.
	 */
	private class TranslateRunnable implements Runnable
	{
		WordItem item;
		ITranslationProgress progress;
		public TranslateRunnable(WordItem i, ITranslationProgress p)
		{
			item = i;
			progress = p;
		}
		public void run()
		{
			synchronized (monitor) {
				for (int i = 0; i < translationListeners.length - 1; i++)
				{
					if (translationListeners[i] instanceof BaseBuilder)
					{
						((BaseBuilder) translationListeners[i])
								.setProgressHandler(progress);
					}
					
					if(translationListeners[i] instanceof HtmlBuilder){	
					((HtmlBuilder) translationListeners[i]).setTranslateItem(item);
					}
				}
				try
				{
					if (item.isMorphoOnly()) {
						((HtmlBuilder) translationListeners[0]).translateOnlyMorphology(item);
					} else if (item.isAdditionalInfo()) {
						getDictionary(item).getInfoText(item.getWordId());
					} else {
						getDictionary(item).translateWord(item.getWordId());
					}
				} catch (sldExceptionResource e)
				{
					e.printStackTrace();
					progress.finish();
				} catch (sldExceptionInternal e)
				{
					e.printStackTrace();
					progress.finish();
				} catch (NullPointerException e)
				{
					e.printStackTrace();
					progress.finish();
				}
			
			}
		}
	}

	public  void updateComponentsState()
	{
		mStartThread.updateBaseStorageSettings();
	}

	/**
	 * One HandlerThread at urgent display priority that runs posted runnables in order; close()
	 * quits its looper, and pending runnables are not run.
	 */
	public class ThreadManager
	{
		private Handler loadHandler;
		public ThreadManager()
		{
			HandlerThread thread = new HandlerThread("ThreadManager",
					android.os.Process.THREAD_PRIORITY_URGENT_DISPLAY);
			thread.start();
			loadHandler = new Handler(thread.getLooper());
		}

		public void postRunnableOnThread(Runnable r)
		{
			loadHandler.post(r);
		}

		public void close()
		{
			if (loadHandler != null) {
				loadHandler.getLooper().quit();
			}
		}
	}
	
	public void postRunnableOnThread(Runnable r)
	{
		// Runnables are dropped when there is no manager or r is null.
		if ( (mThreadManager != null) & (r != null) )
			mThreadManager.postRunnableOnThread(r);
	}

	/**
	 * Sends the history and the favorites changed since the sync times kept in prefs
	 * ("last_sync", "last_sync_favorites", milliseconds) to the sync server, takes in the favorites
	 * and the history changed elsewhere and keeps the new times. A history entry is sent with the
	 * time of this sync.
	 */
	public void sync(SyncClient client, SharedPreferences prefs) throws IOException
	{
		// Used both as the time of each sent history entry and as the new sync time.
		long now = System.currentTimeMillis();
		List<WordItemForSync> history = new LinkedList<WordItemForSync>();
		for (int i = 0; i < getHistory().getSize(); i++) {
			WordItem item = getHistory().getWord(i);
			Dictionary dict = getDictionary(item);
			if (dict != null)
				history.add(new WordItemForSync(item, now, dict.getDirection().getFromLang(), dict.getDirection().getToLang()));
		}
		HistoryParser historyParser = client.syncHistory(history, prefs.getLong("last_sync", 0), history.size());
		if (historyParser.isAuth() && historyParser.isValid()) {
			List<IWordSync> words = historyParser.parse();
			// Oldest first, so the newest stands at the top.
			Collections.sort(words, new Comparator<IWordSync>() {
				@Override
				public int compare(IWordSync lhs, IWordSync rhs) {
					return Long.compare(lhs.getTime(), rhs.getTime());
				}
			});
			for (IWordSync word : words) {
				WordItem item = fillSyncItem(word);
				if (item != null)
					getHistory().addWord(item);
			}
			saveHistoryToXml();
			// Times advance only after an authorized, valid reply, so a failed sync resends from
			// the old time next run.
			prefs.edit().putLong("last_sync", now).commit();
		}

		// Favorites changed since the last favorites sync; the same time is sent to the server
		// with their count.
		Collection<IWordFaforitesSync> favoritesChanged = getFavorites().getSyncWords(prefs.getLong("last_sync_favorites", 0), this);
		FavoritesParser favoritesParser = client.syncFavorites(favoritesChanged, prefs.getLong("last_sync_favorites", 0), favoritesChanged.size());
		if (favoritesParser.isAuth() && favoritesParser.isValid()) {
			getFavorites().sync(favoritesParser.parse(), this);
			getFavorites().save();
			prefs.edit().putLong("last_sync_favorites", now).commit();
		}
	}
}
