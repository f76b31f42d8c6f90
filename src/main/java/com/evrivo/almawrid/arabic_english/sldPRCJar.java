package com.evrivo.almawrid.arabic_english;

import android.content.Context;

import com.evrivo.engine.sldExceptionResource;
import com.evrivo.engine.sldPRC;
import com.evrivo.engine.sldResource;

import java.io.IOException;
import java.io.InputStream;

/**
 * sldPRC implementation for accessing resources as asset files.
 */
public class sldPRCJar implements sldPRC {
	private Context ctx;

    // Private members
    private boolean OpenFlag = false;
    private String Path;

    public sldPRCJar(Context ctx) {
    	this.ctx = ctx;
    }

	/**
	 * Note: parameter Path is not used in this implementation;
	 *       resources are read from the asset directory named by ID_Language.
	 */
	@Override
	public void open(String Path, String ID_Language) throws sldExceptionResource {
		// The Path argument is ignored. Assets come from the ID_Language folder.
		this.Path = ID_Language+"/";
		OpenFlag = true;
	}

	/**
	 * Reads the asset named by class and the resource index in four hex digits.
	 */
	@Override
	public void getResource(sldResource res, String ID_Class, int ID_Resource)
			throws sldExceptionResource {
		if (!OpenFlag)
		{
			throw new sldExceptionResource(515);
		}
        String fileName = Path + ID_Class;
        int x = ID_Resource;
        int val;
        char ch;
        // Appends the low 16 bits of ID_Resource as four uppercase hex digits. For example, 26
        // gives "001A", so "L" and "ABCD" name the asset "L/ABCD001A.BIN".
        int i = 16;
        do {
        	i -= 4;
        	val = (x>>i) & 0x0F;
        	if( val < 10 )
        		ch = (char)('0' + val);
        	else
        		ch = (char)('A' + val - 10);
        	fileName = fileName + ch;
        } while(i!=0);
        fileName = fileName + ".BIN";
		InputStream read = null;
		try {
			// AssetManager.open throws for a missing asset, and that surfaces as 514.
			read = ctx.getAssets().open(fileName);
			if (read == null ) {
				if (res != null) {
					res.size = 0;
				}
				throw new sldExceptionResource(516);
			}
			if (res != null) {
				// available() is taken as the whole asset size. The asset must come in one read,
				// or 514 is thrown.
				if (res.data == null || read.available() > res.data.length) {
					res.data = new byte[read.available()];
				}
				res.size = read.available(); 
				int tmp_size = read.read(res.data, 0, res.size);
				if (tmp_size!=res.size) {
					throw new sldExceptionResource(514);
				}
			}
		} catch (IOException e) {	
			throw new sldExceptionResource(514);
		} finally {
			if (read != null) {
				try {
					read.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public void close() throws sldExceptionResource {
	}
}
