/*
 * Shows translation HTML in a WebView and turns clicks on custom link schemes (dict, link, info,
 * sound, image, table, mailto, http) into new translations, sound playback or other activities.
 * Pages passed to append load under the BASE URL. When such a page finishes while the history
 * index is 0, the item held in ClientState is added to a HistorySimple. backHistory and
 * forwardHistory move that index and replay stored items through the Launcher. A ProgressHandler
 * turns TRANSLATION_FINISHED into a show request one second later, which a hide message cancels.
 */
package com.evrivo.almawrid.arabic_english;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evrivo.almawrid.arabic_english.translation.builder.BaseBuilder;

import java.net.URLDecoder;
import java.util.List;

public class WindowTranslate implements ITranslationTarget {

	public static final String ENCODING = "UTF-8";
	public static final String MIME_TYPE = "text/html";
	/**
	 * Only content loaded through append carries this base URL, and onPageFinished acts only on
	 * pages whose URL starts with it.
	 */
	public static final String BASE = "fake:/translation";
	/**
	 * Message codes handled in ProgressHandler.handleMessage.
	 */
	public final static int TRANSLATION_FINISHED = 0;
	public final static int SHOW_TRANSLATION_PROGRESS = 13;
	public final static int HIDE_TRANSLATION_PROGRESS = 14;
	/**
	 * Result code set on the activity just before it finishes when a printable key is pressed in
	 * non-fuzzy mode.
	 */
	public final static int SIMPLE_TOUCH_FOCUS = 1;
	private Activity ctx;
	private WebView mWeb;
	private Launcher launcher;
	private Handler handler;
	/**
	 * When true, printable keys are not turned into a new search word.
	 */
	private boolean fuzzy;
	/**
	 * Position in history of the page shown; 0 is where new translations are recorded, backHistory
	 * raises it and forwardHistory lowers it.
	 */
	private int currentHistoryIndex = 0;
	private HistorySimple history = new HistorySimple();
	private TranslateActivity.OnPageStatus listenerPage;

	public WindowTranslate(Activity ctx, WebView web, boolean fuzzy) {
		this.ctx = ctx;
		this.mWeb = web;
		this.fuzzy = fuzzy;
		init();
	}

	public void setPageListener(TranslateActivity.OnPageStatus listener) {
		this.listenerPage = listener;
	}

	public void clearHistory() {
		history.clear();
		this.currentHistoryIndex = 0;
	}

	public WebView getWeb() {
		return mWeb;
	}

	@Override
	public void clear() {
		// Stopping first keeps a pending load from replacing the empty page; loadData is given no
		// BASE URL, so onPageFinished records no history for it.
		mWeb.stopLoading();
		mWeb.loadData("", MIME_TYPE, ENCODING);

	}

	@Override
	public void append(String data) {
		mWeb.loadDataWithBaseURL(BASE, data, MIME_TYPE, ENCODING, null);
	}

	private void init() {
		handler = new ProgressHandler(ctx);
		// The launcher performs every translation and sound request made from links and history.
		launcher = ((EvriVoApplication) ctx.getApplication()).getLauncher(ctx);

		mWeb.getSettings().setJavaScriptEnabled(true);
		mWeb.getSettings().setLightTouchEnabled(true);
		mWeb.getSettings().setCacheMode(WebSettings.LOAD_NORMAL);
		mWeb.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);

		mWeb.setFocusable(true);
		mWeb.setFocusableInTouchMode(true);
		mWeb.setWebViewClient(new MyWeb());
		// Returning true consumes long clicks, so the WebView's own long-press handling does not
		// run.
		mWeb.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View arg0) {
				return true;
			}
		});
		mWeb.setOnKeyListener(new View.OnKeyListener() {

			// Returns false in every case, so the WebView still gets the key; in non-fuzzy mode a
			// printable key ends the activity with that one character as the word to translate.
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (event.isPrintingKey()) {
					if (!fuzzy) {
						char c = (char) event.getUnicodeChar();
						String word = String.valueOf(c);
						ClientState.setWordForTranslation(word);
						ctx.setResult(SIMPLE_TOUCH_FOCUS);
						ctx.finish();
					}
				}
				return false;
			}
		});

	}

	public void clearTranslationResult() {
		if (launcher.getCurrentTranslationBuilder() != null) {
			launcher.getCurrentTranslationBuilder().clean();
		}

	}

	/**
	 * Back is off at the last index and forward off at 0: with 3 entries, index 0 gives back on
	 * and forward off, index 2 the reverse, and a single entry disables both.
	 */
	public void prepareMenuItems(MenuItem back, MenuItem forward) {
		back.setEnabled(true);
		forward.setEnabled(true);
		int size = history.getSize();

		if (currentHistoryIndex < 1) {
			if (size == 1) {
				back.setEnabled(false);
				forward.setEnabled(false);
			} else {
				forward.setEnabled(false);
			}
		} else if (currentHistoryIndex == size - 1) {
			back.setEnabled(false);
		} else {
			back.setEnabled(true);
			forward.setEnabled(true);
		}
	}

	public void backHistory() {
		// Moving back raises the index; past the end it is undone, e.g. with 2 entries index 1
		// goes to 2, returns to 1 and nothing loads.
		currentHistoryIndex++;
		if (currentHistoryIndex < this.history.getSize()) {
			getTranslateHistory();
		} else {
			currentHistoryIndex--;
		}
	}

	public void forwardHistory() {
		// Moving forward lowers the index; below 0 it is undone and nothing loads.
		currentHistoryIndex--;
		if (currentHistoryIndex >= 0) {
			getTranslateHistory();
		} else {
			currentHistoryIndex++;
		}
	}

	private void getTranslateHistory() {
		// The page and the builder's result are cleared before replaying; since the index is not
		// 0, onPageFinished will not add the replayed item again.
		clear();
		clearTranslationResult();
		WordItem item = history.getWord(currentHistoryIndex);
		// Items marked as additional info are replayed through translateAddtitle with their
		// dictionary and word ids, others as a whole item.
		if (item.isAdditionalInfo()) {
			launcher.translateAddtitle(item.getDictId(), item.getWordId());
		} else {
			launcher.translateItem(item);
		}
	}

	private void startGC() {
		BaseBuilder builder = launcher.getCurrentTranslationBuilder();
		if (builder != null) {
			// A garbage collection is requested only when the current builder reports canGcRun.
			if (builder.canGcRun()) {
				Log.d("EvriVo", "run gc ++++ ");
				Runtime.getRuntime().gc();
			}
		}
	}

	/**
	 * Posts a synthetic ACTION_DOWN at (0,0) to the given WebView, delivered 600 ms later on the
	 * handler's thread.
	 */
	private void getSimpleTouchFocus(final WebView web, Handler h) {
		h.postDelayed(new Runnable() {
			public void run() {
				web.dispatchTouchEvent(MotionEvent.obtain(1, 1,
						MotionEvent.ACTION_DOWN, 0.f, 0.f, 0));
			}
		}, 600);
	}

	public Handler getHandler() {
		return handler;
	}

	/**
	 * Owns one ProgressDialog built for the given activity; it cannot be cancelled unless
	 * setCancelListener is called.
	 */
	public static class ProgressHandler extends Handler {
		ProgressDialog myProgress;
		Activity ctx;

		public ProgressHandler(Activity context) {
			super();
			this.ctx = context;
			myProgress = new ProgressDialog(context);
			myProgress.setMessage(context
					.getString(R.string.shdd_direction_weit_title));
			myProgress.setIndeterminate(true);
			myProgress.setCancelable(false);
		}

		public void setCancelListener(DialogInterface.OnCancelListener listener) {
			myProgress.setCancelable(true);
			myProgress.setOnCancelListener(listener);
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// The show is delayed by 1000 ms; a HIDE message arriving before then removes it, so
			// the dialog never appears for short work.
			case TRANSLATION_FINISHED:
				sendMessageDelayed(
						obtainMessage(WindowTranslate.SHOW_TRANSLATION_PROGRESS),
						1000);
				break;
			case HIDE_TRANSLATION_PROGRESS:
				removeMessages(WindowTranslate.SHOW_TRANSLATION_PROGRESS);
				// Dismissing is skipped while the activity is finishing.
				if (myProgress != null && myProgress.isShowing()
						&& (!ctx.isFinishing())) {
					myProgress.dismiss();
				}
				break;
			case SHOW_TRANSLATION_PROGRESS:
				// Shows the dialog only when it is not already showing and the activity is not
				// finishing.
				if (myProgress == null
						|| !(myProgress.isShowing() || ctx.isFinishing())) {
					myProgress.show();
				}
				break;
			default:
				super.handleMessage(msg);
			}
		}
	}

	final class MyWeb extends WebViewClient {

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			if (listenerPage != null) {
				listenerPage.onStartLoad();
			}
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning true marks the URL as handled here; schemes not listed fall through with
			// false and the WebView loads them itself.
			boolean res = false;
			boolean reverseDirection = false;
			int dictId = 0;
			Uri ui = Uri.parse(url);
			String schemeType = ui.getScheme();

			// Every scheme except table discards the builder's current result before handling.
			if (!schemeType.equals("table")) {
				clearTranslationResult();
			}

			List<String> pathSegs = ui.getPathSegments();

			// The first path segment is the dictionary id; when it is missing or not a number
			// dictId stays 0, e.g. dict:/3?lang=1#word gives 3.
			try {
				dictId = Integer.parseInt(pathSegs.get(0));
			} catch (Exception e) {
			}

			if (schemeType.equals("dict")) {
				String param = ui.getQueryParameter("lang");
				// Only lang=1 reverses the direction; no parameter keeps the default.
				if (param != null && Integer.valueOf(param) == 1) {
					reverseDirection = param.equals(String.valueOf(1));
				}

				runNewTranslation(URLDecoder.decode(ui.getFragment()),
						reverseDirection, dictId, null);
				res = true;
			} else if (schemeType.equals("sound")) {
				String id = ui.getQueryParameter("id");
				// The sound id comes from the id query parameter and the word from the item in
				// ClientState.
				launcher.playSound(dictId,
						Integer.valueOf(id), ClientState.getTranslatedItem().getWord(),
						null);
				res = true;
			} else if (schemeType.equals("link")) {
				String tag = ui.getQueryParameter("label");
				runNewTranslation(URLDecoder.decode(ui.getFragment()),
						reverseDirection, dictId, tag);
				res = true;
			} else if (schemeType.equals("info")) {
				String tag = ui.getQueryParameter("label");
				runNewTranslationAddTitle(ui, dictId, tag);
				res = true;
			} else if (schemeType.equals("image")) {
				Intent i = new Intent(ctx, WebImage.class);
				i.putExtra("tag", "img");
				Uri tmp = new Uri.Builder().scheme("http")
						.encodedAuthority(ui.getAuthority())
						.encodedPath(ui.getPath()).build();
				i.putExtra("url", tmp.toString());
				ctx.startActivity(i);
				res = true;
			} else if (schemeType.equals("table")) {
				Intent i = new Intent(ctx, WebImage.class);
				i.putExtra("tag", "table");
				// The leading slash of the path is cut off and the rest passed as the url extra.
				String u = ui.getPath().substring(1);
				i.putExtra("url", u);
				ctx.startActivity(i);
				res = true;
			} else if (schemeType.equals("mailto")) {
				Intent emailIntent = new Intent(Intent.ACTION_SENDTO, ui);
				ctx.startActivity(emailIntent);
				res = true;
			} else if (schemeType.equals("http")) {
				// The authority Registration opens the registration dialog; other http links are
				// URL-decoded, lose one trailing slash and go to WindowBuy.getInetAdres.
				if (ui.getAuthority().equals("Registration")) {
					DialogUtils su = DialogUtils.getInstance();
					su.setContext(ctx);
					su.createRegisterDialog();
				} else {
					String urldec = URLDecoder.decode(url);
					if (urldec.endsWith("/")) {
						urldec = urldec.substring(0, urldec.length() - 1);
					}
					WindowBuy.getInetAdres(ctx, urldec);
				}
				res = true;
			}
			return res;
		}

		private void runNewTranslation(String word, boolean reverseDirection,
				int dictId, String linkTag) {
			// prepareHistory gets the old index before it is reset to 0, and index 0 lets
			// onPageFinished record the new word.
			clear();
			history.prepareHistory(currentHistoryIndex);
			currentHistoryIndex = 0;
			launcher.translateWord(word, dictId, reverseDirection, linkTag);
		}

		private void runNewTranslationAddTitle(Uri uri, int dictId,
				String linkTag) {
			// Unlike runNewTranslation, this neither clears the page nor calls prepareHistory.
			currentHistoryIndex = 0;
			launcher.translateAddtitle(dictId, uri.getFragment(), linkTag);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// Pages not under BASE are ignored.
			if (url.startsWith(BASE)) {
				if (listenerPage != null) {
					listenerPage.onFinishLoad();
				}
				WordItem w = ClientState.getTranslatedItem();
				// Only pages reached by a new translation, with index 0, are added; replays from
				// history leave the history unchanged.
				if (w != null && currentHistoryIndex == 0) {
					history.addWord(w);
				}
				startGC();
			}
		}
	}

	public WordItem getEntryPoint() {
		return history.getFirstWord();
	}

}
