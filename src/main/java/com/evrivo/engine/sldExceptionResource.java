/*
 * Checked error for a base resource that could not be found or read.
 */
package com.evrivo.engine;

/** A resource of a base could not be found or read. */
public class sldExceptionResource extends sldException
{
	public sldExceptionResource(int code)
	{
		super(code);
	}
}
