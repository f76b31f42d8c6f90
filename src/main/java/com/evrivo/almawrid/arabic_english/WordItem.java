/*
 * Holds one dictionary entry: word text, ids, sound id, morphology state, filter state and display
 * flags, with equality on dictionary id, filter state, word id and word. Once setSealed(true) is
 * called, the setters that call checkSeal throw, while the display-flag setters stay open. Fields
 * marked transient are not serialized; after deserialization they hold Java defaults, so
 * supportLink reads false and morpho null rather than their initial values.
 */
package com.evrivo.almawrid.arabic_english;

import java.io.Serializable;

public class WordItem implements Serializable {
	private static final long serialVersionUID = 1L;
	private String word;
	private int id = -1;
	private int wordId = -1;
	// если = -1, то у данного слова нет звука
	private int soundId = -1;
	private boolean additionalInfo = false;
	private String labelTag = null;
	private transient boolean supportLink = true;
	private transient boolean isIgnoreMorpho;
	private transient boolean isShowTitle;
	private transient boolean canSpannToOther = false;
	private transient int maxChars = 0;
	private transient MorphoState morpho;
	private int filterState;
	private int dictId;
	private transient boolean sealed;
	private boolean merged;

	public WordItem() {
	}

	/**
	 * Copies every field except sealed, so the copy starts unsealed; it gets its own MorphoState
	 * built from the source's.
	 */
	public WordItem(WordItem res) {
		this.word = res.word;
		this.id = res.id;
		this.wordId = res.wordId;
		this.morpho = res.morpho != null ? new MorphoState(res.morpho) : null;
		this.filterState = res.filterState;
		this.dictId = res.dictId;
		this.additionalInfo = res.additionalInfo;
		this.merged = res.merged;
		this.soundId = res.soundId;
		this.labelTag = res.labelTag;
		this.supportLink = res.supportLink;
		this.isIgnoreMorpho = res.isIgnoreMorpho;
		this.isShowTitle = res.isShowTitle;
		this.canSpannToOther=res.canSpannToOther;
		this.maxChars=res.maxChars;
	}

	public void setLabelTag(String tag) {
		labelTag = tag;
	}

	public String getLabelTag() {
		return labelTag;
	}

	public boolean hasLabel() {
		return labelTag != null;
	}

	public boolean hasMorpho() {
		return morpho != null;
	}

	/**
	 * True when morphology found the word only as a form: not an exact match and no translation
	 * index.
	 */
	public boolean isMorphoOnly() {
		return morpho != null && morpho.exactMatch == false
				&& morpho.translateIndex == -1;
	}

	public boolean hasMorphoTranslation() {
		return morpho != null && morpho.translateIndex != -1;
	}

	/**
	 * Traced: no morpho or an exact match gives soundId; an inexact match with a translation index
	 * gives morpho.soundId; a morphology-only item gives -1.
	 */
	public int getSoundIdForArticle() {
		int resoundId = -1;
		if (!isMorphoOnly()) {
			if (morpho == null || morpho.exactMatch) {
				resoundId = soundId;
			} else if (morpho.exactMatch || hasMorphoTranslation()) {
				resoundId = morpho.soundId;
			}
		}
		return resoundId;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + dictId;
		result = prime * result + filterState;
		// id is not compared by equals, and the word only counts while wordId is unknown
		result = prime * result + ((word == null || wordId != -1) ? 0 : word.hashCode());
		result = prime * result + wordId;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// The exact class is required, so a subclass instance never equals a plain WordItem here.
		if (getClass() != obj.getClass())
			return false;
		WordItem other = (WordItem) obj;
		// id, soundId, labelTag, additionalInfo and merged take no part in equality.
		if (dictId != other.dictId)
			return false;
		if (filterState != other.filterState)
			return false;
		if (wordId != other.wordId)
			return false;
		if (word == null) {
			if (other.word != null)
				return false;
		} else if (!word.equals(other.word)) {
			// разные слова с известным wordId и без морфологии считаются равными
			if (wordId != -1 && morpho == null && other.morpho == null)
				return true;
			return false;
		}
		return true;
	}

	/**
	 * Guard called by the locked setters; throws IllegalArgumentException while sealed.
	 */
	private void checkSeal() {
		if (sealed) {
			throw new IllegalArgumentException();
		}
	}

	public void setWord(String word) {
		checkSeal();
		this.word = word;
	}

	public String getWord() {
		return word;
	}

	public void setId(int id) {
		checkSeal();
		this.id = id;
	}

	public int getId() {
		return id;
	}

	public void setWordId(int wordId) {
		checkSeal();
		this.wordId = wordId;
	}

	public int getWordId() {
		return wordId;
	}

	public void setSoundId(int soundId) {
		checkSeal();
		this.soundId = soundId;
	}

	public int getSoundId() {
		return soundId;
	}

	public void setMorpho(MorphoState morpho) {
		checkSeal();
		this.morpho = morpho;
	}

	public MorphoState getMorpho() {
		return morpho;
	}

	public void setFilterState(int filterState) {
		checkSeal();
		this.filterState = filterState;
	}

	public int getFilterState() {
		return filterState;
	}

	public void setDictId(int dictId) {
		checkSeal();
		this.dictId = dictId;
	}

	public int getDictId() {
		return dictId;
	}

	/**
	 * setSealed itself is not guarded, so sealing can be undone.
	 */
	public void setSealed(boolean sealed) {
		this.sealed = sealed;
	}

	public boolean isSealed() {
		return sealed;
	}

	public void setAdditionalInfo(boolean additionalInfo) {
		checkSeal();
		this.additionalInfo = additionalInfo;
	}

	public boolean isAdditionalInfo() {
		return additionalInfo;
	}

	public boolean isMerged() {
		return merged;
	}

	public void setMerged(boolean merged) {
		checkSeal();
		this.merged = merged;
	}

	/**
	 * This and the setters below skip the seal check, and their fields are transient.
	 */
	public void setSupportedLink(boolean supportLink) {
		this.supportLink = supportLink;
	}

	public boolean isSupportLink() {
		return supportLink;
	}

	public boolean isIgnoreMorpho() {
		return isIgnoreMorpho;
	}

	public void setIgnoreMorpho(boolean ignoreMorpho) {
		this.isIgnoreMorpho = ignoreMorpho;
	}

	public boolean isShowTitle() {
		return isShowTitle;
	}

	public void setShowTitle(boolean isShowTitle) {
		this.isShowTitle = isShowTitle;
	}
	public boolean isCanSpannToOther() {
		return canSpannToOther;
	}

	public void setCanSpannToOther(boolean canSpannToOther) {
		this.canSpannToOther = canSpannToOther;
	}

	public int getMaxChars() {
		return maxChars;
	}

	public void setMaxChars(int maxChars) {
		this.maxChars = maxChars;
	}
}
