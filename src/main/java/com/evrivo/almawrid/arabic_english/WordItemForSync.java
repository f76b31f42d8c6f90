/*
 * Extends a WordItem with a time in seconds, source and target language codes and a sync action,
 * exposing them through the sync interfaces. Languages are kept as int codes and turned back into
 * Language values on each read. Equality uses dictionary id, filter state, word id and word.
 */
package com.evrivo.almawrid.arabic_english;

import com.evrivo.sync.IWordFaforitesSync;
import com.evrivo.sync.IWordSync;
import com.evrivo.sync.SyncAction;

class WordItemForSync extends WordItem implements IWordSync,
		IWordFaforitesSync {

	private static final long serialVersionUID = 1L;
	private long time;
	private int fromLang;
	private int toLang;
	private SyncAction action;

	/**
	 * The time argument is in milliseconds and is stored in seconds.
	 */
	public WordItemForSync(WordItem res, long time, Language fromLang,
			Language toLang) {
		super(res);
		setTimeMillisec(time);
		this.fromLang = fromLang.getCode();
		this.toLang = toLang.getCode();
	}

	/**
	 * Leaves time at 0, both language codes at 0 and the action null.
	 */
	public WordItemForSync(WordItem res) {
		super(res);
	}

	@Override
	public long getTime() {
		return time;
	}

	public void setTimeSecond(long time) {
		this.time = time;
	}

	/**
	 * Whole seconds are kept; 1500 ms becomes 1.
	 */
	public void setTimeMillisec(long time) {
		this.time = time / 1000;
	}

	public Language getFromLang() {
		return Language.fromCode(fromLang);
	}

	public void setFromLang(Language fromLang) {
		this.fromLang = fromLang.getCode();
	}

	public Language getToLang() {
		return Language.fromCode(toLang);
	}

	public void setToLang(Language toLang) {
		this.toLang = toLang.getCode();
	}

	@Override
	public String getFromLanguage() {
		return Language.fromCode(fromLang).getMediumForm();
	}

	@Override
	public String getToLanguage() {
		return Language.fromCode(toLang).getMediumForm();
	}

	public void setAction(SyncAction action) {
		this.action = action;
	}

	@Override
	public SyncAction getAction() {
		return action;
	}

	@Override
	public String getBaseId() {
		// The base id is derived from the dictionary id by Utils.getDictIdByInt.
		return Utils.getDictIdByInt(getDictId());
	}

	/**
	 * id, filterState, time, languages and action do not affect the hash, nor does the word once
	 * wordId is known, as equals may then match different words.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ getDictId();
		result = prime * result + ((getWord() == null || getWordId() != -1) ? 0 : getWord().hashCode());
		result = prime * result + 
		        getWordId();
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Accepts any WordItem, not only this subclass.
		if (!(obj instanceof WordItem)) {
			return false;
		}
		WordItem other = (WordItem) obj;
		if (this.getDictId() != other.getDictId())
			return false;
		if (this.getFilterState() != other.getFilterState())
			return false;
		if (this.getWordId() != other.getWordId())
			return false;
		if (this.getWord() == null) {
			if (other.getWord() != null) {
				return false;
			}
		} else if (!this.getWord().equals(other.getWord())) {
			// Different words count as equal only when the word id is known and neither side has
			// morphology.
			if (this.getWordId() == -1
					|| this.getMorpho() != null || other.getMorpho() != null) {
				return false;
			}
		}
		return true;
	}

	@Override
	public String toString() {
		return "WordItemForSync [time=" + time + ", getWord()=" + getWord()
				+ "]";
	}
}
