/*
 * Answers dictionary requests that arrive as started-service intents and replies by broadcast.
 * onStart makes sure the dictionary bundle is loaded, then handleCommand turns the intent's action
 * and extras into a Message posted to a handler on its own background thread, where every lookup,
 * translation and error reply runs in queue order. Each reply action is derived from the request
 * action's suffix, and failures go to that same action with a code in the error extra. The handler
 * writes the chosen dictionary into the service-wide dict field, which the translator also reads,
 * so one request's dictionary stays current until the next request replaces it.
 */
package com.evrivo.almawrid.arabic_english.remote;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.view.WindowManager;

import com.evrivo.almawrid.arabic_english.Bundle;
import com.evrivo.almawrid.arabic_english.ClientState;
import com.evrivo.almawrid.arabic_english.Dictionary;
import com.evrivo.almawrid.arabic_english.Direction;
import com.evrivo.almawrid.arabic_english.Language;
import com.evrivo.almawrid.arabic_english.PhoneticRenderer;
import com.evrivo.almawrid.arabic_english.Start;
import com.evrivo.almawrid.arabic_english.StartThread;
import com.evrivo.almawrid.arabic_english.Translation;
import com.evrivo.almawrid.arabic_english.WordItem;
import com.evrivo.engine.IDictionaryInfo;
import com.evrivo.engine.sldExceptionInternal;
import com.evrivo.engine.sldExceptionResource;
import com.evrivo.engine.sldTranslatorListener;
import com.evrivo.lvl.EvrivoLicenseChecker;

import java.util.ArrayList;
import java.util.HashMap;

public class EvrivoService extends Service {

	/**
	 * Only the names are used, as suffixes of request actions in handleCommand; the handler's
	 * switch works on the int codes declared below, not on this enum.
	 */
	private enum Command {
		GET_INFO, GET_ALL_INFO, GET_ARTICLE, GET_ARTICLE_NAME, FIND_ARTICLES
	}

	/**
	 * Runs every request on the background looper; its flags are fields set per message, so they
	 * hold meaning only within one handleMessage call.
	 */
	private class EvrivoHandler extends Handler {

		public EvrivoHandler(Looper looper) {
			super(looper);
		}

		/**
		 * Set by getDictionary when nothing matched and the default was used; the word lookup may
		 * then also search the default's pair.
		 */
		boolean defaultDict;
		boolean error;

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Missing keys would read as 0 or null, but createDictionaryMessage always stores
			// dictId and wordId, using -1 when the request had none.
			int dictId = msg.getData().getInt("dictId");
			String dir = msg.getData().getString("dir");
			int id = msg.getData().getInt("wordId");
			String word = msg.getData().getString("word");
			// Null when the request action has no known suffix.
			String answerAction = getAnswerIntent(msg.getData().getString("action"));
			// Cleared for each message, because getDictionary only ever sets it.
			defaultDict = false;
			switch (msg.what) {
			// Reached through sendError: obj carries the reply action and arg1 the code, sent as a
			// decimal string, so ERROR_PARAM arrives as "1".
			case GET_ERROR:
				String action = (String) msg.obj;
				int errCode = msg.arg1;
				Intent errorIntent = new Intent(action);
				errorIntent.putExtra("error", Integer.toString(errCode));
				sendBroadcast(errorIntent);
				break;
			case GET_INFO:
				// GET_INFO and GET_ALL_INFO both land here; a request without a language extra
				// gets English texts.
				String lang = (String) msg.obj;
				if (lang == null){
					lang = "en";
				}
				int code = Language.fromCode(lang).getCode();
				// Always describes the default dictionary and, if present, its pair, under two
				// fixed keys; the reply lists the keys in names and carries one bundle per key.
				dict = bundle.getDefault();
				HashMap<String, DictionaryInfo> map = new HashMap<String, DictionaryInfo>(2);
				map.put("com.evrivo.almawrid.arabic_english.1", fillDictInfo(dict, code));
				if (dict.hasPair()) {
					map.put("com.evrivo.almawrid.arabic_english.2", fillDictInfo(dict.getPair(), code));
				}
				Intent i = new Intent(answerAction);
				i.putExtra("names", map.keySet().toArray(new String[map.keySet().size()]));
				for (String name : map.keySet()) {
					i.putExtra(name, map.get(name).toBundle());
				};
				sendBroadcast(i);
				break;
			case GET_ARTICLE:
				String type = msg.getData().getString("type");
				// Needs a content type of text/plain or text/html and either a word or an article
				// id.
				if (!isCorrectParam(word, type, id)) {
					sendError(answerAction, ERROR_PARAM);
					break;
				}
				dict = getDictionary(dictId, dir);
				// -1 means look up by word; any other id must index the chosen dictionary, so with
				// 500 words ids 0 to 499 pass and 500 fails.
				if ((id >= dict.getNumberOfWords() || id < 0) && id != -1) {
					// params not correct
					sendError(answerAction, ERROR_PARAM);
					break;
				} else {
					if (word != null){
						word = word.trim();
					}
					// Finds the item by id, or by word when id is -1; with the default dictionary
					// the search may also match in its pair.
					WordItem item = getDefaultWordItem(word, id);
					if (item != null) {
						// The item may come from the pair, so switch to the dictionary that owns
						// it before translating.
						if (defaultDict) {
							dict = bundle.get(item.getDictId());
						}
						// No id and no morphology means the word was not found: reply with
						// ERROR_WORD_NOT_FOUND plus up to MAX_COUNT suggestions from the fuzzy
						// filter as data.
						if (item.getWordId() == -1 && item.getMorpho() == null) {
							error = false;
							try {
								Dictionary fuzzy = dict.getFuzzyFilter(
										item.getWord(),
										DISTANCE, MAX_COUNT);
								int count = fuzzy.getNumberOfWords();
								ArrayList<String> words = new ArrayList<String>(count);
								for (int j = 0; j < count; j++) {
									words.add(fuzzy.getWord(j));
								}
								i = new Intent(answerAction);
								i.putExtra("error", Integer.toString(ERROR_WORD_NOT_FOUND));
								i.putStringArrayListExtra("data", words);
								sendBroadcast(i);
							} catch (sldExceptionResource e) {
								error = true;
							} catch (sldExceptionInternal e) {
								error = true;
							}
							if (error){
								sendError(answerAction, ERROR_ENGINE);
							}
						} else {
							// The item is published to ClientState before translating, and each
							// result is read from ClientState.translation right after its
							// translateWord call.
							item.setSupportedLink(false);
							item.setShowTitle(true);
							ClientState.setTranslatedItem(item);
							// One entry per article linked to the item; type picks the plain or
							// HTML form of each result.
							ArrayList<Integer> listIds = dict.countListArticles(item);
							ArrayList<String> translateArray = new ArrayList<String>(listIds.size());
							if (!item.isMorphoOnly()) {
								for (Integer idWord : listIds) {
									error = false;
									try {
										dict.translateWord(idWord);
									} catch (sldExceptionResource e) {
										error = true;
									} catch (sldExceptionInternal e) {
										error = true;
									}
									// Stops at the first engine failure: only the error is sent,
									// never the articles already translated.
									if (error){
										sendError(answerAction, ERROR_ENGINE);
										return;
									}
									translateArray.add(type.equals("text/plain") ? ClientState.translation
											.getResult().toString() : ClientState.translation
											.getHtmlResult().toString());
								}
							} else {
								// translate morpho only
								translateArray.add(mTranslator.translateMorphology(item));
							}
							// data keeps the order of listIds.
							i = new Intent(answerAction);
							i.putStringArrayListExtra("data", translateArray);
							sendBroadcast(i);
						}
					} else {
						// A null item is reported as an engine error, not a parameter error.
						sendError(answerAction, ERROR_ENGINE);
					}
				}
				break;
			case GET_ARTICLE_NAME:
				error = false;
				dict = getDictionary(dictId, dir);
				String result = null;
				// Unlike GET_ARTICLE, -1 is rejected here, since a name needs a real index.
				if ((id >= dict.getNumberOfWords() || id < 0)) {
					// params not correct
					sendError(answerAction, ERROR_PARAM);
					break;
				} else {
					try {
						result = dict.getWord(id);
					} catch (sldExceptionResource e) {
						error = true;
					} catch (sldExceptionInternal e) {
						error = true;
					}
					if (error){
						sendError(answerAction, ERROR_ENGINE);
						break;
					}
					i = new Intent(answerAction);
					i.putExtra("data", result);
					sendBroadcast(i);
				}
				break;
			case FIND_ARTICLES:
				dict = getDictionary(dictId, dir);
				if (word == null) {
					// params not correct
					sendError(answerAction, ERROR_PARAM);
					break;
				} else {
					word = word.trim();
					// Always looks up by word, passing -1 as id, so any articleId in the request
					// is ignored.
					WordItem item = getDefaultWordItem(word, -1);
					if (item != null) {
						if (defaultDict) {
							dict = bundle.get(item.getDictId());
						}
						ArrayList<Integer> list;
						list = dict.countListArticles(item);
						i = new Intent(answerAction);
						// Replies with the article ids for the word, the same list GET_ARTICLE
						// would translate.
						i.putIntegerArrayListExtra("data", list);
						sendBroadcast(i);
					} else {
						sendError(answerAction, ERROR_ENGINE);
					}
				}
			}
		}

		/**
		 * Searches the pair only when getDictionary fell back to the default, so getDictionary
		 * must run first within the same message.
		 */
		private WordItem getDefaultWordItem(String word, int id){
			WordItem item = null;
			if (defaultDict){
				item = dict.fillItemOrPair(word, id, true);
			}
			else {
				item = dict.fillItem(word, id, true);
			}
			return item;
		}
		
		/**
		 * Picks by dictId, else by dir such as en-ar split into two language names, else the
		 * default; whenever neither finds a dictionary, or dir has other than two parts, the
		 * default is used and defaultDict set.
		 */
		private Dictionary getDictionary(int dictId, String dir) {
			Dictionary d = null;
			if (dictId != -1) {
				d = bundle.get(dictId);
			} else if (dir != null) {
				String[] langs = dir.split("-");
				if (langs.length == 2) {
					d = bundle.get(new Direction((Language.fromName(langs[0])).getCode(), Language.fromName(langs[1]).getCode()));
				}
			}
			if (d == null) {
				d = bundle.getDefault();
				defaultDict = true;
			}
			return d;
		}

		/**
		 * Posted rather than sent straight out, so the error reply passes through the GET_ERROR
		 * case after the current message finishes.
		 */
		private void sendError(String action, int errorCode){
			sendMessage(Message.obtain(this, GET_ERROR, errorCode, 0, action));
		}
		
		/**
		 * Texts come from the engine info in the requested language code; actionName is fixed to
		 * this package.
		 */
		private DictionaryInfo fillDictInfo(Dictionary dict, int code) {
			DictionaryInfo dictInfo = new DictionaryInfo();
			IDictionaryInfo info = dict.getInfo();
			dictInfo.actionName = "com.evrivo.almawrid.arabic_english";
			dictInfo.author = info.getText(code, 9);
			dictInfo.dictId = info.getDictID();
			dictInfo.dictName = info.getText(code, 2);
			dictInfo.direction = dict.getDirection().getFullForm();
			dictInfo.numberOfArticles = info.getNumberOfWords();
			dictInfo.shortName = info.getText(code, 3);
			dictInfo.version = dict.getVersion();
			dictInfo.webUrl = info.getText(code, 10);
			return dictInfo;
		}

	}

	private EvrivoHandler mHandler;
	/**
	 * Error codes, broadcast as strings in the error extra of a reply.
	 */
	private static final int ERROR_PARAM = 1;
	private static final int ERROR_ENGINE = 2;
	private static final int ERROR_BASE = 3;
	private static final int ERROR_WORD_NOT_FOUND = 4;
	/**
	 * Message codes for the handler; GET_ERROR is internal and has no request action.
	 */
	private static final int GET_INFO = 1;
	private static final int GET_ARTICLE = 2;
	private static final int GET_ERROR = 3;
	private static final int GET_ARTICLE_NAME = 4;
	private static final int FIND_ARTICLES = 5;
	/**
	 * Limits passed to getFuzzyFilter when a word is not found.
	 */
	private static final int DISTANCE = 1;
	private static final int MAX_COUNT = 10;
	/**
	 * Its getCurrentDict override returns the dict field, so it works with whatever dictionary the
	 * handler last chose.
	 */
	private Translation mTranslator = null;
	private sldTranslatorListener[] listeners;
	/**
	 * Shared by the handler and mTranslator; written on the handler thread for each request.
	 */
	public Dictionary dict;
	/**
	 * Null until loading succeeds; onStart retries postInit while it stays null.
	 */
	private Bundle bundle;

	public EvrivoService() {
		super();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		postCreate();
	}

	private void postCreate() {
		// All requests run on this one thread, one at a time, in arrival order.
		HandlerThread thread = new HandlerThread("evrivo thread");
		thread.start();
		mHandler = new EvrivoHandler(thread.getLooper());
		postInit();
	}

	/**
	 * Builds the translator and listeners, then loads the bundle and reports whether it loaded;
	 * onStart calls it again after a failed load.
	 */
	private boolean postInit(){
		mTranslator = new Translation(this) {
			@Override
			protected Dictionary getCurrentDict() {
				return dict;
			}
		};
		boolean accesAllowWhitBuy = false;
		// The access flag is true only in buy mode when the cached license check allows access.
		if (Start.isBuyMode(this)) {
			if (EvrivoLicenseChecker.getLicenseChecker(getBaseContext()).allowAccessFromCache()) {
				accesAllowWhitBuy = true;
			}
		}
		listeners = Start
				.createTranslationListeners(this, mTranslator, accesAllowWhitBuy);
		// Client state, web width and the phonetic renderer are set up only when not already
		// launched.
		if (!ClientState.isLaunch()) {
			ClientState.loadFromXml(Start.getClientStatePreferences(this));
			ClientState.setWebWidth(getWidth());
			PhoneticRenderer.createRenderer(this);
		}
		// run() is called directly, so loading finishes on the calling thread before getBundle is
		// read.
		StartThread start = new StartThread(this, listeners);
		start.run();
		bundle = start.getBundle();
		return bundle == null ? false : true;
	}

	/**
	 * Display width in pixels, stored as the web width.
	 */
	private int getWidth() {
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		return wm.getDefaultDisplay().getWidth();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		// A restart by the system brings no intent, and a start without an action asks nothing
		if (intent == null || intent.getAction() == null)
			return;
		// Loads again when the earlier load failed; if it still fails, the caller gets ERROR_BASE
		// on its reply action, or nothing when the action is unknown.
		if (bundle != null || postInit()) {
			handleCommand(intent);
		} else {
			// create error answer
			String answerAction = getAnswerIntent(intent.getAction());
			if (answerAction != null){
				mHandler.obtainMessage(GET_ERROR, ERROR_BASE, 0, answerAction).sendToTarget();
			}
		}
	}

	/**
	 * Actions are this package name plus a Command name; any other action is dropped without a
	 * reply.
	 */
	private void handleCommand(Intent intent) {
		Message message;
		String action = intent.getAction();
		if (action.equals("com.evrivo.almawrid.arabic_english" + "." + Command.GET_INFO)
				|| action.equals("com.evrivo.almawrid.arabic_english" + "." + Command.GET_ALL_INFO)) {
			String lang = intent.getStringExtra("language");
			message = createGetInfoMessage(lang, action);
			mHandler.sendMessage(message);
		} else if (action.equals("com.evrivo.almawrid.arabic_english" + "."
				+ Command.GET_ARTICLE)) {
			message = createMessageFromIntent(intent, GET_ARTICLE, action);
			mHandler.sendMessage(message);
		} else if (action.equals("com.evrivo.almawrid.arabic_english" + "."
				+ Command.GET_ARTICLE_NAME)) {
			message = createMessageFromIntent(intent, GET_ARTICLE_NAME, action);
			mHandler.sendMessage(message);
		} else if (action.equals("com.evrivo.almawrid.arabic_english" + "."
				+ Command.FIND_ARTICLES)) {
			message = createMessageFromIntent(intent, FIND_ARTICLES, action);
			mHandler.sendMessage(message);
		}
	}

	private Message createMessageFromIntent(Intent intent, int command, String action) {
		String word = intent.getStringExtra("word");
		String type = intent.getStringExtra("contentType");
		// -1 marks an absent articleId or dictId for the handler.
		int id = intent.getIntExtra("articleId", -1);
		int dictId = intent.getIntExtra("dictId", -1);
		String dir = intent.getStringExtra("dir");
		return createDictionaryMessage(command, word, type, id, dictId, dir, action);
	}

	/**
	 * With text/html, word null and id 5 it passes; with text/plain, word null and id -1 it fails.
	 */
	private boolean isCorrectParam(String word, String type, int id) {
		if (type == null
				|| !(type.equals("text/plain") || type.equals("text/html"))
				|| (word == null && id == -1)) {
			return false;
		}
		return true;
	}

	/**
	 * The language travels in obj, while the other commands use the data bundle.
	 */
	private Message createGetInfoMessage(String lang, String action) {
		Message message = new Message();
		message.what = GET_INFO;
		message.obj = lang;
		message.getData().putString("action", action);
		return message;
	}

	private Message createDictionaryMessage(int command, String word, String type,
			int id, int dictId, String dir, String action) {
		Message message = new Message();
		message.what = command;
		android.os.Bundle data = message.getData();
		data.putString("word", word);
		data.putString("type", type);
		data.putInt("wordId", id);
		data.putInt("dictId", dictId);
		data.putString("dir", dir);
		data.putString("action", action);
		return message;
	}

	/**
	 * Matches by suffix and returns null for anything else; no suffix ends with another, so the
	 * order of checks does not change the result.
	 */
	private String getAnswerIntent(String command) {
		String result = null;
		if (command != null) {
			if (command.endsWith("GET_INFO")) {
				result = "com.paragon.evrivo.action.RECEIVE_INFO";
			} else if (command.endsWith("GET_ALL_INFO")) {
				result = "com.paragon.evrivo.action.RECEIVE_ALL_INFO";
			} else if (command.endsWith("GET_ARTICLE")) {
				result = "com.paragon.evrivo.action.RECEIVE_ARTICLE";
			} else if (command.endsWith("GET_ARTICLE_NAME")) {
				result = "com.paragon.evrivo.action.RECEIVE_ARTICLE_NAME";
			} else if (command.endsWith("FIND_ARTICLES")) {
				result = "com.paragon.evrivo.action.RECEIVE_FIND_ARTICLES";
			}
		}
		return result;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops the worker thread; messages still queued are dropped.
		mHandler.getLooper().quit();
	}
	
}
