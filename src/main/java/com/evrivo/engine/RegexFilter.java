/*
 * Builds a filtered list by scanning every base word once, in base order, and keeping those whose
 * dictionary-order key matches the pattern's key. Case and Arabic vowel marks are therefore
 * ignored on both sides.
 */
package com.evrivo.engine;

import java.util.ArrayList;

/**
 * The words of a dictionary that match a pattern in dictionary order, where '*' stands for any
 * text and '?' for one character. Each match is told to the callback while the constructor scans;
 * its false ends the scan.
 */
public class RegexFilter extends WordFilter
{
	public RegexFilter(IDictionary base, char[] pattern, IRegex callback) throws sldExceptionResource, sldExceptionInternal
	{
		super(base);
		String key = sldStr.key(pattern);
		ArrayList<Integer> found = new ArrayList<Integer>();
		int count = base.getInfo().getNumberOfWords();
		for (int i = 0; i < count; i++)
		{
			char[] word = base.getWordCharsByIndex(i, 0);
			if (matches(key, 0, sldStr.key(word), 0))
			{
				found.add(i);
				// The word is added before the callback is asked, so the match that stops the scan
				// stays in the list.
				if (!callback.wordFound(word, i))
					break;
			}
		}
		setWords(found);
	}

	/**
	 * Recursive wildcard test: pattern "c?t*" against "cats" takes c, then a for '?', then t, and
	 * '*' takes "s"; against "ct" it fails because '?' needs a character.
	 */
	private static boolean matches(String p, int pi, String s, int si)
	{
		if (pi == p.length())
			return si == s.length();
		char c = p.charAt(pi);
		if (c == '*')
			return matches(p, pi + 1, s, si) || (si < s.length() && matches(p, pi, s, si + 1));
		return si < s.length() && (c == '?' || c == s.charAt(si)) && matches(p, pi + 1, s, si + 1);
	}
}
