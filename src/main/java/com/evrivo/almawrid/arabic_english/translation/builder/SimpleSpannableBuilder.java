/*
 * Formats a translation into an Android spannable string and stops early at a character limit.
 * doContinue lets the base step run first, then compares the collected length with the limit. At
 * the limit it formats the container at once and returns false to stop. doFinish also formats the
 * container, and getSpannableResult reads from the most recent formatter, giving null until one
 * has run.
 */
package com.evrivo.almawrid.arabic_english.translation.builder;

import android.content.Context;
import android.text.SpannableStringBuilder;

import com.evrivo.almawrid.arabic_english.RegistrationHandler;
import com.evrivo.almawrid.arabic_english.translation.BlockContainer;
import com.evrivo.almawrid.arabic_english.translation.formatter.BaseFormatter;
import com.evrivo.almawrid.arabic_english.translation.formatter.SpannableFormatter;
import com.evrivo.engine.sldInfo;
import com.evrivo.engine.sldTree;

public class SimpleSpannableBuilder extends BaseBuilder {
	private BaseFormatter spanFormatter;
	private int maxSymbols;
	
	public SimpleSpannableBuilder(RegistrationHandler registration, Context context, int maxChars) {
		super(registration, context);
		maxSymbols = maxChars;
	}
	
	@Override
	protected boolean doContinue(sldTree tree, char[] word, BlockContainer container) {
		super.doContinue(tree, word, container);
		
		// Example: with a limit of 200, a length of exactly 200 already stops translation.
		boolean isContine = container.getCurrentLength() < maxSymbols;
		if (!isContine) {
			endTranslation(container);	
		} 
		return isContine;
	}

	@Override
	protected boolean doFinish(sldInfo info, BlockContainer container) {
		endTranslation(container);
		return super.doFinish(info, container);
	}

	private void endTranslation(BlockContainer container) {
		spanFormatter = new SpannableFormatter(this, container);		
		spanFormatter.printBlocks();
		spanFormatter.deleteBlocks();
	}
	
	@Override
	public SpannableStringBuilder getSpannableResult() {
		return spanFormatter != null ? ((SpannableFormatter)spanFormatter).getSpannableResult() : null;
	}
}
