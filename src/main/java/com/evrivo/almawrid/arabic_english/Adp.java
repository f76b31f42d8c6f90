/*
 * Abstract list adapter that shows dictionary words, with an optional extra morphology row
 * inserted at a MorphoState's word index. Subclasses supply the dictionary, input field and sound
 * player. getCount, getItem and getView all read the current dictionary and morphoItem, so adding
 * or removing the morphology row calls notifyDataSetChanged to resync the list.
 */
package com.evrivo.almawrid.arabic_english;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;

import com.evrivo.engine.sldExceptionInternal;
import com.evrivo.engine.sldExceptionResource;

public abstract class Adp extends BaseAdapter{

	int layoutId;
	LayoutInflater mInflater;

	/**
	 * Last count computed with a dictionary present; it is returned while the dictionary is null
	 * so the list size does not drop to zero.
	 */
	private int lastCount;

	Typeface typeFace;
	ThemeManager.Themes theme;
	private boolean isArabic;

	public Adp(Context context){
		this(context, R.layout.list_item_text_icon);
	}

	public Adp(Context context, int layoutId){
		this.layoutId = layoutId;
		mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Calls the subclass getDictionary before the subclass constructor body has run, so it may
		// see null; morphoItem is still null here.
		lastCount =  getCount();
		typeFace = Typeface.createFromAsset(context.getAssets(), "fonts/DejaVuSans.ttf");
		theme = ThemeManager.getCurrentTheme(context);
		isArabic = Utils.isArabicDictionary(getDictionary());
	}

	public int getCount(){
		if(getDictionary() == null){
			return lastCount;
		} else {
			// Adds one row while a morphology item is present; for example, 100 words plus the
			// morpho row give 101.
			lastCount =  getDictionary().getNumberOfWords() + ((morphoItem != null) ? 1 : 0);
			return lastCount;
		}
	}

	/**
	 * The morpho row sits at morphoItem.wordIndex and later rows shift down by one. With wordIndex
	 * 3, position 3 returns the morpho item, position 5 returns dictionary word 4 and position 2
	 * returns word 2.
	 */
	public Object getItem(int position){
		int p = position;
		boolean morphoInTheList = hasMorphoItem();

		if (morphoInTheList) {
			int itemIndex = getMorphoIndex();
			if (p == itemIndex) {
				return getDictionary().fillMorphologyItem(p, morphoItem);
			} else if (p > itemIndex) {
				p--;
			}
		}
		return getDictionary().fillItem(null,p, false);
	}

	protected abstract Dictionary getDictionary();

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolderList holder;

		if(convertView == null){
			convertView = mInflater.inflate(layoutId, null);

			holder = new ViewHolderList(convertView);

			// inflate lazy view item; the dictionary may have been null in the constructor
			isArabic = Utils.isArabicDictionary(getDictionary());
			holder.inflateStubTextView( isArabic? R.layout.stub_custom_text : R.layout.stub_text );

			holder.text.setTypeface(typeFace);
			holder.tabText.setTypeface(typeFace);

			// set word text color
			holder.text.setTextColor( (theme != ThemeManager.Themes.THEME_BLACK) ? Color.BLACK : Color.WHITE );
			// set transcription color
			holder.tabText.setTextColor( (theme == ThemeManager.Themes.THEME_BLACK) ? Color.WHITE : Color.BLACK );

			convertView.setTag(holder);
		} else {
			holder = (ViewHolderList) convertView.getTag();
		}

		WordItem item = (WordItem)getItem(position);
		if (item != null) {

			// use "\t" as devider in case of transcription or other properties (author, translator etc)
			String strItem[] = item.getWord().split("\t");

			// Only the first two tab-separated parts are shown; any further parts are ignored.
			if (strItem.length > 1) {
				// show transcription or Properties
				holder.text.setText(strItem[0]);
				holder.tabText.setText(strItem[1]);

				holder.tabText.setVisibility(View.VISIBLE);

				// With a second part, the icon is GONE when no sound base is active, and INVISIBLE
				// for a word without sound (soundId -1) so its space is kept. Without a second
				// part, the icon depends only on soundId.
				if(ClientState.isSoundBaseActive()){
					holder.icon.setVisibility( (item.getSoundId() == -1) ? View.INVISIBLE : View.VISIBLE );
				} else {
					holder.icon.setVisibility(View.GONE);
				}

			}else{
				// show word without transcription or Properties
				holder.text.setText(strItem[0]);
				holder.tabText.setVisibility(View.GONE);
				holder.icon.setVisibility( (item.getSoundId() == -1) ? View.GONE : View.VISIBLE );
			}

			// set text size as in settings
			holder.text.setTextSize(ClientState.getTextSize()); 
			holder.tabText.setTextSize(ClientState.getTextSize());

			// set this soundId for playing sound from sound-view
			holder.soundId = item.getSoundId();

			// set default properties
			holder.mWait.setVisibility(View.GONE);

			// The holder gets the dictionary id and player so its listener can start this word's
			// sound.
			holder.initListener(getDictionary().getId(), getPlayer());
			holder.morpho.setVisibility(item.getMorpho() != null ? View.VISIBLE : View.GONE);
			holder.listId = position;
		}
		return convertView;
	}

	//morphology code
	private MorphoState morphoItem;
	public boolean hasMorphoItem(){
		return morphoItem != null;
	}

	public int getMorphoIndex(){
		return (morphoItem != null) ? morphoItem.wordIndex : -1;
	}

	public String getMorphoWord(){
		return (morphoItem != null) ? morphoItem.word : null;
	}

	/**
	 * Replaces morphoItem only when the dictionary returns a state that invalidates the list, then
	 * refreshes and returns true. A null state, a non-invalidating state or an engine exception
	 * leaves the current item and returns false.
	 */
	public boolean addMorphoItem(String text){
		boolean invalidate = false;
		try {
			MorphoState buf = getDictionary().getMorphoState(text);
			if(buf != null && buf.invalidatesList()){
				invalidate = true;
				morphoItem = buf;
			}
			if (invalidate) {
				notifyDataSetChanged();
				return true;
			}
		} catch (sldExceptionResource e) {
			e.printStackTrace();
		} catch (sldExceptionInternal e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Refreshes the list only when a morpho row was actually present.
	 */
	public void removeMorphoItem(){
		if (hasMorphoItem()) {
			// reset morpho item from item list
			morphoItem = null;
			notifyDataSetChanged();
		}
	}
	//end of morphology code

	protected abstract EditText getInputWindow();
	protected abstract IPlaySound getPlayer();
}
