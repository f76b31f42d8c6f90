/*
 * Wires the dictionary's search field to the activity: each text change becomes a search word that
 * may switch the translation direction and, while the field has focus, scrolls the word list to
 * it. Enter, D-pad center and Search keys open a translation when the dictionary has one. Losing
 * focus hides the soft keyboard. A KeyboardManager built during construction sets up the input
 * method for the dictionary's language. While the pen reader is attached, touches briefly turn off
 * text-editor mode on the field.
 */
package com.evrivo.almawrid.arabic_english;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.evrivo.view.EditText;

public class WidgetInput{

	private boolean down = false;
	private Start app;
	private EditText windowInput;
	private KeyboardManager mKeyboardManager;
	public static boolean enableSoftKeyboard = false;
	
	public WidgetInput(Start app) {
		this.app = app;
		windowInput = (EditText)app.findViewById(R.id.windowInput);
		init();
	}
	
	public  void setText(String text){
		if (text != null)
			windowInput.setText(text);
			
	}
	public EditText getEditText(){
		return windowInput;
	}

	public void hideSoftKeyboard() {
		if(mKeyboardManager != null)
			mKeyboardManager.hideSoftInputFromWindow(windowInput);
	}
	
	public void showSoftKeyboard() {
		if(mKeyboardManager != null)
			mKeyboardManager.showSoftInputFromWindow(windowInput);
	}


	private void init() {
        mKeyboardManager = new KeyboardManager(app);

        mKeyboardManager.updateInputMethodSettings(
                windowInput, app.getDictionary().getLanguage());

		windowInput.setTypeface(Utils.getTypeFace(app));
		windowInput.setOnTouchListener(new View.OnTouchListener() {
			// Kept in a field so that the same instance can be both posted and cancelled.
			Runnable setIsTextEditorRunnable = new Runnable() {
				public void run() {
					windowInput.setIsTextEditor(true);
				}
			};
			public boolean onTouch(View v, MotionEvent mEvent) {
				if (app.isPenreaderAttach()) {
					EditText customInput = windowInput;
					switch (mEvent.getAction()) {
					case MotionEvent.ACTION_DOWN:
						 // Cancelling the re-enable still pending from an earlier ACTION_UP stops
						 // a quick second touch from turning editor mode back on in the middle of
						 // the gesture. Editor mode returns 100 ms after the finger lifts.
						 customInput.removeCallbacks(setIsTextEditorRunnable);
						 customInput.setIsTextEditor(false);
						break;
					case MotionEvent.ACTION_UP:
						customInput.postDelayed(setIsTextEditorRunnable, 100);
						break;
					}
				}
				// Returning false leaves the touch to the EditText's own handling.
				return false;
			}
		});
		
		windowInput.addTextChangedListener(new TextWatcher() {
			
			public void afterTextChanged(Editable s) {
				String searchWord = TranslationUtils.getWordForSearch(s.toString(), 
						app.getDirection().getFromLang());
				 app.switchDirectionByText(searchWord);
				 // The direction switch happens on every change, including setText while the field
				 // is unfocused; only the scrolling depends on focus.
				 if(windowInput.hasFocus()) app.scrollToWord(searchWord);
			}
			
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});
		
		windowInput.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				
				switch (keyCode) {
				case KeyEvent.KEYCODE_DPAD_CENTER:
				case KeyEvent.KEYCODE_ENTER:
				case KeyEvent.KEYCODE_SEARCH:
					// Only the key-down event acts, so one press does not translate twice.
					if(event.getAction() == KeyEvent.ACTION_DOWN)
					{
						Dictionary dict = app.getDictionary();
						WordItem item = dict.fillItem(((TextView)v).getText().toString(), -1, true);
						// The translation runs only if Utils.hasTranslate accepts the item filled
						// from the current text.
						if(Utils.hasTranslate(app, item, dict))
							Utils.runTranslate(app, ((TextView)v).getText().toString(), dict.getId(), -1);			
					}
					break;
				}
				
				// Returning false lets the EditText still process the key normally.
				return false;
			}
		});
		
		windowInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if (!hasFocus) {
					hideSoftKeyboard();
				}
			}
		});
	}

	public void updateInputMethodSettings() {
		if(mKeyboardManager != null)
			mKeyboardManager.updateInputMethodSettings(
					windowInput, app.getDictionary().getLanguage());
	}

	public void updateInputMethodSettings(EditText input, int lang) {
		if(mKeyboardManager != null)
			mKeyboardManager.updateInputMethodSettings(input, lang);
	}
}
