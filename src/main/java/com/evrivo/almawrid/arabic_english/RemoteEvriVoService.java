/*
 * Runs a bound Android service that translates dictionary entries for client apps and returns them
 * as HTML or plain text. On creation it builds the translation builders, opens the dictionary
 * bundle and attaches a handler to a background looper. Requests come through two binders, chosen
 * by the bind action. Translations go through doTranslate, which reads the finished builder from
 * currentBuilder (set by the progress handler) and caches HTML/text pairs in a shared map.
 * Background translations end by notifying every registered callback.
 */
package com.evrivo.almawrid.arabic_english;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.util.Log;
import android.view.WindowManager;

import com.paragon.Iservice.IRemoteService;
import com.paragon.Iservice.IRemoteServiceCallback;
import com.paragon.Iservice.IEvrivoService;
import com.evrivo.almawrid.arabic_english.translation.builder.BaseBuilder;
import com.evrivo.almawrid.arabic_english.translation.builder.HtmlBuilder;
import com.evrivo.engine.sldTranslatorListener;
import com.evrivo.lvl.LVLChecker;
import com.evrivo.lvl.EvrivoLicenseChecker;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class RemoteEvriVoService extends Service {
	private HtmlBuilder instance;
	private Bundle bundle;
	private StartThread mThread;
	private EvrivoLicenseChecker.CheckResult lastResponse;
	private sldTranslatorListener[] translations;
	private final static String TAG = "RemoteEvriVoService";
	private static HandlerThread thread;
	private volatile Looper mServiceLooper;
	private volatile ServiceHandler mServiceHandler;
	private final static int DO_CACHE = 1;
	private final static int TRANSLATE_FINISH = 2;
	private final static int DO_SOUND = 3;
	private static final int COUNT_CACHE = 20;
	@SuppressWarnings("serial")
	private static Map<Uri, CharSequence[]> cacheDictionary = Collections.synchronizedMap(new HashMap<Uri, CharSequence[]>());
	{
		thread = new HandlerThread("ServiceCacheWord");
		thread.start();
	}
	
	private BaseBuilder currentBuilder;
	
	/**
	 * Tracks no progress; its one effect is capturing the builder a translation writes into, which
	 * doTranslate and getText then read back.
	 */
	private ITranslationProgress progressHandler = new FlashTranslationProgress();
	
	private class FlashTranslationProgress implements ITranslationProgress{

		@Override
		public boolean analize() {
			return false;
		}

		@Override
		public int getChunksToGo() {
			return 0;
		}

		@Override
		public void setChunksToGo(int count) {
			
		}

		@Override
		public double getChunksPerSecond() {
			return 0;
		}

		@Override
		public void setChunksPerSecond(double chunksPerSecond) {
			
		}

		@Override
		public long getChunksPerSecondWeight() {
			return 0;
		}

		@Override
		public void setChunksPerSecondWeight(long chunksPerSecondWeight) {
			
		}

		@Override
		public void finish() {
			
		}

		@Override
		public boolean isFinished() {
			return false;
		}

		@Override
		public void start() {
			
		}

		@Override
		public void setTranslationTarget(BaseBuilder builder) {
			// This assignment is the only way currentBuilder gets a value, so a translation that
			// never calls it leaves currentBuilder as it was.
			currentBuilder = builder;
		}
	}

	final RemoteCallbackList<IRemoteServiceCallback> mCallbacks = new RemoteCallbackList<IRemoteServiceCallback>();
	private final IEvrivoService.Stub mEvrivoBinder = new IEvrivoService.Stub() {

		@Override
		public int getDictId() throws RemoteException {
			// Returns -1 until a bundle has been opened.
			return bundle != null ? bundle.getDefault().getId() : -1;
		}
		@Override
		public void translateCache(Uri cacheValue) throws RemoteException {
			// A null or already cached URI needs no work, so callbacks are told at once; otherwise
			// the handler translates first and then queues the same notification.
			if(cacheValue == null || cacheDictionary.containsKey(cacheValue)){
				mServiceHandler.sendMessage(mServiceHandler.obtainMessage(TRANSLATE_FINISH));
			}else{
				Message msg = mServiceHandler.obtainMessage(DO_CACHE, cacheValue);
				mServiceHandler.sendMessage(msg);
				
				
			}
			
		}
		
		@Override
		public boolean getSound(String fileStr, int soundId, int dictId) throws RemoteException {
			Dictionary dict = bundle.get(dictId);
			return dict.writeSoundFile(soundId, new File(fileStr));
		}
		@Override
		public int getPairDictId() throws RemoteException {
			return bundle != null && bundle.getDefault().hasPair() ? bundle.getDefault().getPair().getId() : -1;
		}
		@Override
		public boolean hasMoreDict() throws RemoteException {
			return false;
		}	
		@Override
		public int getSoundFrequence(int soundId, int dictId) throws RemoteException {
			Dictionary dict = bundle.get(dictId);
			return dict.getSoundData(soundId).freq;
		}
		@Override
		public boolean isDictRegistred() throws RemoteException {
			return RegistrationHandler.getInstance(getApplicationContext()).isRegistered();
		}
		@Override
		public int getSoundIndex(Uri cacheValue) throws RemoteException {
			// The URI carries the dictionary id as its last path segment and the URL-encoded word
			// as its fragment; with no fragment, or on an IOException, the result stays -1.
			int dictId = Integer.parseInt(cacheValue.getLastPathSegment());
			Dictionary dictionary = bundle.get(dictId);
			int result = -1;
			String word = cacheValue.getFragment();
			if (word != null)
				try {
					result = dictionary.getSoundId(URLDecoder.decode(word));
				} catch (IOException e) {
					e.printStackTrace();
				}
			return result;
		}
		@Override
		public String getText(Uri cacheValue, boolean useInternet) throws RemoteException {
			CharSequence resultStr = "";
			synchronized (RemoteEvriVoService.this) {
				if (cacheDictionary.containsKey(cacheValue)) {
					// Cached entries hold the HTML form at index 0 and the plain text at index 1.
					resultStr = cacheDictionary.get(cacheValue)[useInternet ? 0 : 1];
				}
				else {
					// Only a translation of this word leaves a builder to read; else the text stays empty.
					currentBuilder = null;
					doTranslate(cacheValue);
					HtmlBuilder htmlBuilder = ((HtmlBuilder) currentBuilder);
					if (htmlBuilder != null)
						resultStr = useInternet ? htmlBuilder.getHtmlResult() : htmlBuilder.getTextResult();
					
				}
			}
			return resultStr.toString();
		}
	};
	
	/**
	 * Translates the word a URI points to and leaves the result in currentBuilder, holding the
	 * service lock so getText and the handler thread never translate at the same time.
	 */
	public void doTranslate(Uri cacheValue){
		synchronized (RemoteEvriVoService.this) {
			if (!cacheDictionary.containsKey(cacheValue) && bundle != null) {
				Context mContext = getApplicationContext();
				boolean isBuyMode = Utils.isBuyMode(mContext);
				// In buy mode, a changed license answer rebuilds the listeners and forces the
				// bundle to reopen; if it cannot be reopened, nothing is translated.
				if (isBuyMode && isResponseChange()) {
					boolean isVerifiedLVL = isAccesCacheLVL();
					translations = Start.createTranslationListeners(this,
							instance, isVerifiedLVL);
					mThread.setTranslationListener(translations);
					if (!open(true)) {
						return;
					}
					Log.d(TAG, "re-open");
				}
				// Example: a URI with last segment 3, query id=15&state=0 and no fragment fills
				// item 15 of dictionary 3; with a fragment, the decoded word is looked up and the
				// id is passed as -1.
				int dicId = Integer.parseInt(cacheValue.getLastPathSegment());
				int id = Integer.parseInt(cacheValue.getQueryParameter("id"));
				int state = Integer.parseInt(cacheValue
						.getQueryParameter("state"));
				String word = cacheValue.getFragment();
				WordItem tItem;
				Dictionary dicroot = bundle.get(dicId);
				dicroot.setFilterState(state);
				if (word == null) {
					tItem = dicroot.fillItem(null, id, false);
				} else {
					tItem = dicroot.fillItem(URLDecoder.decode(word), -1, false);
				}
				tItem.setShowTitle(false);
				tItem.setCanSpannToOther(true);
				tItem.setSupportedLink(false);
				
				// Every listener gets the same progress handler, so whichever builder the
				// dictionary reports as its target becomes currentBuilder.
				for (sldTranslatorListener  listener : translations) {
					((BaseBuilder)listener).setProgressHandler(progressHandler);
					if(listener instanceof HtmlBuilder){
						((HtmlBuilder) listener).setTranslateItem(tItem);
					}
				}
				
				
				ClientState.setTranslatedItem(tItem);
				try {
					dicroot.translateWord(tItem.getWordId());
					if(mEvrivoBinder.isDictRegistred()){
						// Results are cached only while the dictionary is registered.
						cacheDictionary.put(cacheValue, new CharSequence[]{((HtmlBuilder) currentBuilder).getHtmlResult(), ((HtmlBuilder) currentBuilder).getTextResult()});
					}
					// With more than 20 entries, the first key in the map's hash order is dropped,
					// so the entry removed is not necessarily the oldest.
					if(cacheDictionary.size() > COUNT_CACHE)
						cacheDictionary.remove(cacheDictionary.keySet().iterator().next());
				} catch (Exception e) {
					// Clearing the builder makes getText return an empty string rather than a
					// stale result.
					currentBuilder = null;
					e.printStackTrace();
				}
			}
		}
	}
	
	public void clearCache(){
		cacheDictionary.clear();
	}
	
	public Dictionary getDictionaryByItem(WordItem item) {
		if (item == null)
			return null;
		Dictionary result = bundle.get(item.getDictId());
		// Applies the item's filter state so the dictionary matches the one the item was filled
		// from.
		result.setFilterState(item);
		return result;
	}
	
	private BroadcastReceiver mSDCardMountEventReceiver = null;

	private void registerExternalStorageListener() {
		if (mSDCardMountEventReceiver == null) {
			mSDCardMountEventReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					String action = intent.getAction();
					// Only a mount starts re-initialisation; eject events are received but
					// ignored.
					if (action.equals(Intent.ACTION_MEDIA_MOUNTED)) {
						doInit();
					}
				}
			};
			IntentFilter iFilter = new IntentFilter();
			iFilter.addAction(Intent.ACTION_MEDIA_EJECT);
			iFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
			// The media broadcasts carry file URIs, so the filter matches them only with this
			// scheme.
			iFilter.addDataScheme("file");
			registerReceiver(mSDCardMountEventReceiver, iFilter);			
		}		
	}
	
	private void doInit(){
		Context ctx = getApplicationContext();
		instance = new HtmlBuilder(
				RegistrationHandler.getInstance(ctx),
				ctx) {
			// Resolves the dictionary through the item being translated, so its filter state is
			// set before the builder reads it.
			public Dictionary getDictionary() {
				return getDictionaryByItem(getTranslateItem());
			}
		};
		translations = Start.createTranslationListeners(this, instance,isAccesCacheLVL());
		// Client state, width, phonetics and font size are loaded only if ClientState is not
		// already marked as launched.
		if (!ClientState.isLaunch()) {
			ClientState.loadFromXml(Start.getClientStatePreferences(this));
			ClientState.setWebWidth(getWidth());
			PhoneticRenderer.createRenderer(this);
			ClientState.loadFontSize(this);
		}
		mThread = new StartThread(this, translations);
		open(false);
	}
	/**
	 * Runs StartThread's body on the calling thread and takes its bundle; with force false, an
	 * already open bundle is reused. Returns whether a bundle is available.
	 */
	private boolean open(boolean force) {
		if (bundle == null || force) {
			mThread.run();
			bundle = mThread.getBundle();
		}
		return bundle != null;
	}

	private final class ServiceHandler extends Handler {
		public ServiceHandler(Looper looper) {
			super(looper);
		}
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DO_CACHE:
				doTranslate((Uri) msg.obj);
				sendMessage(obtainMessage(TRANSLATE_FINISH));
				break;
			case TRANSLATE_FINISH:
				// beginBroadcast and finishBroadcast must be paired; a client that has died only
				// raises RemoteException, which is skipped.
				final int N = mCallbacks.beginBroadcast();
				for (int i = 0; i < N; i++) {
					try {
						mCallbacks.getBroadcastItem(i).onTranslateFinish("dd",false);
					} catch (RemoteException e) {

					}
				}
				mCallbacks.finishBroadcast();
				break;
			case DO_SOUND:
				// DO_SOUND expects its data bundle to hold dictId, soundId and fileStr.
				int dictId = msg.getData().getInt("dictId");
				int soundId = msg.getData().getInt("soundId");
				String fileStr = msg.getData().getString("fileStr");
				Dictionary dict = bundle.get(dictId);
				dict.writeSoundFile(soundId, new File(fileStr));
				break;
			default:
				break;
			}
		}
	}
	private void init(){
		// The handler is created after doInit, so messages sent during initialisation are
		// impossible; the looper must come from the started thread.
		doInit();
		mServiceLooper = thread.getLooper();
		mServiceHandler = new ServiceHandler(mServiceLooper);
		registerExternalStorageListener();
	}
	
	@SuppressWarnings("deprecation")
	private int getWidth() {
		WindowManager mgr = (WindowManager) getSystemService(Service.WINDOW_SERVICE);
		return mgr.getDefaultDisplay().getWidth();
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		ClientState.setWebWidth(getWidth());
	}
	@Override
	public void onCreate() {
		super.onCreate();
		init();
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		cacheDictionary.clear();
		if(mServiceLooper != null)mServiceLooper.quit();
		if(bundle != null)bundle.close();
		if (mSDCardMountEventReceiver != null) {
			unregisterReceiver(mSDCardMountEventReceiver);
			mSDCardMountEventReceiver = null;
		}
	}
	@Override
	public IBinder onBind(Intent intent) {
		String action = intent.getAction();
		// Example: for package a.b, binding with action a.b.IEvrivoService returns the translation
		// binder; any other action returns null and the bind fails.
		String iRemoteService = getPackageName() + ".IRemoteService";
		String iEvrivoService = getPackageName() + ".IEvrivoService";
		if(iRemoteService.equals(action))
			return mBinder;
		else if(iEvrivoService.equals(action))
			return mEvrivoBinder;
		else {
			return null;
		}
	}

	private final IRemoteService.Stub mBinder = new IRemoteService.Stub() {
		// Null callbacks are ignored.
		public void registerCallback(IRemoteServiceCallback cb) {
			if (cb != null)
				mCallbacks.register(cb);
		}
		public void unregisterCallback(IRemoteServiceCallback cb) {
			if (cb != null)
				mCallbacks.unregister(cb);
		}
	};
	/**
	 * Outside buy mode this is always false. In buy mode it also stores the license answer that
	 * isResponseChange compares against.
	 */
	private boolean isAccesCacheLVL() {
		Context mContext = getApplicationContext();
		boolean isBuyMode = Utils.isBuyMode(mContext);
		boolean isVerifiedLVL = false;
		if (isBuyMode) {
			EvrivoLicenseChecker licenser = new LVLChecker(mContext);
			lastResponse = licenser.getLastResponse();
			Log.i("accesAllowWhitBuy:lastResponse", lastResponse.name());
			isVerifiedLVL = licenser.allowAccessFromCache();
			
		} 
		return isVerifiedLVL;
	}
	private boolean isResponseChange(){
		EvrivoLicenseChecker licenser = EvrivoLicenseChecker.getLicenseChecker(this);
		EvrivoLicenseChecker.CheckResult newResponse = licenser.getLastResponse();
		Log.i("isResponseChange:newResponse", newResponse.name());
		// Example: LICENSED then NOTLICENSED gives false, so no reopen; NOTLICENSED then LICENSED
		// gives true.
		switch(lastResponse){
		case LICENSED:
		case NO_CHECKED:
		case ERROR:
			return !(newResponse == EvrivoLicenseChecker.CheckResult.NOTLICENSED);
		case NOTLICENSED:
			return !(newResponse == lastResponse);
		}
		return false;
	}
}
