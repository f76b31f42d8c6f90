/*
 * Shows text passed in through the intent with listed words turned into tappable links, and the
 * translation of the current word in a WebView below it. onCreate takes the full text from the
 * "word" extra and the words from the "list" extra, and makes the first listed word current. A
 * ClipTask then builds the linked text off the UI thread before init shows it and translates that
 * word. Tapping a link makes its word current, re-translates it and moves the orange highlight
 * there. A single tap on the translation passes the current word to runTranslation. spannString,
 * firstSpan and currentWord are shared between these handlers.
 */
package com.evrivo.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.BackgroundColorSpan;
import android.text.style.TextAppearanceSpan;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evrivo.almawrid.arabic_english.ClientState;
import com.evrivo.almawrid.arabic_english.Dictionary;
import com.evrivo.almawrid.arabic_english.ITranslationProgress;
import com.evrivo.almawrid.arabic_english.Launcher;
import com.evrivo.almawrid.arabic_english.R;
import com.evrivo.almawrid.arabic_english.EvriVoApplication;
import com.evrivo.almawrid.arabic_english.ThemeManager;
import com.evrivo.almawrid.arabic_english.Utils;
import com.evrivo.almawrid.arabic_english.WordItem;
import com.evrivo.almawrid.arabic_english.translation.builder.BaseBuilder;

import java.util.ArrayList;

public class ClipboardActivity extends ThemeActivity {
	/**
	 * Base URL, encoding and MIME type used by append to load translation HTML into the WebView.
	 */
	public static final String BASE = "fake:/translation";
	public static final String ENCODING = "UTF-8";
	public static final String MIME_TYPE = "text/html";

	TextView textView;
	WebView translate;
	/**
	 * Word whose translation is shown; link taps and the WebView's single tap both use it.
	 */
	String currentWord;
	/**
	 * Built by ClipTask and reused by span clicks and after configuration changes.
	 */
	private SpannableStringBuilder spannString;
	/**
	 * Highlight on the first matched word, removed on the first touch of the text view.
	 */
	private Object firstSpan;
	/**
	 * One shared instance, so setting it on a new range moves the highlight instead of adding
	 * another.
	 */
	private Object colorSpanObject = new BackgroundColorSpan(Color.rgb(255,
			146, 0));
	private Dictionary dict;
	LinearLayout parentWeb;
	private ImageButton mBtnInfo;
	
	/**
	 * Characters that count as word boundaries when matching listed words in the text.
	 */
	private static final String DELIM_CHARS =" .,!?;:()~/[]<>";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.clipboard_dialog_body);
		Context app = getApplicationContext();
		// Other applications start it, so the bases may not be open yet.
		final Launcher launcher = ((EvriVoApplication) app).getLauncherIfNotOpened(this);
		dict = launcher.getDictionary();
		initView(dict, true);
		Intent startIntent = getIntent();
		String body = startIntent.getStringExtra("word");
		ArrayList<String> list = startIntent
				.getStringArrayListExtra("list");
		// The list extra must contain at least one word, or this throws.
		currentWord = list.get(0);
		new ClipTask(body, list).execute();
	}

	private void init(SpannableStringBuilder spann) {
		textView.setText(spann);
		// Returns false so the touch still reaches LinkMovementMethod and link clicks keep
		// working.
		textView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (firstSpan != null) {
					spannString.removeSpan(firstSpan);
					textView.setText(spannString);
					firstSpan = null;

				}
				return false;
			}
		});
		translate(translate, currentWord);
	}

	/**
	 * Binds views and listeners. It is called again after a configuration change because
	 * setContentView replaces the views.
	 */
	private void initView(final Dictionary dictionary, final boolean doMorpo) {
		textView = (TextView) findViewById(R.id.text);
		textView.setMovementMethod(LinkMovementMethod.getInstance());
		translate = (WebView) findViewById(R.id.translate);
		parentWeb = (LinearLayout) findViewById(R.id.parentWeb);
		mBtnInfo = (ImageButton) findViewById(R.id.clip_btn_info);
		mBtnInfo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showHelpDialog();
			}
		});

		TextView textTitle = (TextView) findViewById(android.R.id.title);
		textTitle.setText(R.string.clip_dialog_title);
		
		final GestureDetector detector = new GestureDetector(this,
				new GestureDetector.OnGestureListener() {

					@Override
					public boolean onDown(MotionEvent e) {
						return false;
					}

					@Override
					public void onShowPress(MotionEvent e) {

					}

					// A single tap on the translation sends currentWord to runTranslation.
					@Override
					public boolean onSingleTapUp(MotionEvent e) {
						runTranslation(dictionary, currentWord, doMorpo);
						return false;
					}

					@Override
					public boolean onScroll(MotionEvent e1, MotionEvent e2,
							float distanceX, float distanceY) {

						return false;
					}

					@Override
					public void onLongPress(MotionEvent e) {
					}

					@Override
					public boolean onFling(MotionEvent e1, MotionEvent e2,
							float velocityX, float velocityY) {

						return false;
					}
				});

		// Every touch feeds the detector and then goes to parentWeb. Returning parentWeb's result
		// means the WebView handles the touch itself only when parentWeb does not consume it.
		translate.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {

				detector.onTouchEvent(event);
				return parentWeb.onTouchEvent(event);

			}
		});
	}

	private void showHelpDialog() {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.clip_dialog_title);
		builder.setMessage(R.string.clip_help);
		builder.setNegativeButton(R.string.shdd_register_dialog_ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();

					}
				});

		builder.create().show();

	}

	/**
	 * Matches listed words in order. Each search starts after the previous match, so the list is
	 * expected in the order the words appear in source.
	 */
	private SpannableStringBuilder getSpannedText(String source,
			ArrayList<String> list) {

		SpannableStringBuilder sb = new SpannableStringBuilder();
		sb.append(source);
		int pos = 0;
		for (String str : list) {
			pos = addSubSpann(str, source, pos, sb);
		}
		return sb;
	}

	/**
	 * Returns the index just past the accepted match, or -1 when none is found. A match inside a
	 * longer word is skipped and the search recurses past it. For source "concat cat" and str
	 * "cat", index 3 follows 'n', so the search resumes at 6. It finds index 7, bounded by a space
	 * and the string end, spans 7 to 10 and returns 10. A -1 return makes the next indexOf start
	 * from 0 again.
	 */
	private int addSubSpann(String str, String source, int pos,
			SpannableStringBuilder sb) {
		int i = source.indexOf(str, pos);
		int length = str.length();
		if (i != -1) {
			if (!isRightWord(source, i, length)) {
				i =  addSubSpann(str, source, i + length, sb);
			}else{
			addSpann(sb, i, str);
			i += length;
			}
		}
		return i;
	}

	/**
	 * The start and end of the text count as boundaries; otherwise both neighbouring characters
	 * must be in DELIM_CHARS.
	 */
	private boolean isRightWord(String source, int i, int length) {
		boolean result = true;
		if(i>0){
			result = result && DELIM_CHARS.indexOf(source.charAt(i - 1))!=-1;
		}
		if(i+length<source.length()){
			result = result && DELIM_CHARS.indexOf(source.charAt(i + length))!=-1;
		}
		return result;
	}

	/**
	 * Every match gets large text and a link span that records its start offset; only the first
	 * match also gets the highlight.
	 */
	private void addSpann(SpannableStringBuilder sb, int i, String item) {
		int end = i + item.length();
		if (firstSpan == null) {
			firstSpan = new BackgroundColorSpan(Color.rgb(255, 146, 0));
			sb.setSpan(firstSpan, i, end,
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		sb.setSpan(new TextAppearanceSpan(this,
				android.R.style.TextAppearance_Large), i, end,
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		sb.setSpan(new MyURLSpan(item, i), i, end,
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	}

	/**
	 * Starts a translation through the launcher. The progress callback loads the builder's HTML
	 * into the WebView when finish is called.
	 */
	private void translate(final WebView mWebView, String word) {
		Context app = getApplicationContext();
		final Launcher launcher = ((EvriVoApplication) app).getLauncher();
		ITranslationProgress progress = new ITranslationProgress() {

			private boolean finished = true;
			private BaseBuilder builder;

			@Override
			public boolean analize() {
				return false;
			}

			@Override
			public void start() {
				finished = false;
			}

			@Override
			public void finish() {
				finished = true;
				// Relies on setTranslationTarget having been called before finish. The builder is
				// cleaned after its HTML is taken.
				append(mWebView, builder.getHtmlResult());
				builder.clean();
			}

			@Override
			public void setTranslationTarget(BaseBuilder b) {
				builder = b;
			}

			@Override
			public void setChunksToGo(int chunksToGo) {

			}

			@Override
			public void setChunksPerSecondWeight(long chunksPerSecondWeight) {

			}

			@Override
			public void setChunksPerSecond(double chunksPerSecond) {

			}

			@Override
			public boolean isFinished() {

				return finished;
			}

			@Override
			public int getChunksToGo() {
				return 0;
			}

			@Override
			public long getChunksPerSecondWeight() {
				return 0;
			}

			@Override
			public double getChunksPerSecond() {
				return 0;
			}
		};

		launcher.trnaslate(word, progress);
	}

	private void append(final WebView mWeb, final String str) {
		mWeb.loadDataWithBaseURL(BASE, str, MIME_TYPE, ENCODING, null);
	}

	/**
	 * When Utils.hasTranslate reports no translation, stores the word in ClientState and returns
	 * false. Otherwise it hands the item to Utils.runTranslateItem and returns true. A null body
	 * also returns true.
	 */
	private boolean runTranslation(Dictionary dictionary, String body,
			boolean doMorpo) {
		if (body != null) {
			WordItem item = dictionary.fillItemOrPair(body, -1, doMorpo);
			if (!Utils.hasTranslate(this, item, dictionary)) {
				ClientState.setWordForTranslation(body);
				return false;
			}
			Log.d("EvriVo", getClass().getSimpleName()
					+ ": translate Clipboard");
			Utils.runTranslateItem(this, item);
		}
		return true;
	}

	/**
	 * Link whose URL is the matched word, plus its offset in the text so the highlight can be
	 * moved to it.
	 */
	private class MyURLSpan extends URLSpan {
		private int start = 0;

		public MyURLSpan(String url, int start) {
			super(url);
			this.start = start;
		}

		public int getStartSpann() {
			return start;
		};

		/**
		 * Draws links in the clip text colour, bold and underlined, instead of the default link
		 * style.
		 */
		@Override
		public void updateDrawState(TextPaint ds) {
			ds.setColor(getResources().getColor(R.color.clip_text_color));
			ds.setFakeBoldText(true);
			ds.setUnderlineText(true);
		}

		@Override
		public void onClick(View widget) {
			// Tapping the word already shown does nothing.
			if((currentWord == null) || (!currentWord.equals(getURL()))){
				currentWord = getURL();
				translate(translate, currentWord);

				int startSpan = getStartSpann();
				int endSpan = startSpan + currentWord.length();

				spannString.removeSpan(colorSpanObject);
				spannString.setSpan(colorSpanObject, startSpan, endSpan,
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				textView.setText(spannString);
			}

		}
	}

	private class ClipTask extends AsyncTask<Void, Void, SpannableStringBuilder> {
		private String word;
		private ArrayList<String> words;

		public ClipTask(String word, ArrayList<String> words) {
			super();
			this.word = word;
			this.words = words;

		}

		@Override
		protected SpannableStringBuilder doInBackground(Void... params) {
			// Assigns the shared field from the background thread; init reads it later on the UI
			// thread.
			spannString = getSpannedText(word, words);
			return spannString;
		}

		@Override
		protected void onPostExecute(SpannableStringBuilder result) {
			super.onPostExecute(result);
			init(result);

		}
	}

	/**
	 * Rebuilds the layout in place instead of restarting the activity, then re-shows the existing
	 * spannString and re-translates currentWord.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		ThemeManager.applyTheme(this);
		setContentView(R.layout.clipboard_dialog_body);
		initView(dict, true);
		init(spannString);
	}

}
