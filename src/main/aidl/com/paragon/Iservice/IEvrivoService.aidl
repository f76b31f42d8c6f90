package com.paragon.Iservice;

import android.net.Uri;

/** Dictionary access for other applications, bound with the action <package>.IEvrivoService. */
interface IEvrivoService {
	int getDictId();
	int getPairDictId();
	boolean hasMoreDict();
	boolean isDictRegistred();
	void translateCache(in Uri cacheValue);
	String getText(in Uri cacheValue, boolean useInternet);
	int getSoundIndex(in Uri cacheValue);
	boolean getSound(String fileStr, int soundId, int dictId);
	int getSoundFrequence(int soundId, int dictId);
}
