/*
 * Gives a stream over a stored resource such as an image, named by its class and index.
 */
package com.evrivo.engine;

import java.io.InputStream;

/** A dictionary with images, read by resource class and index. */
public interface IMultimediaDictionary
{
	InputStream getResourceInputStream(String type, int index) throws sldExceptionResource;
}
