package com.evrivo.engine;

/** A dictionary with info articles beside its word list. */
public interface IBrandDictionary
{
	int getNumberOfInfo();

	CharSequence getInfoName(int index) throws sldExceptionResource;

	/** Sends info article index to the listeners, starting with state 3. */
	void getInfoText(int index) throws sldExceptionResource;
}
