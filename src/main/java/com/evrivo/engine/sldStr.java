/*
 * Helpers over zero-terminated char arrays: length, exact and dictionary-order comparison, a
 * prefix test and splitting a headword at its tab. Dictionary order works by comparing the key of
 * each word.
 */
package com.evrivo.engine;

/**
 * Strings of the engine: char arrays that end at their first '\0' or at the array's end. The
 * dictionary order compares words with letter case and Arabic vowel marks left out.
 */
public class sldStr
{
	public static int strWLen(char[] s)
	{
		int i = 0;
		while (i < s.length && s[i] != 0)
			i++;
		return i;
	}

	/** Exact comparison, char by char. */
	public static int strWCmp(char[] a, char[] b)
	{
		// Unlike strWCMP, this one keeps case: "Cat" and "cat" differ here but are equal there.
		return new String(a, 0, strWLen(a)).compareTo(new String(b, 0, strWLen(b)));
	}

	/** Dictionary order; 0 means the same word. */
	public int strWCMP(char[] a, char[] b)
	{
		return key(a).compareTo(key(b));
	}

	public boolean startsWith(char[] text, char[] prefix)
	{
		return key(text).startsWith(key(prefix));
	}

	/**
	 * Writes into dst the word of src, up to a tab, and '\0'; what follows the tab goes to rest
	 * when it is given. A headword "word\tproperties" searches as "word".
	 */
	public void split(char[] src, char[] dst, char[] rest)
	{
		// dst needs room for the word plus '\0', and rest for the tail plus '\0': "go\tverb" gives
		// "go" and "verb". With no tab, rest is left untouched.
		int len = strWLen(src);
		int i = 0;
		while (i < len && src[i] != '\t')
			dst[i] = src[i++];
		dst[i] = 0;
		if (rest != null && i < len)
		{
			System.arraycopy(src, i + 1, rest, 0, len - i - 1);
			rest[len - i - 1] = 0;
		}
	}

	/** The form that dictionary order compares: lower case, without Arabic vowel marks and tatweel. */
	static String key(char[] s)
	{
		int len = strWLen(s);
		StringBuilder sb = new StringBuilder(len);
		for (int i = 0; i < len; i++)
		{
			char c = s[i];
			// Words that differ only in these characters give the same key and so compare equal.
			if ((c >= '\u064B' && c <= '\u065F') || c == '\u0670' || c == '\u0640')
				continue;
			sb.append(Character.toLowerCase(c));
		}
		return sb.toString();
	}
}
