package com.evrivo.almawrid.arabic_english;

import com.evrivo.almawrid.arabic_english.translation.TranslationStyledBlock;
import com.evrivo.engine.sldStr;
import com.evrivo.engine.sldTree;

/**
 * One chunk of an article as Translation collects it: its text, its place in the whole text
 * (start, lentext) and its interned style.
 */
public class TranslationBlock {

	/**
	 * Display attributes of a chunk, compared with equals so Cache can intern them.
	 */
	public static class Style extends TranslationStyledBlock.Style {
		public Style(sldTree tree) {
			super(tree);
		}
	}

	public Style tree;
	public char[] text;
	public int Language;
	public int start;
	public int lentext;

	/**
	 * Copies the text up to its terminating zero char.
	 */
	public TranslationBlock(char[] text, sldTree tree) {
		lentext = sldStr.strWLen(text);
		this.text = new char[lentext];
		System.arraycopy(text, 0, this.text, 0, lentext);
		this.tree = new Style(tree);
		Language = tree.getLanguage();
	}

	/**
	 * A block of morphology text, which lives only in the whole text.
	 */
	public TranslationBlock(int start, int length, Style style, int language) {
		this.start = start;
		lentext = length;
		tree = style;
		Language = language;
	}

	public int getLen() {
		return lentext;
	}

	/**
	 * Style is compared by reference, as interned styles are shared.
	 */
	public boolean canSpanTo(TranslationBlock o) {
		return tree == o.tree && Language == o.Language;
	}
}
