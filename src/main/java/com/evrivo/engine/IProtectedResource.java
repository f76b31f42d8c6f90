/*
 * Life cycle of a base inside a container: open it with the listeners that receive its articles,
 * close it, and offer a serial number for registration.
 */
package com.evrivo.engine;

/** A base that is opened through a container and may need registration. */
public interface IProtectedResource
{
	void open(String path, String baseId, sldTranslatorListener[] listeners, sldPRC prc) throws sldExceptionResource, sldExceptionStr;

	void close() throws sldExceptionResource;

	boolean registerSerialNumber(String serialNumber, String platform);
}
