package com.evrivo.almawrid.arabic_english;

import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Содержит элементы необходимые для построения списка с вариантами перевода
 * 
 * 
 */
public class ViewHolderList {
	// sound
	ImageButton icon;
	ProgressBar mWait;
	// Иконка указывающая наличие морфологии
	ImageView morpho;
	long listId;
	int soundId;
	TextView text;
	TextView tabText;
	// заглушка таблиц представлений
	ViewStub mStub;

	public ViewHolderList(View v) {
		text = (TextView)v.findViewById(R.id.text);
		tabText = (TextView)v.findViewById(R.id.translit);
		icon = (ImageButton)v.findViewById(R.id.icon);
		// progress bar
		mWait = (ProgressBar)v.findViewById(R.id.progress_small_title);
		morpho = (ImageView)v.findViewById(R.id.ImageView01);		
		// The progress bar and the morphology icon start hidden. The sound icon shows the speaker
		// image.
		mWait.setVisibility(View.GONE);
		morpho.setVisibility(View.GONE);
		icon.setImageResource(android.R.drawable.ic_lock_silent_mode_off);
		
		// имя слова со стилем и стандартным обрамлением
		mStub = (ViewStub)v.findViewById(R.id.stub1);
	}

	/**
	 * подставляем разметку в заглушку и заново находим текстовые поля
	 */
	
	public void inflateStubTextView(int layoutId) {
		// ViewStub.inflate replaces the stub in the layout, so this works once per holder. The
		// text fields are looked up again inside the inflated layout.
		if(mStub != null) {
			mStub.setLayoutResource(layoutId);	
			View inflated = mStub.inflate();	
			// нужно заново построить		
			text = (TextView)inflated.findViewById(R.id.text);
			tabText = (TextView)inflated.findViewById(R.id.translit);
		}	
	}
	
	/**
	 * Инициализируем listener
	 */
	public void initListener(final int dictId, final IPlaySound player){
       	// has sound, произносим текст
        if(-1 != soundId) {
        	// A focusable button inside a list row would stop the row itself from receiving item
        	// clicks.
        	icon.setFocusable(false);
        	icon.setOnClickListener(new View.OnClickListener() {
        		@Override
        		public void onClick(View v) {
        			try {
        				player.playListSound(ViewHolderList.this, dictId);
        			} catch (Exception e) {
        				e.printStackTrace();
        			}
        		}
			});       
       }
	}
	/**
	 * показать что требуется ждать
	 */
	public void showProgress(){
		icon.setVisibility(View.GONE);
		mWait.setVisibility(View.VISIBLE);
	}
	
	/**
	 * показать что уже можно прогирать звук если он имеется
	 */
	public void hideProgress(){
		mWait.setVisibility(View.GONE);
		// показываем готовность проиграть звук
		if(soundId != -1)
			icon.setVisibility(View.VISIBLE);
	}
}
