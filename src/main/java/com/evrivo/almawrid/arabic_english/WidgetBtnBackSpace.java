package com.evrivo.almawrid.arabic_english;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

/**
 * Кнопка удаления символа в окне ввода
 */
public class WidgetBtnBackSpace {
    private EditText window;
    private ImageButton backSpace;
    private View.OnLongClickListener mLongClickListener;
    
    public WidgetBtnBackSpace(Activity main,int btn, EditText editWindow) {
	backSpace = (ImageButton) main.findViewById(btn);
	window = editWindow;
	init();
    }

    // btn backspace
    private void init() {
	backSpace.setFocusable(true);
	backSpace.setOnClickListener(new View.OnClickListener() {
	    public void onClick(View v) {
		// обязательное условие чтобы произошло удаление символа в окне ввода
		requestFocus();
		// эмулируем по keyCode KEYCODE_DEL
		window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN,
			KeyEvent.KEYCODE_DEL));
		// Focus goes back to the button after the delete, so repeated taps keep working.
		backSpace.requestFocus();
	    }
	});
		backSpace.setOnLongClickListener(new View.OnLongClickListener() {

		@Override
		public boolean onLongClick(View v) {
			// With no listener this returns false, so the long press is not consumed and the
			// ordinary click still deletes one character.
			return mLongClickListener != null ? mLongClickListener.onLongClick(v) : false;
		}
	});
    }
	
	public void setLongClickListener(View.OnLongClickListener listener){
		mLongClickListener = listener;	
	}	

    protected void requestFocus() {
	/*
	 * Переносим фокус в окно ввода, если его там нет
	 */
	if (window.isFocused())
	    return;
	window.requestFocus();
    }

    /**
     * Returns the backspace button itself, not a resource id.
     */
    public ImageButton getButton() {
	return backSpace;
    }

}
