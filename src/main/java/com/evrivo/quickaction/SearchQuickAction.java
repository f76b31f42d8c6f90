/*
 * Drives the search button's popup menu: init builds one ActionItem per SearchType, wires the
 * button and sets its visibility. Each tap builds a fresh QuickAction anchored at the button that
 * holds only the currently enabled items. Tapping an item dismisses that popup and runs the
 * matching ISearchItem. The show flag tracks whether a popup is open.
 */
package com.evrivo.quickaction;

import android.content.Intent;
import android.content.res.Resources;
import android.view.View;
import android.widget.ImageButton;
import android.widget.PopupWindow;

import com.evrivo.almawrid.arabic_english.R;
import com.evrivo.almawrid.arabic_english.Start;
import com.evrivo.quickaction.items.ISearchItem;
import com.evrivo.ui.SearchInfoActivity;

import java.util.ArrayList;
import java.util.List;

public class SearchQuickAction {
    private ImageButton searchBtn;
    private Start mCtx;
    private List<ActionItem> itemList;
    private SearchItems mSearches;
    private boolean show = false;
    
    /**
     * The popup from the latest tap, which prepareClick dismisses; null until the button is first
     * tapped.
     */
    private QuickAction qa;
    
    public SearchQuickAction(Start ctx,ImageButton btn) {
	searchBtn = btn;
	mCtx = ctx;
	init();
    }
    
    
    /**
     * Call after enabled states change: the button is hidden when no item is enabled, and an
     * attached pen reader is hidden if its item became disabled.
     */
    public void updateVisiblityState() {
	if (mSearches != null) {
	    int visible = mSearches.getUsingSearchItem().isEmpty() ? ImageButton.GONE : ImageButton.VISIBLE;
	    searchBtn.setVisibility(visible);
	    boolean isPenreaderEnable = mSearches.getSearchItem(SearchType.PENREADER).isEnabled();
	    if (mCtx.isPenreaderAttach() && !isPenreaderEnable) {
		mCtx.hidePenreader();
	    }
	}
    }
    
    private void setOnClickAction(final ActionItem item) {
	item.setOnClickListener(new View.OnClickListener() {
	    @Override
	    public void onClick(View v) {
		prepareClick(item);
	    }
	});
    }
    
    /**
     * Only the three known types get an icon and title; a new SearchType would come back with
     * neither.
     */
    private ActionItem createActionItem (Resources res,SearchType type) {
	ActionItem item = new ActionItem();
	item.setType(type);
	switch(type) {
	case VOICE:
	    item.setIcon(res.getDrawable(R.drawable.ic_btn_speak));
	    item.setTitle(res.getString(R.string.qa_item_voice));
	    break;
	case GOOGLES:
	    item.setIcon(res.getDrawable(R.drawable.ic_btn_googles));
	    item.setTitle(res.getString(R.string.qa_item_googles));
	    break;
	case PENREADER:
	    item.setIcon(res.getDrawable(R.drawable.ic_btn_penreader));
	    item.setTitle(res.getString(R.string.qa_item_penreader));
	    break;
	}
	return item;
    }
    
    /**
     * Walks itemList, so popup entries keep enum order even though getUsingSearchItem returns
     * types in hash order.
     */
    private void addSearchesItem(QuickAction qa) {
	List<SearchType> visiblityItems = mSearches.getUsingSearchItem();
	for (ActionItem item : itemList) {
	    if (visiblityItems.contains(item.getType())) {
		qa.addActionItem(item);
	    }
	}
    }
    
    private void init() {
	Resources res = mCtx.getResources();
	// Stays hidden until updateVisiblityState at the end of init finds an enabled item.
	searchBtn.setVisibility(View.GONE);
	if (itemList == null)
	    itemList = new ArrayList<ActionItem>(3);
	
	for (SearchType type : SearchType.values()) {
	    ActionItem item = createActionItem(res, type);
	    setOnClickAction(item);
	    itemList.add(item);
	}
	mSearches = new SearchItems(mCtx);
	
	searchBtn.setOnClickListener(new View.OnClickListener() {
	    @Override
	    public void onClick(View v) {
		// A new popup per tap, so its entries reflect the enabled state at that moment.
		qa = new QuickAction(v);
		addSearchesItem(qa);
		qa.setAnimStyle(QuickAction.ANIM_AUTO);
		
		qa.setOnClickInfoListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
			List<SearchType> list = mSearches.getUsingSearchItem();
			ArrayList<String> intentData = new ArrayList<String>(list.size());
			for (SearchType type : list) {
			    intentData.add(type.toString());
			}
			// The info screen receives the enum names of the enabled types, e.g. "VOICE" and
			// "PENREADER" when those two are enabled.
			mCtx.startActivity(new Intent(mCtx,SearchInfoActivity.class).putStringArrayListExtra(SearchInfoActivity.REMOVE_INFO_INTENT, intentData));
		    }
		});
		
		qa.setOnDismissListener(new PopupWindow.OnDismissListener() {
		    
		    @Override
		    public void onDismiss() {
			show = false;
		    }
		});
		
		qa.show();
		// Set after show() returns; the dismiss listener clears it again.
		show = true;
		
		hideOtherSoftInputMethod();
		
	    }
	});
	updateVisiblityState();
    }
    
    private void hideOtherSoftInputMethod () {
	mCtx.hideSoftKeyboard();
    }
    
    public boolean isShow() {
	return show;
    }
    
    private void prepareClick(ActionItem item) {
	ISearchItem iSearchItem = mSearches.getSearchItem(item.getType());
	if ( iSearchItem != null) {
	    // The popup is dismissed before the item's action runs.
	    qa.dismiss();
	    iSearchItem.perfomOnClick();
	}
    }
    
    public static enum SearchType {
	VOICE,
	GOOGLES,
	PENREADER
    }
}
