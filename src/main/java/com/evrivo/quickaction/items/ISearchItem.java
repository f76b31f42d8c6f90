/*
 * Contract for quick-action items: whether to show one, and its click action.
 */
package com.evrivo.quickaction.items;

public interface ISearchItem {
	public abstract boolean isEnabled();
	public abstract void perfomOnClick();
}
