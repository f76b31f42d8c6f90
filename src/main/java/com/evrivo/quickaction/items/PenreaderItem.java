/*
 * Quick-action item enabled only when the parent's current direction translates from one of nine
 * listed languages. A click hands off to the parent's startPenreader.
 */
package com.evrivo.quickaction.items;

import com.evrivo.almawrid.arabic_english.Direction;
import com.evrivo.almawrid.arabic_english.Language;
import com.evrivo.almawrid.arabic_english.Start;

import java.util.ArrayList;
import java.util.List;

public class PenreaderItem implements ISearchItem{
	
	private Start mParent;
	
	/**
	 * Static and shared by all instances; the capacity of 9 matches the nine entries added below.
	 */
	private static List<Language> LANGUAGE_SUPPORT_PENREADER = new ArrayList<Language>(9);
	
	static {
		LANGUAGE_SUPPORT_PENREADER.add(Language.Russian);
		LANGUAGE_SUPPORT_PENREADER.add(Language.English);
		LANGUAGE_SUPPORT_PENREADER.add(Language.German);
		LANGUAGE_SUPPORT_PENREADER.add(Language.Czech);
		LANGUAGE_SUPPORT_PENREADER.add(Language.Polish);
		LANGUAGE_SUPPORT_PENREADER.add(Language.Hungarian);
		LANGUAGE_SUPPORT_PENREADER.add(Language.Slovenian);
		LANGUAGE_SUPPORT_PENREADER.add(Language.Greek);
		LANGUAGE_SUPPORT_PENREADER.add(Language.Hebrew);
	}
	
	public PenreaderItem(Start parent) {
		mParent = parent;
	}

	@Override
	public boolean isEnabled() {
		return isEnableByLanguage();
	}

	@Override
	public void perfomOnClick() {
		mParent.startPenreader();
	}
	
	
	private boolean isEnableByLanguage(){
		Direction dir = mParent.getDirection();
		boolean enable = true;
		// With no direction chosen yet the item stays enabled; with a direction from, say, Arabic
		// it is disabled because Arabic is not listed.
		if(dir != null)
			enable = LANGUAGE_SUPPORT_PENREADER.contains(dir.getFromLang());
		return enable;
	}
}
