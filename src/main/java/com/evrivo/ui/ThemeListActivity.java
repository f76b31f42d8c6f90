/*
 * List-screen base that applies the current theme on creation and remembers which theme it was
 * built with. When the screen is restarted it rebuilds itself if the theme changed, otherwise it
 * redraws its rows. It also owns a KeyboardManager so a subclass can hide the soft keyboard for an
 * EditText as soon as the user drags the list, and remove that behaviour again.
 */
package com.evrivo.ui;

import android.app.ListActivity;
import android.os.Bundle;
import android.widget.AbsListView;
import android.widget.EditText;

import com.evrivo.almawrid.arabic_english.KeyboardManager;
import com.evrivo.almawrid.arabic_english.ThemeManager;

public class ThemeListActivity extends ListActivity {
	
	private KeyboardManager mKeyboardManager;
	/**
	 * Theme in force when this screen was created; onRestart compares it with the current one.
	 */
	private ThemeManager.Themes mTheme;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ThemeManager.applyTheme(this);
		mTheme = ThemeManager.getCurrentTheme(this);
		mKeyboardManager = new KeyboardManager(this);
		
	}
	
	/**
	 * Settings chosen meanwhile show when the screen comes back: a new theme needs the screen
	 * built again, a new text size the rows.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (ThemeManager.getCurrentTheme(this) != mTheme)
			recreate();
		else
			getListView().invalidateViews();
	}
	
	public KeyboardManager getKeyboardmanager() {
		return mKeyboardManager;
	}
	
	public void setHideKeyboardWithScrolling(final EditText mEditView) {
		// The list holds a single scroll listener, so this replaces any listener set before, and
		// removeHideKeyboardWithScrolling clears it.
		getListView().setOnScrollListener(new AbsListView.OnScrollListener() {

			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}

			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (mKeyboardManager != null) {
					// Only a drag by the finger hides the keyboard; flings and the idle state
					// leave it alone.
					if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
						mKeyboardManager.hideSoftInputFromWindow(mEditView);
					}
				}
			}
		});
	}
	
	public void removeHideKeyboardWithScrolling() {
		getListView().setOnScrollListener(null);
	}
}
