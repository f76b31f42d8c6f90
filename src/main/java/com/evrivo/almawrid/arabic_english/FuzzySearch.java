package com.evrivo.almawrid.arabic_english;

import android.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;

import com.evrivo.engine.sldExceptionInternal;
import com.evrivo.engine.sldExceptionResource;

/**
 * Search for a misspelt word: the list holds the words within a few edits of the typed one,
 * nearest first, or in pattern mode the words matching it ('*' any letters, '?' one letter). The
 * text is looked up in the direction whose language it is written in. A tap opens the article,
 * which knows it came from here (Utils.runTranslateItem).
 */
public class FuzzySearch extends BaseActivity implements AdapterView.OnItemClickListener {

	private static final int MAX_DEVIATION = 2;
	private static final int MAX_WORDS = 50;

	private static final int MENU_HELP = Menu.FIRST;

	private EditText input;
	private Button fuzzyBtn;
	private Button maskBtn;
	private boolean pattern = false;

	/** The direction searched. */
	private Dictionary dictionary;
	/** The words found in it, null while nothing is searched. */
	private Dictionary found;

	@Override
	protected void onCreate(android.os.Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fuzzy_search);

		launcher = ((EvriVoApplication) getApplication()).getLauncherIfNotOpened(this);
		if (launcher == null || launcher.getDictionary() == null) {
			finish();
			return;
		}
		dictionary = launcher.getDictionary();

		input = (EditText) findViewById(R.id.windowSearch);
		new WidgetBtnBackSpace(this, R.id.btn_backspace, input);
		fuzzyBtn = (Button) findViewById(R.id.btn_fuzzy);
		maskBtn = (Button) findViewById(R.id.btn_mask);
		fuzzyBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setPattern(false);
			}
		});
		maskBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setPattern(true);
			}
		});
		input.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				search();
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});
		getListView().setOnItemClickListener(this);
		setHideKeyboardWithScrolling(input);
		setPattern(false);
	}

	/**
	 * The button of the mode in use is disabled.
	 */
	private void setPattern(boolean pattern) {
		this.pattern = pattern;
		fuzzyBtn.setEnabled(pattern);
		maskBtn.setEnabled(!pattern);
		search();
	}

	private void search() {
		String text = input.getText().toString().trim();
		found = null;
		if (text.length() > 0) {
			if (dictionary.hasPair() && dictionary.testStringForLanguage(text, 0) < dictionary.testStringForLanguage(text, 1))
				dictionary = dictionary.getPair();
			try {
				found = pattern ? dictionary.getPatternFilter(text)
						: dictionary.getFuzzyFilter(text, MAX_DEVIATION, MAX_WORDS);
			} catch (sldExceptionResource e) {
				e.printStackTrace();
			} catch (sldExceptionInternal e) {
				e.printStackTrace();
			}
		}
		final Dictionary words = found;
		setListAdapter(words == null ? null : new Adp(this) {
			@Override
			protected Dictionary getDictionary() {
				return words;
			}

			@Override
			protected EditText getInputWindow() {
				return input;
			}

			@Override
			protected IPlaySound getPlayer() {
				return FuzzySearch.this;
			}
		});
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		WordItem item = dictionary.fillItem(null, found.getOriginalWordId(position), false);
		if (item != null)
			Utils.runTranslateItem(this, item);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, MENU_HELP, 0, R.string.shdd_search_menu_help).setIcon(android.R.drawable.ic_menu_help);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == MENU_HELP) {
			View help = LayoutInflater.from(this).inflate(R.layout.help, null);
			((WebView) help.findViewById(R.id.helpWeb)).loadDataWithBaseURL(null,
					getString(R.string.shdd_search_help), "text/html", "utf-8", null);
			new AlertDialog.Builder(this).setTitle(R.string.shdd_search_menu_help).setView(help)
					.setPositiveButton(R.string.shdd_register_dialog_ok, null).show();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
