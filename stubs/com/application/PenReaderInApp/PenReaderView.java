// Stand-in for PenReaderView of the handwriting input library (com.application.PenReaderInApp),
// which is not served by any package registry. It is a plain view with no handwriting
// recognition: it keeps the edit text it is given and writes nothing into it.
package com.application.PenReaderInApp;

import android.content.Context;
import android.view.View;
import android.widget.EditText;

import com.input.PenNative.IPenreaderInput;

public class PenReaderView extends View {
	private EditText mExternalEditText;

	public PenReaderView(Context context, IPenreaderInput input, String dataPath, boolean option, int spaceIconId, int hideIconId) {
		super(context);
	}

	public void setExternalEditText(EditText editText) {
		mExternalEditText = editText;
	}
}
