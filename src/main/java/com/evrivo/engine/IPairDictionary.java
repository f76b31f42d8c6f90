/*
 * Links a dictionary to the one for the opposite direction.
 */
package com.evrivo.engine;

/** A dictionary with a reverse direction. */
public interface IPairDictionary extends IDictionary
{
	IPairDictionary getPair();
}
