/*
 * Checked exception carrying only a message, for Blowfish failures.
 */
package com.evrivo.guard;

public class BlowfishException extends Exception
{
  public BlowfishException(String description)		{ super(description); }
}
