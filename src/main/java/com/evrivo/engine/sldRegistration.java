/*
 * Serial-number checker with fixed answers: every serial is refused, none is a bundle and the base
 * id is 0.
 */
package com.evrivo.engine;

/**
 * Checks a serial number before it is sent to the server. No serial number algorithm is known to
 * the engine, so none is accepted and none names a base or a bundle.
 */
public class sldRegistration
{
	public sldRegistration()
	{
	}

	public boolean registerSerialNumber(String serial, String platform)
	{
		return false;
	}

	public boolean isBundle()
	{
		return false;
	}

	public int getBaseDictID()
	{
		return 0;
	}
}
