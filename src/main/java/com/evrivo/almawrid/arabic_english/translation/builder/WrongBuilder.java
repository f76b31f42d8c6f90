/*
 * Shows a fixed registration or purchase message in place of the article, both as HTML and as
 * plain text. translate ignores the dictionary data and writes only for translation states 0 and
 * 3, filling fresh consumers with the message while reporting start and finish to the progress
 * handler. The message template depends on trial, buy or demo mode. Its $Registration$, $Buy$ and
 * $Support$ markers become links in the HTML version and plain labels in the text version.
 */
package com.evrivo.almawrid.arabic_english.translation.builder;

import android.content.Context;

import com.evrivo.almawrid.arabic_english.R;
import com.evrivo.almawrid.arabic_english.RegistrationHandler;
import com.evrivo.almawrid.arabic_english.Start;
import com.evrivo.almawrid.arabic_english.WindowBuy;
import com.evrivo.almawrid.arabic_english.translation.StringBuilderTranslationConsumer;
import com.evrivo.engine.sldInfo;
import com.evrivo.engine.sldTree;

public class WrongBuilder extends HtmlBuilder {
	public static final String REG = "Registration";
	
	public WrongBuilder(RegistrationHandler registration, Context context) {
		super(registration, context);
	}

	@Override
	public boolean translate(sldInfo info, sldTree tree, char[] text,
			int translationState, int chunksNum) {
		
		// Other states return true without writing, leaving the consumers as they were.
		if (translationState == 0 || 3 == translationState) {
			init();
		}
		return true;
	}

	/**
	 * A private method separate from HtmlBuilder's init: it sets new consumers through the setters
	 * without creating a style cache, then writes both messages between start and finish.
	 */
	private void init() {
		start();
		setConsumer(new StringBuilderTranslationConsumer());
		setConsumerFlash(new StringBuilderTranslationConsumer());
		appendToBuffer(getWrongHtmlMessage());		
		appendToBufferFlash(getWrongTextMessage());
        finish();
	}

	private String getWrongTextMessage() {
		Context context = getContext();
		String resourceString = getResourceString(context);
		String reg = resourceString.replace("$Registration$", context.getString(R.string.shdd_register));
		String buy = reg.replace("$Buy$", context.getString(R.string.shdd_buy));
		String support = buy.replace("$Support$", "www.vendor.example/support");
		return support;
	}

	private String getResourceString(Context ctx) {
		boolean isTrialMode = Start.isTrialMode(ctx);
		boolean isBuyMode = Start.isBuyMode(ctx);
		// Trial mode wins over buy mode, and with neither the demo text is used.
		int res = R.string.IDS_STR_DEMO_DICT;
		if (isTrialMode)
			res = R.string.IDS_STR_TRIAL_DICT;
		else if (isBuyMode)
			res = R.string.IDS_STR_BUY_DICT;
		String resourceString = ctx.getString(res);
		return resourceString;
	}

	private String getWrongHtmlMessage() {
		final StringBuilder buffer = new StringBuilder();
		buffer.append("<html><body><font size=5>\n");
		buffer.append("<div align=center>\n");
		Context context = getContext();
		String resourceString = getResourceString(context);
		boolean isTrialMode = Start.isTrialMode(context);
		
		// The registration link is a URI whose host is REG and whose path is the package name.
		String reg = resourceString.replace("$Registration$", getLink("http://" + REG + "/com.evrivo.almawrid.arabic_english", context.getString(R.string.shdd_register)));
		// In trial mode the Buy link points to the full version's market page; otherwise it uses
		// the purchase link from WindowBuy.
		String buy = reg.replace("$Buy$", isTrialMode ? getLink(Start.getUrlForFullVersionMarket(context).toString(), context.getString(R.string.shdd_buy)) : getLink(WindowBuy.getBuyLink(context), context.getString(R.string.shdd_buy)));
		String support = buy.replace("$Support$", getLink("http://www.vendor.example/support", "www.vendor.example/support"));
		buffer.append(support);
		buffer.append("</div>");
		buffer.append("</font></body></html>");
		return buffer.toString();
	}

	private String getLink(String link, String text) {
		StringBuilder sb = new StringBuilder();
		sb.append("<a href=\"").append(link).append("\">");
		sb.append(text).append("</a>");
		return sb.toString();
	}
	
	@Override
	public boolean isWrongTranslate() {
		return true;
	}
}
