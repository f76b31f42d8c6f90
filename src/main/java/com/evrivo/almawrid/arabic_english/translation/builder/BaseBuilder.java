/*
 * Receives translation callbacks from the engine and collects each delivered text piece as a block
 * in a BlockContainer, telling an optional listener about every new block. translate dispatches on
 * the state code: start or restart creates a fresh container, continue appends a block, and finish
 * does nothing here. A start must come first, because continue uses the container. Registration
 * data calls go to a RegistrationHandler, and helper methods strip configured fallback characters
 * from block text and report through canGcRun when enough text has piled up.
 */
package com.evrivo.almawrid.arabic_english.translation.builder;

import android.content.Context;
import android.text.SpannableStringBuilder;

import com.evrivo.almawrid.arabic_english.ITranslationProgress;
import com.evrivo.almawrid.arabic_english.RegistrationHandler;
import com.evrivo.almawrid.arabic_english.translation.BlockContainer;
import com.evrivo.almawrid.arabic_english.translation.TranslationStyledBlock;
import com.evrivo.engine.sldInfo;
import com.evrivo.engine.sldTranslatorListener;
import com.evrivo.engine.sldTree;

public class BaseBuilder implements sldTranslatorListener, IBuilder {

	protected Context mContext;

	public interface IBlockCreated {
		void onNewBlock(TranslationStyledBlock block);
	}

	private RegistrationHandler registrationHandler;
	/**
	 * Number of collected characters after which the builder may be released
	 */
	private final static int COUNT_CHAR_GC = 10 * 1000;

	public BaseBuilder(RegistrationHandler registrationHandler, Context context) {
		// A null handler is replaced with RegistrationHandler.getInstance(null).
		this.registrationHandler = registrationHandler != null ? registrationHandler
				: RegistrationHandler.getInstance(null);
		mContext = context;
	}

	@Override
	public boolean getRegistrationData(int dictNum, int[] regData) {
		return registrationHandler.getRegistrationData(dictNum, regData);
	}

	@Override
	public void saveRegistrationData(int dictNum, int[] regData) {
		registrationHandler.setRegistrationData(dictNum, regData);
	}

	private IBlockCreated mListener = null;

	public void setBlockCreatedListener(final IBlockCreated listener) {
		mListener = listener;

	}

	private BlockContainer container;

	@Override
	public boolean translate(final sldInfo info, final sldTree tree,
			final char[] word, final int translationState, final int chunksNum) {
		// 0 - start, 3 - restart, 1 - continue, 2 - finish
		switch (translationState) {
		case 0:
		case 3:
			return doStart(chunksNum);
		case 1:
			return doContinue(tree, word, container);
		case 2:
			return doFinish(info, container);
		}

		// Unknown state codes are accepted and change nothing.
		return true;
	}

	protected boolean doStart(final int chunksNum) {
		// Each start or restart drops the previous container and its blocks.
		container = new BlockContainer();
		return true;
	}

	protected boolean doContinue(final sldTree tree, final char[] word,
			final BlockContainer container) {
		// Passing null lets the block take its language from the tree.
		final TranslationStyledBlock block = container.addNewBlock(tree, word,
				null);
		if (mListener != null) {
			mListener.onNewBlock(block);
		}
		return true;
	}

	protected boolean doFinish(final sldInfo info, final BlockContainer container) {
		return true;
	}

	@Override
	public String getTextResult() {
		return null;
	}

	@Override
	public SpannableStringBuilder getSpannableResult() {
		return null;
	}

	@Override
	public String getHtmlResult() {
		return null;
	}

	@Override
	public void setProgressHandler(ITranslationProgress progress) {

	}

	@Override
	public void clean() {
	}

	private String fallbackChars;

	public String getFallbackChars() {
		return fallbackChars;
	}

	/**
	 * Both strings are joined into one set, and isFallback then tests membership with indexOf.
	 */
	public void setFallbackChars(final String symbols, final String symbolsSens) {
		final StringBuffer sb = new StringBuffer();
		sb.append(symbols).append(symbolsSens);
		fallbackChars = sb.toString();
	}

	public boolean isFallback(final char ch) {
		return fallbackChars == null ? false : fallbackChars.indexOf(ch) > -1;
	}

	public String getStringFromBlock(final TranslationStyledBlock block) {
		final StringBuilder sb = new StringBuilder(block.getText());
		// i advances only when nothing was removed, so runs of fallback chars all go: with
		// fallback "*", "a**b" becomes "ab".
		for (int i = 0; i < sb.length();) {
			if (isFallback(sb.charAt(i))) {
				sb.deleteCharAt(i);
			} else {
				i++;
			}
		}
		return sb.toString();
	}

	/**
	 * @return true iff the collected text is longer than {@link #COUNT_CHAR_GC}
	 */
	public boolean canGcRun() {
		// False before the first start, and true once the blocks hold more than 10000 chars, for
		// example 10001.
		return container != null && container.getCurrentLength() > COUNT_CHAR_GC;
	}

	public boolean isWrongTranslate() {
		return false;
	}
}
