/*
 * The word lists throw it with the bad index itself as the code.
 */
package com.evrivo.engine;

/** The engine was asked for something outside its data, such as a word index past the list. */
public class sldExceptionInternal extends sldException
{
	public sldExceptionInternal(int code)
	{
		super(code);
	}
}
