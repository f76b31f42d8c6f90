/*
 * Synced word record: text, dictionary base id, time, and the two language codes.
 */
package com.evrivo.sync;

public interface IWordSync {
	public String getWord();
	public String getBaseId();
	public long getTime();
	public String getFromLanguage();
	public String getToLanguage();
}
