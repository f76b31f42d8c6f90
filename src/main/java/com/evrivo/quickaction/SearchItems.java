/*
 * Holds one ISearchItem per SearchType, built once from the Start activity, and reports which of
 * them are enabled right now. SearchQuickAction uses it to decide whether the search button shows
 * and which popup entries to add.
 */
package com.evrivo.quickaction;

import com.evrivo.almawrid.arabic_english.Launcher;
import com.evrivo.almawrid.arabic_english.EvriVoApplication;
import com.evrivo.almawrid.arabic_english.Start;
import com.evrivo.quickaction.SearchQuickAction.SearchType;
import com.evrivo.quickaction.items.GooglesItem;
import com.evrivo.quickaction.items.ISearchItem;
import com.evrivo.quickaction.items.PenreaderItem;
import com.evrivo.quickaction.items.VoiceItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SearchItems {
    private Start mParent;
    private Launcher mLauncher;
    private Map<SearchType, ISearchItem> itemsMap;
    
    public SearchItems(Start context) {
	mParent = context;
	// The application context must be an EvriVoApplication, or this cast throws.
	mLauncher = ((EvriVoApplication)mParent.getApplicationContext()).getLauncher();
	itemsMap = new HashMap<SearchQuickAction.SearchType, ISearchItem>(SearchType.values().length);
	initSearchItems();
    }
    
    private void initSearchItems() {
	itemsMap.put(SearchType.VOICE, new VoiceItem(mParent));
	itemsMap.put(SearchType.GOOGLES, new GooglesItem(mParent));
	itemsMap.put(SearchType.PENREADER, new PenreaderItem(mParent));
    }
    
    /**
     * isEnabled is asked on every call, so the list follows current state; its order is the
     * HashMap's, not the enum's.
     */
    public List<SearchType> getUsingSearchItem() {
	List<SearchType> typeList = new ArrayList<SearchType>(itemsMap.size());
	for (SearchType type : itemsMap.keySet()) {
	    if (itemsMap.get(type).isEnabled()) {
		typeList.add(type);
	    }
	}
	return typeList;
    }
    
    /**
     * Returns null for a type with no entry; initSearchItems puts all three types.
     */
    public ISearchItem getSearchItem(SearchType type) {
	return itemsMap.get(type);
    }
}
