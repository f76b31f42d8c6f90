/*
 * Common checked base of the engine's exceptions; it carries only a numeric code, which the
 * message shows after "engine error ".
 */
package com.evrivo.engine;

/**
 * Base of the engine's checked exceptions. The code tells what failed: 514 asset read, 515 container
 * not opened, 516 missing resource or bad file, 517 failed close.
 */
public class sldException extends Exception
{
	public sldException(int code)
	{
		super("engine error " + code);
	}
}
