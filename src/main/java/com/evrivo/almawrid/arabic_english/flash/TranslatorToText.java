/*
 * Collects a dictionary translation as styled Spannable text, receiving it in chunks through
 * translate. State 0 resets the buffer and the consumer, state 1 appends a chunk with spans taken
 * from the tree's colour, weight, slant, size, level and underline, and state 2 does nothing. A
 * chunk in language 2 strips a trailing '[' or '/' from the buffer and marks the next text chunk
 * to lose a leading ']' or '/'. Chunks in language 3 are skipped. Appending stops once the buffer
 * passes maxChars.
 */
package com.evrivo.almawrid.arabic_english.flash;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.SubscriptSpan;
import android.text.style.SuperscriptSpan;
import android.text.style.UnderlineSpan;

import com.evrivo.almawrid.arabic_english.translation.StringBuilderTranslationConsumer;
import com.evrivo.almawrid.arabic_english.translation.TranslationStyledBlock;
import com.evrivo.almawrid.arabic_english.translation.builder.HtmlBuilder;
import com.evrivo.engine.sldInfo;
import com.evrivo.engine.sldTree;

public class TranslatorToText extends HtmlBuilder{

	private SpannableStringBuilder translateText;
	private boolean isInterrupt;
	/**
	 * This is a soft limit, checked before each append: with maxChars 100 and length 95, a
	 * 20-character chunk still goes in and gives 115.
	 */
	private int maxChars;
	/**
	 * Set after a language-2 chunk so the text chunk that follows drops its opening bracket or
	 * slash.
	 */
	boolean lastPhonetics;
	
	/**
	 * Init TranslatorToText with maxNumber characters for definitions; 
	 * @param maxNumber
	 */
	public TranslatorToText(Context ctx, int maxNumber) {
		super(null, ctx);
		maxChars = maxNumber;
	}

	/**
	 * TranslatorToText.
	 * 
	 * @return the collected translation text
	 */
	public SpannableStringBuilder getTranslationText() {
		return translateText;
	}
	
	// sldInfo is available here but not used
	public boolean translate(sldInfo info, sldTree tree, char text[], int TranslationState, int chunksNum){
		switch (TranslationState){
		case 0:
			isInterrupt = translationStart();
			break;
		case 1:
			isInterrupt = translationContinue(tree, text);
			break;
		case 2:	
			isInterrupt = translationEnd();
			break;
		}
		return true;	
	}
	
	private boolean translationStart() {
		setConsumer(new StringBuilderTranslationConsumer());
		 translateText = new SpannableStringBuilder();
		 lastPhonetics = false;
		return true;
	}

	private boolean translationContinue(sldTree tree, char toAppend[]) {
		// The length before appending becomes the start offset of every span for this chunk.
		int length = translateText.length();
		switch (tree.getLanguage()) {
		case 2:
			prepareStartPhonetic();
			lastPhonetics = true;
			break;
		case 3:
			break;
		default:
			String textAppend = new String(toAppend);
			if(lastPhonetics){
				if (textAppend.startsWith("]") || textAppend.startsWith("/")){
					try {
						textAppend = textAppend.substring(1);
					} catch (Exception e) {
						lastPhonetics = false;
						break;
					}
				}
			}
            lastPhonetics = false;
            
            // The test is strictly greater, so a buffer exactly at maxChars still takes one more
            // chunk.
            if (length > maxChars) // stop once the character limit is exceeded
				return false;
			
            // An empty chunk makes nextIndex equal to length, and the check below then adds no
            // spans.
            int nextIndex = length + textAppend.length();
            
			translateText.append(textAppend);
			if (length != nextIndex) {
				// OR-ing in 0xFF000000 forces full opacity, so a colour of 0x336699 becomes
				// 0xFF336699.
				translateText.setSpan(new ForegroundColorSpan(
						tree.getColor()  | 0xFF000000), length, nextIndex,
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				if (tree.isBold())
					translateText.setSpan(new StyleSpan(Typeface.BOLD), length, nextIndex,
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				if (tree.isItalic())
					translateText.setSpan(new StyleSpan(Typeface.ITALIC), length, nextIndex,
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				// Large text is scaled to 1.25 times and small text to 0.8 times; the other sizes
				// keep the default.
				if (tree.getFontSize() == TranslationStyledBlock.bftLarge)
					translateText.setSpan(new RelativeSizeSpan(1.25f), length,
							nextIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				if (tree.getFontSize() == TranslationStyledBlock.bftSmall)
					translateText.setSpan(new RelativeSizeSpan(0.8f), length,
							nextIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				if (tree.getLevel() == TranslationStyledBlock.btLevelSub)
					translateText.setSpan(new SubscriptSpan(), length,
							nextIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				// Superscript and underline exclude each other, so underline only applies when the
				// level is not superscript, while subscript text can still be underlined.
				if (tree.getLevel() == TranslationStyledBlock.btLevelSuper) {
					translateText.setSpan(new SuperscriptSpan(), length,
							nextIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				} else if (tree.isUnderline()){
					translateText.setSpan(new UnderlineSpan(), length, nextIndex,
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
			}
			break;
		}
		return true;
	}
	
	private boolean translationEnd() {
		return true;
	}

	/**
	 * The registration hooks store nothing, and getRegistrationData reports success without
	 * filling the buffer.
	 */
	@Override
	public void saveRegistrationData(int dictid, int[] buffer) {}
	@Override
	public boolean getRegistrationData(int dictid, int[] buffer) {
		return true;
	}

	private static int[][] registrationData;
	/**
	 * Example: a buffer ending "word [" becomes "word ", and an empty buffer is left as it is.
	 */
	public void prepareStartPhonetic() {
		int textLen = translateText.length();
		if (textLen > 0)
		{
			if ((translateText.charAt(textLen -1 ) == '[' || translateText.charAt(textLen-1) == '/'))
			{
				translateText.delete(textLen -1, textLen );				
			}
		}
	}
}
