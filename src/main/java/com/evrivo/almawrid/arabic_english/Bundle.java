/*
 * Holds an opened dictionary engine together with its bundle, sound and morphology resources. It
 * indexes the default Dictionary and its optional pair both by id and by direction string, and
 * close releases all of the held resources.
 */
package com.evrivo.almawrid.arabic_english;

import com.evrivo.engine.sldBundle;
import com.evrivo.engine.sldDecoder;
import com.evrivo.engine.sldExceptionResource;

import java.util.HashMap;

public class Bundle {

	private sldDecoder engine;
	private sldBundle bundle;
	private Sound sound;
	private Morphology morpho;
	
	private HashMap<Integer, Dictionary> dictionaries;
	private HashMap<String, Dictionary> directions;
	
	public Bundle(sldDecoder engine, sldBundle bundle, Sound sound, Morphology morpho) {
		super();
		this.engine = engine;
		this.bundle = bundle;
		this.sound = sound;
		this.morpho = morpho;
		
		this.dictionaries = new HashMap<Integer, Dictionary>();
		this.directions = new HashMap<String, Dictionary>();
		
		// The default dictionary is built from the engine, then its pair if one exists. Both maps
		// receive each dictionary, so an id lookup and a direction lookup reach the same object.
		Dictionary dict = new Dictionary(engine, sound != null ? sound.getSoundBase() : null, morpho != null ? morpho.getMorphoBase() : null);
		dictionaries.put(dict.getId(), dict); directions.put(dict.getDirection().toString(), dict);
		dict = dict.getPair();
		if (dict != null){
			dictionaries.put(dict.getId(), dict); directions.put(dict.getDirection().toString(), dict);			
		}
	}
	
	public Dictionary getDefault(){
		return get(engine.getInfo().getDictID());
	}
	
	public Dictionary get(int id){
		return dictionaries.get(id);
	}
	
	public Dictionary get(sldDecoder engine){
		return dictionaries.get(engine.getInfo().getDictID());
	}
	
	/**
	 * A null direction falls back to the default dictionary; an unknown direction gives null.
	 */
	public Dictionary get(Direction dir){
		return dir == null ? getDefault() : directions.get(dir.toString());
	}
	
	public sldDecoder getEngine() {
		return engine;
	}

	public sldBundle getBundle() {
		return bundle;
	}

	public Sound getSound() {
		return sound;
	}

	public Morphology getMorpho() {
		return morpho;
	}

	/**
	 * Order: the sound cache is cleared first, then the main and pair sound cores are closed under
	 * the sound object's lock, then the bundle, the engine and morphology. A caught failure is
	 * printed and the remaining resources are still closed.
	 */
	public void close(){
	    //clearing the sound cache before the sound cores are closed
		if (sound != null) synchronized (sound) {
			sound.clearSoundCache();
			if (sound.getSoundBase().getSoundCore() != null) {
				try {
					sound.getSoundBase().getSoundCore().close();
				} catch (sldExceptionResource e) {
					e.printStackTrace();
				}
			}
			if (sound.getSoundBase().getPair().getSoundCore() != null) {
				try {
					sound.getSoundBase().getPair().getSoundCore().close();
				} catch (sldExceptionResource e) {
					e.printStackTrace();
				}
			}
		}
		if (bundle != null) {
			try {
				bundle.close();
			} catch (sldExceptionResource e) {
				e.printStackTrace();
			}
		}
		if (engine != null) {
			try {
				engine.close();
			} catch (sldExceptionResource e) {
				e.printStackTrace();
			}
		}
		if (morpho != null) morpho.close();
	}

	public boolean hasPair(){
		return getDefault().hasPair();
	}
	
}
