// Stand-in for PenReaderView of the handwriting input library (com.application.PenReaderInApp),
// which is not served by any package registry. It is a plain translucent pad with no handwriting
// recognition: it shows the hide icon it is given in its top right corner and a tap there takes the
// pad away; other touches go on to the app through IPenreaderInput; a word handed to enterText goes
// into the edit text it is given, where the library puts a word it has recognised.
package com.application.PenReaderInApp;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.input.PenNative.IPenreaderInput;

public class PenReaderView extends View {
	private final IPenreaderInput mInput;
	private final Drawable mHideIcon;
	private EditText mExternalEditText;

	public PenReaderView(Context context, IPenreaderInput input, String dataPath, boolean option, int spaceIconId, int hideIconId) {
		super(context);
		mInput = input;
		mHideIcon = context.getResources().getDrawable(hideIconId);
		setBackgroundColor(0x403377cc);
	}

	public void setExternalEditText(EditText editText) {
		mExternalEditText = editText;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		mHideIcon.setBounds(w - mHideIcon.getIntrinsicWidth(), 0, w, mHideIcon.getIntrinsicHeight());
	}

	@Override
	protected void onDraw(Canvas canvas) {
		mHideIcon.draw(canvas);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP && mHideIcon.getBounds().contains((int) event.getX(), (int) event.getY()))
			((ViewGroup) getParent()).removeView(this);
		else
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
