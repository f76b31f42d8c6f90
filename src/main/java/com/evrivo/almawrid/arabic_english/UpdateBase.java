/*
 * Decides when the stored dictionary, sound and morphology bases must be fetched again. init
 * reads, from string resources, each base id with its expected version and file size, keyed by id.
 * isNeedCheckUpdate compares the installed app versionCode with the one saved in preferences and
 * saves the newer one. checkUpdate then walks each group's storage folder and deletes any existing
 * .prc base that is out of date. It returns whether anything was deleted.
 */
package com.evrivo.almawrid.arabic_english;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.evrivo.engine.HexUtils;
import com.evrivo.engine.sldExceptionResource;
import com.evrivo.engine.sldPRC;
import com.evrivo.engine.sldResource;

import java.io.File;
import java.util.HashMap;

public class UpdateBase {

	private int versionCode;
	private HashMap<String,String> versions=new HashMap<String, String>();
	private HashMap<String,String> lengths=new HashMap<String, String>();
	private Context mContext;
	private int[] idsDict;
	private int[] idsSound;
	private int[] idsMorpho;
	
	public UpdateBase(Context context ){
		mContext=context;
		init();
	}

	private void init() {
		loadVersionCode();
		
		// ids, vers and len are parallel arrays: entry i of vers and len belongs to ids[i], so the
		// three must keep the same order and length.
		int[] ids=new int[]{
				R.string.shdd_id_dictonary_part1,
				R.string.shdd_id_dictonary_part2, 
				R.string.shdd_id_sound_part1,
				R.string.shdd_id_sound_part2,
				R.string.shdd_morph_id1,
				R.string.shdd_morph_id2
				};
			idsDict=new int[]{R.string.shdd_id_dictonary_part1,R.string.shdd_id_dictonary_part2};
			idsSound=new int[]{R.string.shdd_id_sound_part1,R.string.shdd_id_sound_part2  };
			idsMorpho=new int[]{R.string.shdd_morph_id1,R.string.shdd_morph_id2};
					
		
					int[] vers=new int[]{
							R.string.shdd_id_dictonary_version1,
							R.string.shdd_id_dictonary_version2,
							R.string.shdd_id_sound_version1, 
							R.string.shdd_id_sound_version2,
							R.string.shdd_morph_version1,
							R.string.shdd_morph_version2
							};
					
					int[] len=new int[]{
							R.string.shdd_id_dictonary_size1, 
							R.string.shdd_id_dictonary_size2, 
							R.string.shdd_id_sound_size1, 
							R.string.shdd_id_sound_size2,
							R.string.shdd_morph_size1,
							R.string.shdd_morph_size2
							};
								
								
								
					
					for (int i = 0; i < ids.length; i++) 
					{
						String id=getStr(ids[i]);
						versions.put(id,getStr(vers[i]));
						 
						lengths.put(id, getStr(len[i]));
							 
						}
						 

			}

	/**
	 * The saved value is -1 on first run, so any real versionCode counts as newer and is stored.
	 * If the package lookup fails, it returns false and saves nothing.
	 */
	public boolean isNeedCheckUpdate(){
		int curentVersion = 0;
		try {
			PackageInfo pi;
			pi = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
			curentVersion = pi.versionCode;
			
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
		
		if(curentVersion>versionCode){
			versionCode=curentVersion;
			saveVersionCode();
			return true;
		}		
			
		return false;
	}

	private void loadVersionCode() {
		 SharedPreferences pref = Start.getPreferences(mContext);
		 versionCode = pref.getInt("versionCode", -1);	
	}
	
	private void saveVersionCode(){
		 SharedPreferences pref = Start.getPreferences(mContext);
		 SharedPreferences.Editor edit = pref.edit();
		 edit.putInt("versionCode", versionCode);
		 edit.commit();
	}
	
	private String getStr(int id){
		return mContext.getString(id);
	}
	
	public boolean checkUpdate() {
		boolean needUpdate = false;

		String path = StartThread.getDicPath(mContext, ClientState.getDictionaryStorageType());
		
		needUpdate = updateGroupBase(idsDict, path,false);
		
		path = StartThread.getDicPath(mContext, ClientState.getSoundStorageType());
		// Non-short-circuit |= makes every group run, so stale bases in later groups are still
		// deleted after an earlier group found one.
		needUpdate |=	updateGroupBase(idsSound, path,false);

		path = StartThread.getDicPath(mContext, ClientState.getMorphologyStorageType());
		needUpdate |=	updateGroupBase(idsMorpho, path,true);
		
		return needUpdate;
	}
	
	private boolean updateGroupBase(int[] res , String path, boolean ignoreVersion){
		boolean needUpdate = false;

		for (int i : res) {
			String baseId = getStr(i);
			// Ids that resolve to an empty string and bases with no file on disk are skipped.
			if (!baseId.equals("") && getFile(path, baseId).exists()){
				if(chekForUpdateById(path,  baseId)){
					deleteBase(path, baseId);
					needUpdate= true; 
				}
			}
		}
		return needUpdate;
	}

	private void deleteBase(String path, String baseID) {
		File f = getFile(path, baseID);
		if (f.exists()) {
			Log.i("UpdateBase","Base " + f.getAbsolutePath() + " need update");
			f.delete();
		}
	}
	
	/**
	 * Adds a trailing slash when needed: path "/data/d" and id "X" give "/data/d/X.prc".
	 */
	private File getFile(String path, String baseID) {
		if (!path.endsWith("/"))
			path += '/';
		return new File((new String(path + baseID + ".prc")));
	}
	
	/**
	 * A base that cannot be opened is reported as not needing an update. When either version is
	 * unknown or "0.0", it falls back to comparing the file length with the expected size, and any
	 * difference counts as an update. Long.parseLong throws if that size string is not numeric.
	 */
	private boolean chekForUpdateById(String path, String dictID) {
		FastSldFile fast = new FastSldFile();
		try {
			fast.open(path, dictID);
		} catch (sldExceptionResource e) {
			return false;
		}
		String ver = getVersion(fast);
		try {
			fast.close();
		} catch (sldExceptionResource e) {
		}
		if (ver==null || ver.equals("0.0") || versions.get(dictID).equals("0.0")) {
			long lOld = getLengthBase(dictID,path);
			return lOld != Long.parseLong(lengths.get(dictID));
		} else {
			return compareFloatStrings(ver, versions.get(dictID));
		}
	}
	
	private String getVersion(sldPRC mSldPrcFile) {
		String ver = null;
		if (mSldPrcFile != null) {
			sldResource res = new sldResource();
			try {
				// Reads the "VERS" resource and joins the unsigned 16-bit values at byte offsets 0
				// and 2 as "major.minor", for example 3 and 7 give "3.7"; on a resource error it
				// returns null.
				mSldPrcFile.getResource(res, "VERS", 0);
				ver = String.valueOf(HexUtils.readUnsignedShort(res.data, 0))
						+ '.'
						+ String.valueOf(HexUtils.readUnsignedShort(res.data, 2));				
			} catch (sldExceptionResource e) {

			}
		}
		return ver;
	}
	
	/**
	 * Compares the two versions as floats, so "1.2" against "1.10" is 1.2 < 1.1, which is false.
	 * Any parse failure is rethrown as a NumberFormatException and propagates out of checkUpdate.
	 */
	private boolean compareFloatStrings(String str1, String str2) throws NumberFormatException {
		boolean result = false;
		try {
			result = Float.parseFloat(str1) < Float.parseFloat(str2);
		} catch (Exception e) {
			throw new NumberFormatException();
		}
		return result;
	}
	
	/**
	 * File.length gives 0 for a missing file, so a missing base differs from any nonzero expected
	 * size.
	 */
	private long getLengthBase(String baseId, String path) {
		return getFile(path, baseId).length();

	}

	
	
	
}
