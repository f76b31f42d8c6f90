/*
 * Morphology backend that forwards calls to a native library through a Native handle. open creates
 * the handle on first use and must succeed before getBaseForms or getInfo, which call the handle
 * without checks; a nonzero native result becomes sldExceptionResource(516). getBaseForms regroups
 * the native flat array of base-word and form-name pairs into one WordForm per distinct base word.
 * getInfo exposes the opened data's header numbers and info strings through IDictionaryInfo.
 */
package com.evrivo.wrappers.morphology;

import com.evrivo.almawrid.arabic_english.Utils;
import com.evrivo.engine.IDictionaryInfo;
import com.evrivo.engine.sldExceptionResource;
import com.evrivo.engine.sldPRC;
import com.evrivo.engine.sldTranslatorListener;
import com.evrivo.morphology.WordForm;
import com.evrivo.morphology.jni.Native;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class JNIMorphoData implements IMorphologyCore {

	private Native handler;
	
	@Override
	public void open(String path, String morphoId, sldTranslatorListener[] listeners, sldPRC sldPRCFile) 
			throws sldExceptionResource {
		if (handler == null) { 
			handler = new Native();
		}
		
		// The native side receives the directory with a "/" appended.
		int r = handler.open(path+"/",morphoId);
		if (r != 0) {
			throw new sldExceptionResource(516);
		}
	}

	@Override
	public void close() {
		if (handler != null) {
			handler.close();
		}
	}

	@Override
	public WordForm[] getBaseForms(String word) {
		String s = Utils.removeStress(word);
		String[] res = handler.getBaseForms(s);
		
		if (res == null) return null;
		HashMap<String, ArrayList<String>> forms = new HashMap<String, ArrayList<String>>();
		
		// res holds pairs: even index the base word, odd index its form name, and an unpaired last
		// element is skipped by the integer division. For ["go","A","go","B","went","A"], go gets
		// [A,B] and went gets [A]; a repeated pair adds nothing.
		for (int i = 0; i < res.length/2;++i) {
			ArrayList<String> v = forms.get(res[i*2]);
			if (v == null) {
				v = new ArrayList<String>();
			}
			if (! v.contains(res[i*2+1])) {			
				v.add(res[i*2+1]);
			}
			forms.put(res[i*2], v);
		}
				
		// Result order follows the HashMap's key order, not the order the native side returned.
		WordForm[] result = new WordForm[forms.size()];
		int i = 0;
		Iterator<String> it = forms.keySet().iterator();
		
		while (it.hasNext()) {
			result[i] = new WordForm();
			result[i].word = it.next();
			ArrayList<String> v = forms.get(result[i].word);
			result[i].formNames = v.toArray(new String[v.size()]);
			++i;
		}
		
		return result;
	}

	@Override
	public IDictionaryInfo getInfo() {
		return new IDictionaryInfo() {
			
			@Override
			public int getPairLanguageCode() {
				return getLanguageCode();
			}
			
			@Override
			public int getNumberOfWords() {
				return handler.getHeaderInt(4);
			}
			
			@Override
			public int getLanguageCode() {
				return handler.getHeaderInt(5);
			}
			
			@Override
			public int getDictID() {
				return handler.getHeaderInt(6);
			}
			
			@Override
			public String getText(int LanguageCode, int TextCode) {
				String info;

				// Text codes 7 and 8 both read native info 0, any code not listed gives null, and
				// LanguageCode is not used.
				switch (TextCode) {
				case 0x0007:
				case 0x0008:
					info = handler.getInfo(0);
					break;
				case 0x0009:
					info = handler.getInfo(1);
					break;
				case 0x000A:
					info = handler.getInfo(2);
					break;
				case 0x012C:
					info = handler.getInfo(4);
					break;
				case 0x012D:
					info = handler.getInfo(3);
					break;
				default:
					info = null;
				}

				return info;
			}
		};
	}

}
