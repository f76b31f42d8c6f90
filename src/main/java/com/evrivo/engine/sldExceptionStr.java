/*
 * Checked error for base text that could not be decoded.
 */
package com.evrivo.engine;

/** A base's text data could not be decoded. */
public class sldExceptionStr extends sldException
{
	public sldExceptionStr(int code)
	{
		super(code);
	}
}
