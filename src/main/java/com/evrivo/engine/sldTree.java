/*
 * Style record whose package-private fields the decoder sets from STYL lines and listeners read
 * through the getters. A new tree is kind 0 and colour 0, at normal size and level, with no flags.
 */
package com.evrivo.engine;

/**
 * Style of one chunk of an article. getLanguage is the chunk's kind: 0 text in the dictionary's own
 * language, 1 in the pair language, 2 phonetics, 3 a metadata tag, 4 plain text that is never linked.
 */
public class sldTree
{
	int language;
	int color;
	boolean bold;
	boolean italic;
	boolean underline;
	int fontSize;
	int level;

	public sldTree()
	{
	}

	public int getLanguage()
	{
		return language;
	}

	/** RGB without alpha. */
	public int getColor()
	{
		return color;
	}

	public boolean isBold()
	{
		return bold;
	}

	public boolean isItalic()
	{
		return italic;
	}

	public boolean isUnderline()
	{
		return underline;
	}

	/** 0 normal, 1 large, 2 small. */
	public int getFontSize()
	{
		return fontSize;
	}

	/** 0 normal, 1 subscript, 2 superscript. */
	public int getLevel()
	{
		return level;
	}

	/** The bases have no link types. */
	public int getLinkType()
	{
		return 0;
	}
}
