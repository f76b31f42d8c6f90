/*
 * Holds one run of translated text together with its style, language, block kind and list links,
 * and renders that text for display. A Style captures font flags, size class, color, level and
 * link type from an engine tree node, and can print itself as a CSS-like rule. Construction picks
 * the block kind from the language and, except for metadata, rewrites some characters.
 * getReplacedText reshapes words through ArabicGlyphUtils and escapes markup characters, and
 * canSpanTo tells whether two blocks share kind, Style instance and link flags.
 */
package com.evrivo.almawrid.arabic_english.translation;

import android.graphics.Color;
import android.graphics.Typeface;

import com.evrivo.almawrid.arabic_english.ClientState;
import com.evrivo.engine.sldStr;
import com.evrivo.engine.sldTree;

public class TranslationStyledBlock {
	/**
	 * Values for Style.level, which Style.toString turns into vertical-align sub or super.
	 */
	public static final int btLevelSub = 1;
	public static final int btLevelSuper = 2;

	/**
	 * Font size classes stored in Style.fontSize; toString scales the client font size by 1, 1.3
	 * and 0.75 for them.
	 */
	public static final int bftNormal = 0;
	public static final int bftLarge = 1;
	public static final int bftSmall = 2;

	public enum StyledBlockType {
		BlockTypeText, BlockTypePhonetic, BlockTypeMetaData, BlockTypeMorphoNoPressed
	}

	public static class Style {
		int fontSize;
		boolean underline;
		int fontStyle;
		int color;
		int level;
		int type;

		public Style(final sldTree tree) {
			// Bold and italic are OR-ed as Typeface bits, so a bold italic node gives
			// Typeface.BOLD_ITALIC.
			if (tree.isBold()) {
				fontStyle |= Typeface.BOLD;
			}

			if (tree.isItalic()) {
				fontStyle |= Typeface.ITALIC;
			}

			underline = tree.isUnderline();
			fontSize = tree.getFontSize();
			color = tree.getColor();
			level = tree.getLevel();
			type = tree.getLinkType();
		}

		public Style(final Style o) {
			fontSize = o.fontSize;
			underline = o.underline;
			fontStyle = o.fontStyle;
			color = o.color;
			level = o.level;
			type = o.type;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + color;
			result = prime * result + fontSize;
			result = prime * result + fontStyle;
			result = prime * result + level;
			result = prime * result + type;
			// 1231 and 1237 are the values Boolean.hashCode uses for true and false; hashCode and
			// equals use the same six fields.
			result = prime * result + (underline ? 1231 : 1237);
			return result;
		}

		@Override
		public boolean equals(final Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj == null) {
				return false;
			}
			if (getClass() != obj.getClass()) {
				return false;
			}
			final Style other = (Style) obj;
			if (color != other.color) {
				return false;
			}
			if (fontSize != other.fontSize) {
				return false;
			}
			if (fontStyle != other.fontStyle) {
				return false;
			}
			if (level != other.level) {
				return false;
			}
			if (type != other.type) {
				return false;
			}
			if (underline != other.underline) {
				return false;
			}
			return true;
		}

		private String pad(final int i) {
			// Pads a color channel to two hex digits, for example 5 gives "05" and 200 gives "c8".
			String h = Integer.toHexString(i);
			if (h.length() < 2)
				h = "0" + h;
			return h;
		}

		@Override
		public String toString() {
			final StringBuilder buf = new StringBuilder();
			buf.append("{\n").append("\tcolor:#").append(pad(Color.red(color)))
					.append(pad(Color.green(color))).append(pad(Color.blue(color)))
					.append(";");
			if ((fontStyle & Typeface.BOLD) != 0) {
				buf.append("\tfont-weight: bold;\n");
			}
			if ((fontStyle & Typeface.ITALIC) != 0) {
				buf.append("\tfont-style: italic;\n");
			}

			// The size is written as a percentage of the client font size: with a client size of
			// 100, normal gives 100, large 130 and small 75. An unknown size class writes no
			// number but still ends with %.
			final int translationFontSize = ClientState.getFontSize();
			switch (fontSize) {
			case TranslationStyledBlock.bftNormal:
				buf.append("\tfont-size: ").append(translationFontSize);
				break;
			case TranslationStyledBlock.bftLarge:
				buf.append("\tfont-size: ").append((int) (translationFontSize * 1.3));
				break;
			case TranslationStyledBlock.bftSmall:
				buf.append("\tfont-size: ").append((int) (translationFontSize * 0.75));
				break;
			}
			buf.append("%;\n");
			switch (level) {
			case btLevelSub:
				buf.append("\tvertical-align: sub;\n");
				break;
			case btLevelSuper:
				buf.append("\tvertical-align: super;\n");
				break;
			}
			// Underline is left out for superscript text.
			if (underline && level != btLevelSuper) {
				buf.append("\ttext-decoration: underline;\n");
			}
			buf.append("}");
			return buf.toString();
		}

		public int getFontStyle() {
			return fontStyle;
		}

		public boolean isUnderline() {
			return underline;
		}

		public int getFontSize() {
			return fontSize;
		}

		public int getColor() {
			return color;
		}

		public int getLevel() {
			return level;
		}

		public int getType() {
			return type;
		}
	}

	public char[] mText;
	public int mLength;
	public boolean isWWWLink;
	public boolean m_isWWWLink;
	public boolean isHTML;
	public boolean isText;
	public boolean allowLink;
	public Style mStyle;
	public int mLanguage;
	public StyledBlockType mTypeBlock;
	public boolean isRTL = false;
	public boolean isBidirectorial = false;
	public TranslationStyledBlock mPrevious;
	public TranslationStyledBlock mNext;

	/**
	 * Creates an empty block of the given length with no style, language or kind set.
	 */
	public TranslationStyledBlock(final int length) {
		mText = new char[length];
		mLength = length;
	}

	public TranslationStyledBlock(final char[] text, final sldTree tree,
			final int lang) {
		mStyle = new Style(tree);
		mLanguage = lang;
		// Language 2 marks phonetic text, 3 marks metadata, and any other value marks plain text.
		switch (mLanguage) {
		case 2:
			mTypeBlock = StyledBlockType.BlockTypePhonetic;
			break;
		case 3:
			mTypeBlock = StyledBlockType.BlockTypeMetaData;
			break;
		default:
			mTypeBlock = StyledBlockType.BlockTypeText;
			break;
		}
		// Metadata text is copied as it is; other kinds go through replaceSymbols.
		if (mTypeBlock != StyledBlockType.BlockTypeMetaData) {
			mText = replaceSymbols(text);
		} else {
			mText = copy(text);
		}
		mLength = sldStr.strWLen(mText);
	}

	/**
	 * Copies the tail of block from startPos, which must lie between 0 and block.mLength. It
	 * shares the source's Style instance so that canSpanTo can still match, and its link and
	 * direction flags keep their defaults.
	 */
	public TranslationStyledBlock(final TranslationStyledBlock block,
			final int startPos) {
		this(block.mLength - startPos);
		System.arraycopy(block.mText, startPos, mText, 0, mLength);
		mStyle = block.mStyle;
		mTypeBlock = block.mTypeBlock;
		mLanguage = block.mLanguage;
	}

	public TranslationStyledBlock(final char[] text, final sldTree tree) {
		this(text, tree, tree.getLanguage());
	}

	/**
	 * Copies as many chars as sldStr.strWLen reports, so the result has exactly that length.
	 */
	private char[] copy(final char[] text) {
		final int length = sldStr.strWLen(text);
		final char[] dest = new char[length];
		System.arraycopy(text, 0, dest, 0, length);
		return dest;
	}

	private char[] replaceSymbols(final char[] aSource) {
		// Находим длинну строки
		final int aLength = sldStr.strWLen(aSource);
		// Sized for the whole source, so each skipped tab leaves one unused zero char at the end.
		final char[] aDest = new char[aLength];
		// текущая длинна буфера назначения
		int counter = 0;
		for (int i = 0; i < aLength; i++) {
			// combining caron below is replaced by combining breve below
			if (aSource[i] == 0x032C) {
				aDest[counter] = 0x032E;
				counter++;
				continue;
			}
			// ZWJ and word joiner are replaced by zero-width no-break space
			if (aSource[i] == 0x200D) {
				aDest[counter] = 0xFEFF;
				counter++;
				continue;
			} else if (aSource[i] == 0x2060) {
				aDest[counter] = 0xFEFF;
				counter++;
				continue;
			}
			// tabs are skipped
			if (aSource[i] == 0x9) {
				continue;
			}
			aDest[counter] = aSource[i];
			counter++;
		}
		return aDest;
	}

	private String setMixedGravityText(final String str) {
		// Wraps each run that starts with Arabic letters and goes on through Arabic, space and
		// punctuation characters in an rtl div.
		return str.replaceAll(
				"(\\p{InArabic}+[\\p{InArabic}\\p{Space}\\p{Punct}]*+)",
				"<div class=\"rtl\"> $1 </div>");
	}

	public String getReplacedText(final boolean fixPunctuation) {
		final String str = new String(mText, 0, mLength);
		StringBuffer textBuffer = new StringBuffer();
		// Each run of letters or Arabic chars is reshaped as one word, and i is then left on the
		// char that stopped the run, which is appended below. For "ab, c": "ab" is reshaped, then
		// "," and the space are copied, then "c" is reshaped and the loop ends.
		if (fixPunctuation) {
			for (int i = 0; i < str.length(); i++) {
				if (Character.isLetter(str.charAt(i))) {
					int j = i;
					StringBuffer wordBuff = new StringBuffer();
					while (j < str.length()) {
						if (Character.isLetter(str.charAt(j))
								|| ArabicGlyphUtils.isArabicCharacter(str
										.charAt(j))) {
							wordBuff.append(str.charAt(j));
						} else {
							break;
						}
						j++;
					}
					final String word = ArabicGlyphUtils
							.reshapeForHTML(wordBuff.toString());
					i = j;
					textBuffer.append(word);
				}
				if (i >= str.length()) {
					break;
				}
				textBuffer.append(str.charAt(i));
			}
		}
		String result = (fixPunctuation ? textBuffer.toString() : str);
		// Escaping runs after reshaping, on either path, and newlines become <br> for HTML output.
		return result.replace("<", "&lt;").replace(">", "&gt;").replace("\n", "<br>");
	}

	@Deprecated
	public String getReplacedText() {
		return getReplacedText(true);
	}

	public String getText() {
		return new String(mText, 0, mLength);
	}

	public boolean canSpanTo(final TranslationStyledBlock o) {
		// mStyle is compared by reference, not with equals, so only blocks holding the same Style
		// instance qualify.
		return mTypeBlock == o.mTypeBlock && mStyle == o.mStyle
				&& isWWWLink == o.isWWWLink && allowLink == o.allowLink;
	}
}
