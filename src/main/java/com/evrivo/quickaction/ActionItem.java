/*
 * Value holder for one popup entry. QuickAction.addActionItem reads its icon, title and click
 * listener once, when it builds the entry's view, so later changes to the item do not reach a view
 * that is already built.
 */
package com.evrivo.quickaction;

import android.graphics.drawable.Drawable;
import android.view.View;

import com.evrivo.quickaction.SearchQuickAction.SearchType;

/**
 * One entry of a {@link QuickAction} popup: an icon over a title, and what a tap on it does.
 */
public class ActionItem {
    /**
     * QuickAction never reads type.
     */
    private SearchType type;
    private Drawable icon;
    private String title;
    private View.OnClickListener listener;

    public SearchType getType() {
	return type;
    }

    public void setType(SearchType type) {
	this.type = type;
    }

    public Drawable getIcon() {
	return icon;
    }

    public void setIcon(Drawable icon) {
	this.icon = icon;
    }

    public String getTitle() {
	return title;
    }

    public void setTitle(String title) {
	this.title = title;
    }

    public View.OnClickListener getListener() {
	return listener;
    }

    public void setOnClickListener(View.OnClickListener listener) {
	this.listener = listener;
    }
}
