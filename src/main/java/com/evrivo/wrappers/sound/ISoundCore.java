/*
 * Declares how a dictionary's sounds are looked up and written. findWord turns a word into a
 * number, and that number is passed to getSoundData or to the writeSoundData overloads, which
 * write to a stream or to a named file; one overload writes by the word's text instead.
 */
package com.evrivo.wrappers.sound;

import com.evrivo.engine.IDictionaryInfo;
import com.evrivo.engine.IProtectedResource;
import com.evrivo.engine.sldExceptionResource;
import com.evrivo.engine.sldStr;
import com.evrivo.sound.SoundData;

import java.io.DataOutput;
import java.io.IOException;

public interface ISoundCore extends IProtectedResource
{	
	public abstract void writeSoundData(int word, DataOutput dos) throws IOException, sldExceptionResource;

	public abstract void writeSoundData(int word, String outFileName) throws IOException, sldExceptionResource;
	
	public abstract void writeSoundData(String word, String outFileName) throws IOException, sldExceptionResource;

	public abstract int findWord(String word)  throws IOException;

	public abstract IDictionaryInfo getInfo();

	public abstract void setStringHandler(sldStr strHandler);

	public abstract SoundData getSoundData(int wordNumber) throws IOException,sldExceptionResource;

	/**
	 * Has no modifiers, but interface methods are implicitly public and abstract, so implementers
	 * treat it like the others.
	 */
	int getSpeexFreq();

}
