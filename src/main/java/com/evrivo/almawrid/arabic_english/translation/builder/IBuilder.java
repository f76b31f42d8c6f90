/*
 * Common contract for translation builders: attach progress reporting, read the result as HTML,
 * text or spannable, and release held state.
 */
package com.evrivo.almawrid.arabic_english.translation.builder;

import android.text.SpannableStringBuilder;

import com.evrivo.almawrid.arabic_english.ITranslationProgress;

public interface IBuilder {
	public void setProgressHandler(ITranslationProgress progressHandler);
	public String getHtmlResult();
	public String getTextResult();
	public SpannableStringBuilder getSpannableResult();
	public void clean();
}
