// Stand-in for PenReaderView of the handwriting input library (com.application.PenReaderInApp),
// which is not served by any package registry. It is a plain translucent pad with no handwriting
// recognition: touches go on to the app through IPenreaderInput, and a word handed to enterText
// goes into the edit text it is given, where the library puts a word it has recognised.
package com.application.PenReaderInApp;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.input.PenNative.IPenreaderInput;

public class PenReaderView extends View {
	private final IPenreaderInput mInput;
	private EditText mExternalEditText;

	public PenReaderView(Context context, IPenreaderInput input, String dataPath, boolean option, int spaceIconId, int hideIconId) {
		super(context);
		mInput = input;
		setBackgroundColor(0x403377cc);
	}

	public void setExternalEditText(EditText editText) {
		mExternalEditText = editText;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		mInput.dispatchTouchEvent(event);
		return true;
	}

	/**
	 * Puts the word in place of the edit text's selection.
	 */
	public void enterText(CharSequence word) {
		mExternalEditText.getText().replace(mExternalEditText.getSelectionStart(), mExternalEditText.getSelectionEnd(), word);
	}
}
