// Stand-in for IPenreaderInput of the handwriting input library (com.input.PenNative), which is not
// served by any package registry: the calls the pen reader makes into the app.
package com.input.PenNative;

import android.view.MotionEvent;

public interface IPenreaderInput {

	public void dispatchTouchEvent(MotionEvent event);

	public String getLanguageIsoCode();

	public int hasWord(String word);

	public int hasWordsStartingWith(String wordPart, boolean isSetEnd);

	public void informListBegsEnd();

	public void callPenReaderSettings();
}
