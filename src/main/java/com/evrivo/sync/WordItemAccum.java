/*
 * Declares a collection of WordItem objects that can be added to, removed from, listed and sized.
 */
package com.evrivo.sync;

import com.evrivo.almawrid.arabic_english.WordItem;

import java.util.List;

public interface WordItemAccum {
	public boolean add(WordItem wordItem);
	public boolean remove(WordItem wordItem);
	public List<? extends WordItem> getList();
	public int getSize();
}
