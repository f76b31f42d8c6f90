/*
 * Reusable result buffer that getResource fills with bytes and their valid length.
 */
package com.evrivo.engine;

/**
 * Buffer filled by sldPRC.getResource. data may be longer than the resource, so size is the
 * valid length.
 */
public class sldResource
{
	public int size;
	public byte[] data;
}
