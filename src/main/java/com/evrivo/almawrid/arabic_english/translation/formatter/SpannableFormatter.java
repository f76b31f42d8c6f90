/*
 * Renders a linked chain of translation blocks into one styled SpannableStringBuilder. printBlocks
 * walks the chain from the container's first block. Text blocks are appended with colour, weight,
 * size, level and underline spans. Phonetic blocks are either styled the same way or, when wrong
 * characters are ignored (the default), dropped along with the bracket or slash around them. In
 * that mode the parent builder supplies each text block's string, and callers read the accumulated
 * result through getSpannableResult after printBlocks.
 */
package com.evrivo.almawrid.arabic_english.translation.formatter;

import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.SubscriptSpan;
import android.text.style.SuperscriptSpan;
import android.text.style.UnderlineSpan;

import com.evrivo.almawrid.arabic_english.translation.BlockContainer;
import com.evrivo.almawrid.arabic_english.translation.TranslationStyledBlock;
import com.evrivo.almawrid.arabic_english.translation.builder.BaseBuilder;

public class SpannableFormatter extends BaseFormatter {
	
	private BaseBuilder mParent;
	
	/**
	 * Defaults to true, so phonetic blocks are left out and the '[', ']' or '/' around them is
	 * trimmed unless a caller turns this off.
	 */
	private boolean isIgnoreWrongChars = true;
	
	/**
	 * Created once per formatter; printBlocks only appends to it, so each call adds to whatever
	 * earlier calls produced.
	 */
	private SpannableStringBuilder builder = new SpannableStringBuilder();

	public void setIgnoreWrongChars(boolean isIgnoreWrongChars) {
		this.isIgnoreWrongChars = isIgnoreWrongChars;
	}

	public SpannableFormatter(BaseBuilder parent, BlockContainer blocks) {
		super(blocks);
		this.mParent = parent;
	}

	@Override
	public void printBlocks() {
		// Blocks form a linked list through mNext; block types other than text and phonetic add
		// nothing.
		for (TranslationStyledBlock current = mContainer.getFirstBlock(); current != null; current = current.mNext) {
			switch (current.mTypeBlock) {
			case BlockTypeText:
				applayStyle(current);
				break;
			case BlockTypePhonetic:
				if (isIgnoreWrongChars) {
					removeBadCharFromEnd(current);
				} else {
					applayStyle(current);
				}
				break;
			default:
				break;
			}
		}

	}

	/**
	 * Drops a trailing '[' or '/' left by the preceding text block, so the skipped phonetic part
	 * leaves no opener behind. Example: the builder holds "cat [" and this block is phonetic, so
	 * it becomes "cat ", and the next text block "] n." is cut to " n." by removeBadCharFromStart.
	 * It does nothing when a previous block exists and is not text.
	 */
	private void removeBadCharFromEnd(TranslationStyledBlock blok) {
		if (blok.mPrevious != null && blok.mPrevious.mTypeBlock != TranslationStyledBlock.StyledBlockType.BlockTypeText)
			return;

		int len = builder.length();
		if (len > 0 ){
			char c = builder.charAt(len - 1);
			if (c == '[' || c == '/') {
				builder.delete(len - 1, len);
			}
		}
	}
	
	private String removeBadCharFromStart(TranslationStyledBlock blok, String text) {
		if (blok.mPrevious != null && blok.mPrevious.mTypeBlock == TranslationStyledBlock.StyledBlockType.BlockTypePhonetic) {
			if (text.startsWith("]") || text.startsWith("/"))
				return text.substring(1);
		}
		
		return text;
	}
	
	private void applayStyle (TranslationStyledBlock blok) {

		// Empty blocks add neither text nor spans.
		if (blok.mLength == 0)
			return;

		TranslationStyledBlock.Style style = blok.mStyle;

		String text;
		if (isIgnoreWrongChars) {
			text = removeBadCharFromStart(blok, mParent.getStringFromBlock(blok));
		}
		else {
			text = blok.getText();
		}
		
		int startPos = builder.length();
		int endPos = startPos + text.length();

		builder.append(text);
		
		// OR-ing in 0xFF000000 forces full opacity, whatever alpha the style colour carries.
		builder.setSpan(new ForegroundColorSpan(0xFF000000 | style.getColor()), startPos, endPos, SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE);

		if ((style.getFontStyle() & Typeface.BOLD) != 0) //bold
			builder.setSpan(new StyleSpan(Typeface.BOLD), startPos, endPos, SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE);
		if ((style.getFontStyle() & Typeface.ITALIC) != 0) //italic
			builder.setSpan(new StyleSpan(Typeface.ITALIC), startPos, endPos, SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE);

		if (style.getFontSize() == TranslationStyledBlock.bftLarge)			
			builder.setSpan(new RelativeSizeSpan(1.25f), startPos, endPos, SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE);

		if (style.getFontSize() == TranslationStyledBlock.bftSmall)			
			builder.setSpan(new RelativeSizeSpan(.8f), startPos, endPos, SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE);
		
		if (style.getLevel() == TranslationStyledBlock.btLevelSub)
			builder.setSpan(new SubscriptSpan(), startPos, endPos, SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE);

		// Superscript and underline exclude each other: underline is applied only when the level
		// is not superscript.
		if (style.getLevel() == TranslationStyledBlock.btLevelSuper)
			builder.setSpan(new SuperscriptSpan(), startPos, endPos, SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE);
		else if (style.isUnderline())
			builder.setSpan(new UnderlineSpan(), startPos, endPos, SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE);
		
	}
	
	public SpannableStringBuilder getSpannableResult() {
		return builder;
	}
}
