/*
 * Holds one dictionary's descriptive fields and flattens them into an Android Bundle under fixed
 * keys, so they can travel as an intent extra in broadcast replies.
 */
package com.evrivo.almawrid.arabic_english.remote;

import android.os.Bundle;

public class DictionaryInfo {

	public String actionName;
	public int dictId;
	public String dictName;
	public String shortName;
	
	public String author;
	public String webUrl;
	public String version;

	public String direction;
	
	public int numberOfArticles;
	
	public Bundle toBundle(){
		Bundle b = new Bundle();
		b.putString("action", actionName);
		b.putInt("dictId", dictId);
		b.putString("dictName", dictName);
		b.putString("shortName", shortName);
		
		b.putString("author", author);
		b.putString("webUrl", webUrl);
		b.putString("version", version);
		
		// Stored under the key countArticles, not the field name; receivers must read these keys,
		// not the field names.
		b.putInt("countArticles", numberOfArticles);
		
		b.putString("dir", direction);
		return b;
	}

}
