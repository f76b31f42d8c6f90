/*
 * Screen for two size settings: the font size of a WebView preview as a CSS percent, 50 to 270
 * with default 124, and a TextView text size, 12 to 30 with default 22. Each SeekBar's progress is
 * an offset from its minimum, so its max is the width of the range. Moving a bar only updates its
 * own preview, and onPause writes both current values to the default SharedPreferences and to
 * ClientState.
 */
package com.evrivo.settings;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.evrivo.almawrid.arabic_english.ClientState;
import com.evrivo.almawrid.arabic_english.R;
import com.evrivo.ui.ThemeActivity;

public class PreferenceFontActivity extends ThemeActivity implements OnSeekBarChangeListener {
	/**
	 * A CSS percentage for the preview, not a pixel size.
	 */
	public static final int DEFAULT_FONT = 124;
	public static final int DEFAULT_TEXT = 22;
	public static final String KEY_TEXT = "text_size";
	public static final String KEY_FONT = "font_size";

	private static final int MINIMUM_FONT_SIZE = 50;
	private static final int MAXIMUM_FONT_SIZE = 270;
	private static final int MINIMUM_TEXT_SIZE = 12;
	private static final int MAXIMUM_TEXT_SIZE = 30;

	private SharedPreferences pref;
	/**
	 * Read only to set the starting progress and previews; the saved values always come from the
	 * bars.
	 */
	private int mOldFontSize, mOldTextSize;
	private WebView mWeb;
	private SeekBar mSeekBar, mSeekBarTheme;
	private TextView mTextViewTheme;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.settings_font_title);
		setContentView(R.layout.preference_font_layout);
		init();
	}
	
	private void init(){
		pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		mOldFontSize = pref.getInt(KEY_FONT, DEFAULT_FONT);
		mOldTextSize = pref.getInt(KEY_TEXT, DEFAULT_TEXT);
		
		mSeekBar = (SeekBar)findViewById(R.id.seekbar);
		// Example: max is 220; a stored 124 becomes progress 74, and saving turns 74 plus 50 back
		// into 124. SeekBar clamps a stored value outside the range.
		mSeekBar.setMax(MAXIMUM_FONT_SIZE-MINIMUM_FONT_SIZE);
		mSeekBar.setProgress(mOldFontSize-MINIMUM_FONT_SIZE);
		mSeekBar.setVisibility(View.VISIBLE);
		
		mSeekBarTheme = (SeekBar)findViewById(R.id.seekbar_theme);
		mSeekBarTheme.setMax(MAXIMUM_TEXT_SIZE-MINIMUM_TEXT_SIZE);
		// Max is 18; a stored 22 becomes progress 10.
		mSeekBarTheme.setProgress(mOldTextSize-MINIMUM_TEXT_SIZE);
		mSeekBarTheme.setVisibility(View.VISIBLE);
		mWeb = (WebView)findViewById(R.id.webFontExample);
		mTextViewTheme = (TextView)findViewById(R.id.text_theme);
		
		mSeekBar.setOnSeekBarChangeListener(this);
		mSeekBarTheme.setOnSeekBarChangeListener(this);
		
		// The listeners are attached after setProgress, so no callback draws the first previews;
		// they are drawn here directly.
		setFontSize(mOldFontSize);
		setTextSize(mOldTextSize);
	}
	
	private void setFontSize(int size){
		// The whole HTML is rebuilt and reloaded on every progress change of the font bar.
		mWeb.loadDataWithBaseURL("fake:/translation", createHtml(size), "text/html", "UTF-8", null);
	}
	
	private void setTextSize(int size){
		// TextView.setTextSize(float) treats the value as scaled pixels.
		mTextViewTheme.setTextSize(size);
	}
	
	private void saveFont(){
		SharedPreferences.Editor edit = pref.edit();
		int fontSize = mSeekBar.getProgress() + MINIMUM_FONT_SIZE;
		edit.putInt(KEY_FONT, fontSize);
		// commit writes synchronously before ClientState is updated.
		edit.commit();
		ClientState.setFontSize(fontSize);
	}
	
	private void saveText(){
		SharedPreferences.Editor edit = pref.edit();
		int textSize = mSeekBarTheme.getProgress() + MINIMUM_TEXT_SIZE;
		edit.putInt(KEY_TEXT, textSize);
		edit.commit();
		ClientState.setTextSize(textSize);
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Both bars share this listener; the view id picks which preview to update.
		switch (seekBar.getId()) {
		case R.id.seekbar:
			setFontSize(MINIMUM_FONT_SIZE + progress);
			break;
		case R.id.seekbar_theme:
			setTextSize(MINIMUM_TEXT_SIZE + progress);
			break;
		default:
			break;
		}
		
	}
	
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {}
	
	/**
	 * The same percent sizes h1, p and the custom PS element, and colours come from string
	 * resources; -webkit-text-size-adjust none stops the WebView rescaling text. Example: 124
	 * gives "font-size: 124%;".
	 */
	private String createHtml(int percent){
		StringBuilder sb = new StringBuilder();
		Resources res = getResources();
		sb.append("<html><head>")
		.append("<style>html" +
				"{-webkit-text-size-adjust: none;}")
		.append("H1 {\n font-size: ")
		.append(percent)
		.append("%;")
		.append("color: ")
		.append(res.getString(R.string.colorH))
		.append(";\n}")
		.append("P {\n font-size: ")
		.append(percent)
		.append("%;")
		.append("color: ")
		.append(res.getString(R.string.colorP))
		.append(";\n}")
		.append("PS {\n font-size: ")
		.append(percent)
		.append("%;")
		.append("color: ")
		.append(res.getString(R.string.colorPS))
		.append(";")
		.append("font-style:italic;")
		.append("\n}")
		.append("</style></head>");
		
		sb.append("<body>");

		sb.append("<h1>")
		.append(res.getString(R.string.settings_example_header))
		.append("</h1>");
		
		sb.append("<p>")
		.append(res.getString(R.string.settings_example_text))
		.append("</p>");

		sb.append("<PS>")
		.append(res.getString(R.string.settings_example_phonetic))
		.append("</PS>");

		sb.append("</body></html>");
		return sb.toString();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Both values are saved on every pause, even when neither bar moved.
		saveFont();
		saveText();
	}
}
