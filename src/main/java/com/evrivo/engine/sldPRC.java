/*
 * Resource container: open it, read resources by 4-character class and index, then close it.
 */
package com.evrivo.engine;

/** A container of resources, each named by a 4-character class and an index. */
public interface sldPRC
{
	/** Opens the container named id in the folder path. */
	void open(String path, String id) throws sldExceptionResource;

	/** Reads resource (classId, index) into res; with res null only checks that it exists. */
	void getResource(sldResource res, String classId, int index) throws sldExceptionResource;

	void close() throws sldExceptionResource;
}
