package com.evrivo.engine;

/** A list made of some entries of another. */
public interface IFilteredDictionary
{
	/** Index in the original list of entry filteredIndex. */
	int getOriginalWordId(int filteredIndex);
}
