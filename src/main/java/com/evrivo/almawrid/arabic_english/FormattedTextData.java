package com.evrivo.almawrid.arabic_english;

import android.content.Context;

import com.evrivo.engine.sldInfo;
import com.evrivo.engine.sldStr;
import com.evrivo.engine.sldTranslatorListener;
import com.evrivo.engine.sldTree;

/**
 * Collects the plain text of a translation, chunk by chunk. Registration data goes to the app's
 * RegistrationHandler.
 */
public class FormattedTextData implements sldTranslatorListener {
	private final RegistrationHandler registration;
	private StringBuilder text = new StringBuilder();

	public FormattedTextData(Context context) {
		registration = RegistrationHandler.getInstance(context.getApplicationContext());
	}

	/**
	 * 0 and 3 start a new text, 1 adds a chunk, 2 ends it.
	 */
	@Override
	public boolean translate(sldInfo info, sldTree tree, char[] chars, int translationState, int chunksNum) {
		switch (translationState) {
		case 0:
		case 3:
			text = new StringBuilder();
			break;
		case 1:
			text.append(chars, 0, sldStr.strWLen(chars));
			break;
		}
		return true;
	}

	public String getText() {
		return text.toString();
	}

	@Override
	public boolean getRegistrationData(int dictId, int[] data) {
		return registration.getRegistrationData(dictId, data);
	}

	@Override
	public void saveRegistrationData(int dictId, int[] data) {
		registration.setRegistrationData(dictId, data);
	}
}
