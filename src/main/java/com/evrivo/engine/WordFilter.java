/*
 * Maps positions of a sub-list onto indices of a base dictionary. Subclasses collect base indices
 * and pass them to setWords, which fixes the list and its info; every later lookup and translation
 * goes through ids to the base. setWords must run before the other methods, since ids and info
 * stay null until then.
 */
package com.evrivo.engine;

import java.util.List;

/**
 * A list of some words of another dictionary, in the order given. Its info is the base's, with the
 * filtered number of words; translating an entry translates the base's word.
 */
public abstract class WordFilter implements IDictionary, IFilteredDictionary
{
	protected final IDictionary base;
	private int[] ids;
	private sldHeader info;

	protected WordFilter(IDictionary base)
	{
		this.base = base;
	}

	/** Sets the base indices the list holds. */
	protected void setWords(List<Integer> originalIds)
	{
		ids = new int[originalIds.size()];
		for (int i = 0; i < ids.length; i++)
			ids[i] = originalIds.get(i);
		// The base's info must be an sldHeader for this cast; the copy keeps its texts but reports
		// the filtered count.
		info = ((sldHeader) base.getInfo()).withWords(ids.length);
	}

	/** The dictionary-order form of every word of the base, by base index. */
	static String[] keys(IDictionary base) throws sldExceptionResource, sldExceptionInternal
	{
		// Reads every headword of the base without translating it, so the cost grows with the base
		// size.
		String[] keys = new String[base.getInfo().getNumberOfWords()];
		for (int i = 0; i < keys.length; i++)
			keys[i] = sldStr.key(base.getWordCharsByIndex(i, 0));
		return keys;
	}

	@Override
	public int getOriginalWordId(int filteredIndex)
	{
		return ids[filteredIndex];
	}

	@Override
	public IDictionaryInfo getInfo()
	{
		return info;
	}

	/** The first word of the list not before text, or the last one. */
	@Override
	public int getWordByText(char[] text) throws sldExceptionResource, sldExceptionInternal
	{
		// Linear scan that never goes past the last entry and returns 0 on an empty list; on a
		// list not in dictionary order it gives the first entry that does not sort before text.
		int i = 0;
		while (i < ids.length - 1 && base.getStringManager().strWCMP(base.getWordCharsByIndex(ids[i], 0), text) < 0)
			i++;
		return i;
	}

	@Override
	public char[] getWordCharsByIndex(int index, int translate) throws sldExceptionResource, sldExceptionInternal
	{
		if (index < 0 || index >= ids.length)
			throw new sldExceptionInternal(index);
		return base.getWordCharsByIndex(ids[index], translate);
	}

	@Override
	public sldStr getStringManager()
	{
		return base.getStringManager();
	}
}
