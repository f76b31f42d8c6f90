/*
 * Mutable word record used for both history and favorites sync; getWords fills it field by field.
 * Time is held in seconds: setTimeSecond stores the value as given, while setTimeMillis divides by
 * 1000 and truncates. The copy constructor copies only the IWordSync fields, so the copy's action
 * is null.
 */
package com.evrivo.sync;

import com.evrivo.almawrid.arabic_english.Utils;

public class IWordSyncImpl implements IWordSync, IWordFaforitesSync {

	private String word;
	private long time;
	private String fromLanguage;
	private String toLanguage;
	private String baseId;
    private SyncAction action;

	public IWordSyncImpl() {
		super();
	}

	/**
	 * The source type has no action, so the action of the new object stays null.
	 */
	public IWordSyncImpl(IWordSync iWordSync) {
		this.word = iWordSync.getWord();
		this.baseId = iWordSync.getBaseId();
		this.fromLanguage = iWordSync.getFromLanguage();
		this.toLanguage = iWordSync.getToLanguage();
		this.time = iWordSync.getTime();
	}

	public void setWord(String word) {
		this.word = word;
	}
	
	@Override
	public String getWord() {
		return this.word;
	}
	
	public void setTimeMillis(long time) {
		// Integer division truncates; for example 1999 ms becomes 1 s.
		this.time = time/1000L;
	}
	public void setTimeSecond(long time) {
		this.time = time;
	}
	
	@Override
	public long getTime() {
		return this.time;
	}
	public void setFromLanguage(String fromLanguage) {
		this.fromLanguage = fromLanguage;
	}
	
	@Override
	public String getFromLanguage() {
		return this.fromLanguage;
	}
	public void setToLanguage(String toLanguage) {
		this.toLanguage = toLanguage;
	}
	
	@Override
	public String getToLanguage() {
		return this.toLanguage;
	}
	
	public void setBaseId(String baseId) {
		this.baseId = baseId;
	}
	
	public void setBaseId(int baseId) {
		// The int id is converted to its string form through Utils.getDictIdByInt.
		this.baseId = Utils.getDictIdByInt(baseId);
	}
	
	@Override
	public String getBaseId() {
		return this.baseId;
	}

    @Override
    public SyncAction getAction() {
        return this.action;
    }

    public void setAction(SyncAction action) {
        this.action = action;
    }
	
	@Override
	public String toString() {
		return "IWordSyncImpl [word=" + word + ", fromLanguage="
				+ fromLanguage + ", toLanguage=" + toLanguage + ", baseId="
				+ baseId + "]";
	}

	
}
