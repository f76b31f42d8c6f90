/*
 * Scores every base word by its FuzzyFilter.distance from the word's key, keeps those at or under
 * maxDeviation, orders them by score and keeps at most maxWordsCount.
 */
package com.evrivo.engine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/** The maxWordsCount words of a dictionary nearest to a word, nearest first, within maxDeviation edits. */
public class TopFuzzyFilter extends WordFilter
{
	public TopFuzzyFilter(IDictionary base, char[] word, int maxDeviation, int maxWordsCount) throws sldExceptionResource, sldExceptionInternal
	{
		super(base);
		String key = sldStr.key(word);
		String[] keys = keys(base);
		final int[] distances = new int[keys.length];
		ArrayList<Integer> found = new ArrayList<Integer>();
		for (int i = 0; i < keys.length; i++)
		{
			distances[i] = FuzzyFilter.distance(key, keys[i]);
			if (distances[i] <= maxDeviation)
				found.add(i);
		}
		// Collections.sort is stable, so words with equal distance stay in base order.
		Collections.sort(found, new Comparator<Integer>()
		{
			@Override
			public int compare(Integer a, Integer b)
			{
				return distances[a] - distances[b];
			}
		});
		// A maxWordsCount of zero gives an empty list; a negative one makes subList throw.
		setWords(found.subList(0, Math.min(maxWordsCount, found.size())));
	}
}
