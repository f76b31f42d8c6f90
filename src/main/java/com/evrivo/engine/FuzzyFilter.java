package com.evrivo.engine;

import java.util.ArrayList;

/** The words of a dictionary within maxDeviation edits (insert, delete, replace) of a word. */
public class FuzzyFilter extends WordFilter
{
	public FuzzyFilter(IDictionary base, char[] word, int maxDeviation) throws sldExceptionResource, sldExceptionInternal
	{
		super(base);
		String key = sldStr.key(word);
		String[] keys = keys(base);
		ArrayList<Integer> found = new ArrayList<Integer>();
		for (int i = 0; i < keys.length; i++)
			if (distance(key, keys[i]) <= maxDeviation)
				found.add(i);
		setWords(found);
	}

	/** Levenshtein distance. */
	static int distance(String a, String b)
	{
		int[] row = new int[b.length() + 1];
		for (int j = 0; j <= b.length(); j++)
			row[j] = j;
		for (int i = 1; i <= a.length(); i++)
		{
			int diag = row[0];
			row[0] = i;
			for (int j = 1; j <= b.length(); j++)
			{
				int up = row[j];
				row[j] = Math.min(Math.min(row[j] + 1, row[j - 1] + 1), diag + (a.charAt(i - 1) == b.charAt(j - 1) ? 0 : 1));
				diag = up;
			}
		}
		return row[b.length()];
	}
}
