/*
 * Adapts a Java SoundCore to ISoundCore by forwarding nearly every call to a single core created
 * along with the wrapper. Equality and hashing also go through the core, so a wrapper can compare
 * equal to another wrapper or to a bare SoundCore. The numeric file-name writer opens the file and
 * reuses the stream writer. Writing by word text and getSpeexFreq throw
 * UnsupportedOperationException.
 */
package com.evrivo.wrappers.sound;

import com.evrivo.engine.IDictionaryInfo;
import com.evrivo.engine.sldExceptionResource;
import com.evrivo.engine.sldExceptionStr;
import com.evrivo.engine.sldPRC;
import com.evrivo.engine.sldStr;
import com.evrivo.engine.sldTranslatorListener;
import com.evrivo.sound.SoundCore;
import com.evrivo.sound.SoundData;

import java.io.DataOutput;
import java.io.IOException;
import java.io.RandomAccessFile;

public class  JavaSoundCore implements ISoundCore
{
	/**
	 * Created with the wrapper and never replaced, so open, lookups and close all act on the same
	 * instance.
	 */
	private SoundCore core = new SoundCore();

	public void close() throws sldExceptionResource
	{
		core.close();
		
	}
	@Override
	public boolean equals(Object obj)
	{
		
		if(obj instanceof JavaSoundCore){
			return core.equals(((JavaSoundCore)obj).core);
		}else if(obj instanceof SoundCore){
			return core.equals(obj);
		}else{
			return false;
		}
	}
	
	public int hashCode()
	{
		// Derived from the core's hash, so two wrappers around cores with equal hashes also hash
		// alike.
		return core.hashCode() + 42; 
	}
	
	public int findWord(String word) throws IOException
	{		
		return core.findWord(word);
	}
	
	public IDictionaryInfo getInfo()
	{		
		return core.getInfo();
	}
	
	public void initProtection()
	{		
		core.initProtection();
	}
	
	public boolean isInitialized()
	{		
		return core.isInitialized();
	}
	
	public void open(String dictPath, String resourcePath, sldTranslatorListener[] translateLiseners, sldPRC prc) throws sldExceptionResource, sldExceptionStr
	{		
		core.open(dictPath, resourcePath, translateLiseners, prc);
		
	}
	
	public boolean registerSerialNumber(String aSerialNumber, String aPlatformStr)
	{		
		return core.registerSerialNumber(aSerialNumber, aPlatformStr);
	}
	
	public void setStringHandler(sldStr strHandler)
	{		
		core.setStringHandler(strHandler);
	}
	
	public void writeSoundData(int word, DataOutput dos) throws IOException, sldExceptionResource
	{
		core.writeSoundData(word, dos);;		
	}
	
	public void writeSoundData(int word, String outFileName) throws IOException,
			sldExceptionResource
	{
		RandomAccessFile ra = null;
		try{
			// The RandomAccessFile serves as the DataOutput. "rw" creates a missing file, an existing
			// one is cut to nothing first, and the finally block closes it even when writing throws.
			ra = new RandomAccessFile(outFileName, "rw");
			ra.setLength(0);
			// Goes through this class's stream overload, so any change made there also changes
			// what lands in the file.
			writeSoundData(word, ra);
		}finally{			
			if(ra != null){
				ra.close();
			}
		}		
	}
	public void saveRegistration()
	{
	}
	
	public SoundData getSoundData(int wordNumber) throws sldExceptionResource, IOException 
	{
		return  core.getSoundData(wordNumber);
	}
	/**
	 * Callers who have a word's text must first call findWord and then use the numeric overload,
	 * since this method always throws.
	 */
	public void writeSoundData(String word, String outFileName) throws IOException,
			sldExceptionResource
	{
		throw new UnsupportedOperationException("Not supported yet.");
		
	}
	public int getSpeexFreq()
	{
		throw new UnsupportedOperationException("Not supported yet.");
	}
}
