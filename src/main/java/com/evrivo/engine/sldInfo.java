/*
 * Lets a listener read a dictionary's texts by UI language and text code.
 */
package com.evrivo.engine;

/** Texts of a dictionary (name, title, direction ...), by UI language and text code. */
public interface sldInfo
{
	String getText(int languageCode, int textCode);
}
