/*
 * Parses a HEAD resource into a key-to-value map once and answers every info query from that map;
 * ids and language codes are packed again on each call. A filter's header shares the same map and
 * differs only in its word count.
 */
package com.evrivo.engine;

import java.util.HashMap;

/**
 * Header of one direction of a word base, read from its HEAD resource: "key=value" lines with id,
 * lang, pair (4-character codes), alphabet (the letters of the direction's language) and numbered
 * texts (0 name, 2 title, 3 short name, 5 direction, 9 provider, 10 web).
 */
public class sldHeader implements IDictionaryInfo, sldInfo
{
	private final HashMap<String, String> values;
	private final String version;
	private final int words;

	sldHeader(String text, String version, int words)
	{
		this(new HashMap<String, String>(), version, words);
		for (String line : text.split("\n"))
		{
			int eq = line.indexOf('=');
			if (eq > 0)
				values.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
		}
	}

	private sldHeader(HashMap<String, String> values, String version, int words)
	{
		this.values = values;
		this.version = version;
		this.words = words;
	}

	/** The same header for a list of another size, as a filter reports it. */
	sldHeader withWords(int count)
	{
		// The copy reuses the map, which nothing changes after parsing, so only the count differs.
		return new sldHeader(values, version, count);
	}

	/** "major.minor" of the base file. */
	public String getFileVersion()
	{
		return version;
	}

	String getAlphabet()
	{
		return values.get("alphabet");
	}

	@Override
	public int getDictID()
	{
		// Needs id, lang and pair lines of at least four characters each.
		return code(values.get("id"));
	}

	@Override
	public int getLanguageCode()
	{
		return code(values.get("lang"));
	}

	@Override
	public int getPairLanguageCode()
	{
		return code(values.get("pair"));
	}

	@Override
	public int getNumberOfWords()
	{
		return words;
	}

	/** The bases hold each text once, for every user interface language. */
	@Override
	public String getText(int languageCode, int textCode)
	{
		// languageCode is ignored, and a text code with no line gives null.
		return values.get(Integer.toString(textCode));
	}

	/** Packs 4 characters big-endian, low byte of each: "ABCD" is 0x41424344. */
	static int code(String s)
	{
		// Needs at least four characters; a char above 0xFF keeps only its low byte, and
		// characters after the fourth are ignored.
		int c = 0;
		for (int i = 0; i < 4; i++)
			c = (c << 8) | (s.charAt(i) & 0xFF);
		return c;
	}
}
