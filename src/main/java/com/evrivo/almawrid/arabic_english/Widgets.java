/*
 * Builds and holds the main screen's input widgets: the search field, the pen reader view, the
 * backspace button and the title. The pen reader gets an adapter that hands it the activity as
 * sound player, the list, the dictionary and the search field, and passes its touch events on to
 * the list. Construction does all of this at once and then sets the init flag. releaseWidgets
 * drops the input, backspace and title references and clears that flag.
 */
package com.evrivo.almawrid.arabic_english;

import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.application.PenReaderInApp.PenReaderView;

public class Widgets {
	
	private PenReaderView penreader;
	private WidgetBtnBackSpace backSpace;
	private WidgetTitle title;
	private WidgetInput windowInput;
	private boolean initFlag = false;

	public Widgets(final Start app) {
		init(app);
	}

	private void init(final Start app) {
		// This must be created first, because the adapter's getInput, setExternalEditText and the
		// backspace button all read windowInput.
		windowInput = new WidgetInput(app);		

		String path = Utils.UnzipDatFile(app);

		Log.d(WidgetInput.class.toString(), app.getFilesDir()
				.getAbsolutePath() + "/lib/");

		penreader = new PenReaderView(app, new PenreaderCallback(app,
				new IPenreaderAdapter() {
					@Override
					public IPlaySound getPlayer() {
						return app;
					}

					@Override
					public ListView getListView() {
						return app.getListView();
					}

					@Override
					public EditText getInput() {
						return windowInput.getEditText();
					}

					@Override
					public Dictionary getDictionary() {
						return app.getDictionary();
					}

					@Override
					public void dispatchEvent(MotionEvent event) {
						app.getListView().dispatchTouchEvent(event);
					}
				}), path, true,
				R.drawable.sym_keyboard_space,
				R.drawable.arrow_down_float);
		
		penreader.setExternalEditText(windowInput.getEditText());
		backSpace = new WidgetBtnBackSpace(app, R.id.Button, windowInput.getEditText());
		title = new WidgetTitle(app);
		initFlag = true;
	}
	
	public boolean isInit() {
		return initFlag;
	}
	
	/**
	 * The pen reader reference is kept, so getPenreaderView still returns it while the other
	 * getters return null.
	 */
	public void releaseWidgets() {
		windowInput = null;
		backSpace = null;
		title = null;
		initFlag = false;
	}
	public WidgetTitle getTitleWindow() {
		return title;
	}
	public WidgetInput getWindowInput(){
		return windowInput;
	}
	public WidgetBtnBackSpace getButtonBackSpace(){
		return backSpace;
	}
	public View getPenreaderView(){
		return penreader;
	}
}
