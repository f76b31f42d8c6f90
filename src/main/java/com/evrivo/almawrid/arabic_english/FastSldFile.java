/*
 * Reads resources from a .prc file through random access: open records the record count stored
 * after the header, and getResource scans a table of records, each made of a four-byte type, a
 * short index and the offset of its data. A resource's size is taken from the offset of the
 * following record, or from the file length for the last one. Every seek is made relative to the
 * mark set at the start of the file, so reads do not depend on where earlier calls left the file
 * pointer.
 */
package com.evrivo.almawrid.arabic_english;

import com.evrivo.engine.HexUtils;
import com.evrivo.engine.sldExceptionResource;
import com.evrivo.engine.sldPRC;
import com.evrivo.engine.sldResource;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class FastSldFile implements sldPRC { 

	private RandomAccessFile is;
	private String Path;
	private boolean OpenFlag = false;
	private final static int PRC_HEADER_SIZE = 78;
	private long mark = 0;
	private int fileSize = 0;
	private int numRec = 0;

	  
	@Override
	public void open(String DatabasePath, String ResourceFileName) throws sldExceptionResource
	{
		// A trailing slash is added only when missing, so "db" and "db/" with name "words" both
		// give "db/words.prc".
		Path = (DatabasePath.endsWith("/") ? DatabasePath : DatabasePath + "/") + ResourceFileName + ".prc";
		File fileBase = new File(Path);
		try {
			
			is = new RandomAccessFile(fileBase, "r");
			fileSize = (int) is.length();
			// The mark is taken while the pointer is still at offset 0, so later reset calls
			// return to the start of the file.
			mark();
			// The record count is read at offset 76; the record table follows it at offset 78,
			// which is PRC_HEADER_SIZE.
			if (skipAll(76) == false)
				throw (new sldExceptionResource(516));
			
			numRec = HexUtils.readShortPrc(is);
			
		} catch (SecurityException e) {
			e.printStackTrace();
			throw (new sldExceptionResource(516));
		} catch (IOException e) {
			e.printStackTrace();
			close();
			throw (new sldExceptionResource(516));
		}
		OpenFlag = true;
	}
	private void mark() throws IOException{
		mark = is.getFilePointer();
	}
	private void reset() throws IOException{
		is.seek(mark);
	}
	/**
	 * Reads the resource with the given four-character type and index.
	 * 
	 * @param res - receives the resource data, may be null
	 * @param Type - four-character resource type
	 * @param Index - index of the resource
	 */
	@Override
	public void getResource(sldResource res, String Type, int Index) throws sldExceptionResource {
		if (OpenFlag == false)
			throw (new sldExceptionResource(515));
		// Only the low byte of each of the first four characters is used; Type must have at least
		// four characters or charAt throws.
		int cType1 = (int) (Type.charAt(0)) & 0xFF;
		int cType2 = (int) (Type.charAt(1)) & 0xFF;
		int cType3 = (int) (Type.charAt(2)) & 0xFF;
		int cType4 = (int) (Type.charAt(3)) & 0xFF;
		try {
			// Packs the four characters with the first one in the highest byte, matching how the
			// record table stores each type.
			int Id = (cType1 << 24) + (cType2 << 16) + (cType3 << 8) + cType4;
			// Rewinds to the file start before skipping the header, since the previous call may
			// have left the pointer anywhere.
			reset();
			if (skipAll(PRC_HEADER_SIZE) == false)
				throw (new sldExceptionResource(516));
			for (int i = 0; i < numRec; i++) {
				int localId = HexUtils.readIntPrc(is);
				int localIndex = HexUtils.readShortPrc(is);
				int localShift = HexUtils.readIntPrc(is);
				if (localId == Id && localIndex == Index) {
					int Size = 0;
					// For example, offsets 1000 and 1400 for this record and the next give Size
					// 400; the last record runs from its offset to the end of the file.
					if (i < numRec - 1) {
						HexUtils.readIntPrc(is);
						HexUtils.readShortPrc(is);
						int nextLocalShift = HexUtils.readIntPrc(is);
						Size = nextLocalShift - localShift;
					} else
						Size = fileSize - localShift;
					// Reading the next record moved the pointer, so the seek again starts from the
					// file start and lands on the absolute offset localShift.
					reset();
					if (skipAll(localShift) == false)
						throw (new sldExceptionResource(516));
					// With a null res the resource is only located, which checks that it exists.
					if (res != null) {
						res.size = Size;
						// An existing buffer is reused when it is large enough, so data may be
						// longer than size; callers must go by res.size.
						if (res.data == null || res.size > res.data.length)
							res.data = new byte[res.size];
						if (readAll(res.data, Size) == false)
							throw (new sldExceptionResource(516));
					}
					return;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Reached when no record matches or when an I/O error was caught above.
		throw (new sldExceptionResource(516));
	}
	/** Reads max bytes from stream is into data
	 * 
	 * @param data
	 * @param max
	 * @return true once the bytes have been read
	 * @throws IOException 
	 */
	private boolean readAll(byte[] data, int max) throws IOException {
		// readFully throws EOFException rather than returning false when fewer bytes remain.
		is.readFully(data, 0, max);
		return true;
	}
	private boolean skipAll(long size) throws IOException {
		is.seek(is.getFilePointer() + size);
		return true;
	}
	@Override
	public void close() throws sldExceptionResource {
		try {
			if (is != null)
				is.close();
		} catch (IOException e) {
			throw (new sldExceptionResource(517));
		}
	}
}
