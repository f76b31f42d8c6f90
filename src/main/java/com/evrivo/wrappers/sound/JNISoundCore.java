/*
 * Serves dictionary sounds through a native library and, unless the base language code equals a
 * fixed constant, also through a Java SoundCore. open must run first: it creates and opens the
 * Native handler, then reads the language code to decide whether to open the Java core as well.
 * Dictionary info and the frequency are read from the native side on each call by numeric query
 * codes. getSoundData repeats the language test to pick its source, and close releases whichever
 * of the two parts exist.
 */
package com.evrivo.wrappers.sound;

import android.util.Log;

import com.evrivo.almawrid.arabic_english.Language;
import com.evrivo.engine.IDictionaryInfo;
import com.evrivo.engine.sldExceptionResource;
import com.evrivo.engine.sldExceptionStr;
import com.evrivo.engine.sldPRC;
import com.evrivo.engine.sldStr;
import com.evrivo.engine.sldTranslatorListener;
import com.evrivo.sound.SoundCore;
import com.evrivo.sound.SoundData;
import com.evrivo.sound.jni.Native;

import java.io.DataOutput;
import java.io.IOException;
import java.io.RandomAccessFile;

public class JNISoundCore implements ISoundCore
{
	private Native handler; 
	
	/**
	 * Query codes passed as the type argument of getSoundInfo to select which value comes back.
	 */
	protected static final int WORD_COUNT = 200;
	protected static final int LANG_CODE = 201;
	protected static final int DICT_ID = 202;
	protected static final int FREQ = 203;	
	
	public void setStringHandler(sldStr stringManager)
	{
		//no implementation required
	}

	public IDictionaryInfo getInfo()
	{
		return new IDictionaryInfo(){

			private int getInt(int type)
			{
				// Queries use index 0; a null result becomes 0, and any non-null result must be an
				// Integer or the cast throws ClassCastException.
				Object obj = handler.getSoundInfo(0, type);
				return obj == null ? 0 : ((Integer)obj).intValue();
			}
			
			public String getText(int index, int type)
			{
				Object obj = handler.getSoundInfo(index, type);
				// A result that is not a String becomes null instead of failing the cast.
				obj = (obj==null || obj instanceof String ? obj : null);
				return (String)obj;
			}
			
			public int getPairLanguageCode()
			{
				return getInt(LANG_CODE);
			}
			
			public int getNumberOfWords()
			{
				return getInt(WORD_COUNT);
			}
			
			public int getLanguageCode()
			{
				return getInt(LANG_CODE);
			}
			
			public int getDictID()
			{
				return getInt(DICT_ID);
			}
		};

	}
	public int findWord(String word)
	{
		return handler.findWord(word);
	}

	public void writeSoundData(String word, String outFileName) throws IOException,
			sldExceptionResource 
	{
		RandomAccessFile ra = null;
		try{
			// The rw mode creates a missing file without truncating an existing one; the native
			// side then writes to the same path by name, and the finally block closes the handle
			// even when writing throws.
			ra = new RandomAccessFile(outFileName, "rw");
			handler.writeWord(word, outFileName);
		}finally{			
			if(ra != null){
				ra.close();
			}
		}	
	}

	public void writeSoundData(int word, String outFileName) throws IOException,
			sldExceptionResource
	{
		RandomAccessFile ra = null;
		try{
			ra = new RandomAccessFile(outFileName, "rw");
			handler.writeWord(word, outFileName);
		}finally{			
			if(ra != null){
				ra.close();
			}
		}	
	}

	public void writeSoundData(int word, DataOutput dos) throws IOException,
			sldExceptionResource
	{
	}
	
	public void close() throws sldExceptionResource
	{
		if (handler != null)	{
			handler.close();		
		}
		if (core != null)	{
			core.close();
		}
	}

	public void initProtection()
	{
		//no op
	}

	/**
	 * Set only by open, and only when the language test passes; otherwise it stays null and close
	 * skips it.
	 */
	SoundCore core;
	
	public void open(String dictPath, String resourcePath,
			sldTranslatorListener[] translateLiseners, sldPRC prc)
			throws sldExceptionResource, sldExceptionStr
	{	
		if(null == handler){
			handler = new Native();
		}
	
		// A slash is appended to the dictionary path, and resourcePath fills both resource
		// arguments; a nonzero result aborts with sldExceptionResource before the Java core is
		// touched.
		int r  = handler.open(dictPath + "/", resourcePath, resourcePath);
		
		if(r != 0){
			throw new sldExceptionResource(516);
		}

		Log.d("$$JNISoundCore.open", "Chinese language code = " + Language.Chinese.getCode() + ", base language code  " + getInfo().getLanguageCode());
		// non-Chinese bases also need the Java sound core
		if(1852401763 != getInfo().getLanguageCode()){
			core = new SoundCore();
			
			core.open(dictPath, resourcePath, translateLiseners, prc);	
		}
	}
	
	public boolean registerSerialNumber(String serialNumber, String platformStr)
	{
		return true;
	}

	public void saveRegistration()
	{
	}

	public SoundData getSoundData(int wordNumber) throws sldExceptionResource, IOException
	{
		SoundData sdata = null;		
		
		// Uses the same test as open, so core has been opened whenever this branch runs after
		// open; in the other branch only the frequency is set on a new SoundData.
		if(1852401763 != getInfo().getLanguageCode()){
				sdata = core.getSoundData(wordNumber);
		}else{
			sdata = new SoundData();
			sdata.freq = getSpeexFreq();
		}
		return sdata;
	}

	public int getSpeexFreq()
	{
		Object obj = handler.getSoundInfo(0, FREQ);
		return obj == null ? 0 : ((Integer)obj).intValue();
	}
	
}
