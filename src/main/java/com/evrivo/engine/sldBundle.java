/*
 * Opens and closes a container without reading any dictionary from it. The container is kept only
 * after its open succeeds, so after a failed open, close has nothing to do.
 */
package com.evrivo.engine;

/** The bundle base, a container shipped with the app; it holds no dictionary of its own. */
public class sldBundle implements IProtectedResource
{
	private sldPRC prc;

	public sldBundle()
	{
	}

	@Override
	public void open(String path, String id, sldTranslatorListener[] listeners, sldPRC prc) throws sldExceptionResource
	{
		prc.open(path, id);
		this.prc = prc;
	}

	@Override
	public void close() throws sldExceptionResource
	{
		if (prc != null)
			prc.close();
	}

	/** No serial number algorithm is known to the engine, so none is accepted. */
	@Override
	public boolean registerSerialNumber(String serialNumber, String platform)
	{
		return false;
	}
}
