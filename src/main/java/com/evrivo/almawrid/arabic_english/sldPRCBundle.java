/*
 * Reads resources out of an asset named after the dictionary id plus ".prc". open reads the record
 * count after the header and marks the stream start. Each getResource call resets to that mark,
 * scans the record table for a matching class id and sub-id, then resets again, skips to the
 * record's offset and reads its bytes into the caller's sldResource. The table is rescanned on
 * every call, and getResource needs a prior successful open.
 */
package com.evrivo.almawrid.arabic_english;

import android.content.Context;

import com.evrivo.engine.HexUtils;
import com.evrivo.engine.sldExceptionResource;
import com.evrivo.engine.sldPRC;
import com.evrivo.engine.sldResource;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class sldPRCBundle implements sldPRC {

	/**
	 * The header is 78 bytes; its last two hold the record count, and the record table starts
	 * right after it.
	 */
	private final static int PRC_HEADER_SIZE = 76 + 2;
	private DataInputStream is;
	private InputStream op;
	private String Path;
	private Context ctx;
	private boolean OpenFlag = false;
	 private int numRec;
	  private int fileSize;
	
	public sldPRCBundle(Context ctx) {
		this.ctx = ctx;
	}

	@Override
	public void open(String dictPath, String dictID) throws sldExceptionResource {
		Path = dictID + ".prc";

		try {
			op = ctx.getAssets().open(Path);
			is = new DataInputStream(op);
	        // available() right after opening is taken as the file length, used for the last
	        // record's size; the mark covers it so reset can return to the start.
	        fileSize = is.available();
	        is.mark(fileSize);
            // The first 76 bytes are skipped to reach the count.
            if (!skipAll(is, PRC_HEADER_SIZE - 2)) {
                close();
                throw new sldExceptionResource(516);
            }
            numRec = HexUtils.readShortPrc(is);
		} catch (SecurityException e) {
			e.printStackTrace();
			throw new sldExceptionResource(516);
		} catch (IOException e) {
			e.printStackTrace();
			close();
			throw new sldExceptionResource(516);
		}
		OpenFlag = true;

	}

	/**
	 * classId must have at least 4 characters; index is matched against the record's sub-id, not a
	 * byte position.
	 */
	@Override
	public void getResource(sldResource res, String classId, int index)
			throws sldExceptionResource {
		if (OpenFlag) {
			int ind0 = classId.charAt(0);
			ind0 &=0xff;
			int ind1 = classId.charAt(1);
			ind1 &=0xff;
			int ind2 = classId.charAt(2);
			ind2 &=0xff;

			int ind3 = classId.charAt(3);
			ind3 &=0xff;

			// Each character's low byte is packed high byte first, e.g. "ABCD" becomes 0x41424344.
			int classIdInt = (ind0 << 24) + (ind1 << 16)
					+ (ind2 << 8) + ind3;
			try {
		            is.reset();
	                if (!skipAll(is, PRC_HEADER_SIZE)) {
	                    throw new sldExceptionResource(516);
	                }
	                // Each table entry is a class id int, a sub-id short and an offset int.
	                for (int i = 0; i < numRec; i++) {
				int Id = HexUtils.readIntPrc(is);
				int id = HexUtils.readShortPrc(is);
				int Offset = HexUtils.readIntPrc(is);
				if (Id == classIdInt && id == index) {
					int size=0;
                    // A record's size is the next record's offset minus its own, e.g. offsets 100
                    // and 250 give 150; the last record runs to fileSize.
                    if (i < numRec-1) {
                        int NextID    = HexUtils.readIntPrc(is);
                        int Nextid    = HexUtils.readShortPrc(is);
                        int NextOffset= HexUtils.readIntPrc(is);
                        size=NextOffset-Offset;
                    } else {
                        size=fileSize-Offset;
                    }
	                    // Offsets count from the file start, so the stream is rewound to the mark
	                    // before skipping.
	                    is.reset();
	                    if (!skipAll(is, Offset)) {
	                        throw new sldExceptionResource(516);
	                    }
					// With a null res the record is only located.
					if(res!=null)
					{
						res.size=size;
						// The caller's buffer is reused when large enough, so data may be longer
						// than size and only the first size bytes are valid.
						if (res.data == null || res.size > res.data.length) {
							res.data = new byte[res.size];
						}
						if (!readAll(res.data, is, size)) {
							throw new sldExceptionResource(516);
						}
					}
					return;
				}

			}

			} catch (IOException e) {
				e.printStackTrace();
			}
			// A read error and a missing record both end with the same exception.
			throw new sldExceptionResource(516);
		} else {

			throw new sldExceptionResource(515);
		}
	}

	/**
	 * Reads in chunks of at most 1024 bytes until len bytes arrive or the stream ends; true only
	 * if exactly len were read.
	 */
	private boolean readAll(byte[] b, InputStream ops, int len)
			throws IOException {
		int TotalRead=0;
		do {
                int BytesRead = ops.read(b, TotalRead, Math.min(len - TotalRead, 1024));
				if (BytesRead==-1){
					break;
				}
				TotalRead+=BytesRead;

			} while (TotalRead<len);

			return TotalRead == len;
	}
    /**
     * skip may move fewer bytes than asked, so it is repeated; a skip of 0 counts as failure.
     */
    private boolean skipAll(InputStream ops, long size)
            throws IOException {
        long accum=0;
        do {
            long n=ops.skip(size - accum);
            if ( n==0  ){
                return false;
            }
            accum+=n;

        } while (accum<size);

        if(accum!=size){
            return false;
        }

        return true;
    }
    /**
     * Reverses the packing in getResource: splits an int into four characters, high byte first,
     * e.g. 0x41424344 gives "ABCD".
     */
    public String getIndexStr(int Index){
    	String l = "";
        char ch1 = (char) ((Index >> 24) & 0xff);
        char ch2 = (char) ((Index >> 16) & 0xff);
        char ch3 = (char) ((Index >> 8)  & 0xff);
        char ch4 = (char) ((Index >> 0)  & 0xff);
       
        l+=ch1;
        l+=ch2;
        l+=ch3;
        l+=ch4;
    	
    	
    	return l;
    }
	@Override
	public void close() throws sldExceptionResource {
		try {

			if (is != null)
				is.close();
		} catch (IOException e) {
			throw new sldExceptionResource(517);
		}
	}
}
