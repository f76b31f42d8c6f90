/*
 * Reads binary resources from a single "<Path>/<ID_Language>.prc" file. open parses the record
 * table into parallel arrays: per-record index, offset and size, plus each run of a class id with
 * the record where that run starts. getResource turns a four-character class name into an int,
 * finds the matching record, seeks to it and reads it. open must succeed before getResource, which
 * otherwise fails with code 515, and every read moves the one RandomAccessFile shared across
 * calls.
 */
package com.evrivo.almawrid.arabic_english;

import com.evrivo.engine.HexUtils;
import com.evrivo.engine.sldExceptionResource;
import com.evrivo.engine.sldPRC;
import com.evrivo.engine.sldResource;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;

/**
 * File-system based implementation reading resources from a PRC file
 */
public class sldPRCFile implements sldPRC
{
    // Internal constants

    private static final int  PRC_HEADER_SIZE = 78;


    // Private members

    private boolean      OpenFlag = false;
    /**
     * Per-record arrays are filled in table order; ids[k] is the class id of run k, and range[k]
     * is the first record of that run.
     */
    private String       Path;
    private File         fileBase;
    private RandomAccessFile    is;
    private int          fileSize;
    private long         mark;
    private int          numRec;
    private int[]        index;
    private int[]        shift;
    private int[]        size;
    private int[]        ids;
    private int[]        range;

    // Public methods

    @Override
    public void open(String Path, String ID_Language) throws sldExceptionResource
    {
        // Path correctness
        if (!Path.endsWith("/"))
        {
            Path = Path + "/";
        }
        // A trailing slash is added if missing, so "a/b" with language "x" gives "a/b/x.prc".
        this.Path = Path + ID_Language + ".prc";
        
        fileBase = new File(this.Path);
        try
        {
            is = new RandomAccessFile(fileBase, "r");
            // get file size
            fileSize = (int)is.length();
            // get mark
            mark();
            // skipping headers
            if (!skipAll(76L))
                throw new sldExceptionResource(516);
            
            // reading additional information
            numRec = HexUtils.readShortPrc(is);
            // The table follows a 76-byte skip and a record count; each record supplies a class
            // id, a resource index and a data offset measured from the mark taken at file start.
            index  = new int[numRec+0];
            shift  = new int[numRec+0];
            size   = new int[numRec+0];
            int i;
            int prev_id;
            int id;
            ArrayList<Integer> id_list = new ArrayList<Integer>(10);
            ArrayList<Integer> range_list = new ArrayList<Integer>(10);

            prev_id = -1;
            for (i=0; i<numRec; i++)
            {
                // reading record information
                id = HexUtils.readIntPrc(is);
                // Consecutive records with the same class id form one run; a class id appearing
                // again after another id starts a new run, and getResource then searches each such
                // run.
                if (i==0 || id!=prev_id)
                {
                    id_list.add(new Integer(id));
                    prev_id = id;
                    range_list.add(Integer.valueOf(i));
                }
                index[i] = HexUtils.readShortPrc(is);
                shift[i] = HexUtils.readIntPrc(is);
                // Each record's size is the gap to the next record's offset, for example offsets
                // 100 and 250 give size 150; the last record runs to the end of the file.
                if (i>0)
                    size[i-1] = shift[i] - shift[i-1];
            }
            size[numRec-1] = fileSize - shift[numRec-1];

            ids = new int[id_list.size()];
            range = new int[id_list.size()];
            for (i=0; i<ids.length; i++)
            {
                ids[i] = id_list.get(i).intValue();
                range[i] = range_list.get(i).intValue();
            }
        }
        catch (SecurityException e)
        { 
            e.printStackTrace();
            throw new sldExceptionResource(516);
        }
        catch (IOException e) {
            e.printStackTrace();
            throw new sldExceptionResource(516);
        }

        // Set only after the whole table parsed; any I/O or security failure above throws 516 and
        // leaves it false.
        OpenFlag = true;
    }

    private void mark() throws IOException
    {
        mark = is.getFilePointer();
    }

    @Override
    public void getResource(sldResource res, String ID_Class, int ID_Resource)
            throws sldExceptionResource
    {
        if (!OpenFlag)
        {
            throw new sldExceptionResource(515);
        }
        int ID;
        // Packs the first four characters big-endian, one byte each, so "ABCD" becomes 0x41424344;
        // the class name needs at least four characters.
        ID = (ID_Class.charAt(0)&0xFF)<<24;
        ID += (ID_Class.charAt(1)&0xFF)<<16;
        ID += (ID_Class.charAt(2)&0xFF)<<8;
        ID += (ID_Class.charAt(3)&0xFF);
        try
        {
            int i, j, id_begin, id_end;
            
            for (i=0; i<ids.length; i++)
            {
                if (ids[i] != ID)
                    continue;
                id_begin = range[i];
                if (i<ids.length-1)
                    id_end = range[i+1];
                else
                    id_end = numRec;
                
                for (j=id_begin; j<id_end; j++)
                {
                    if (index[j] != ID_Resource)
                        continue;
                    
                    // Returns to the mark and skips the record's offset, giving an absolute seek
                    // to the data.
                    reset();
                    if (!skipAll(shift[j]))
                    {
                        throw new sldExceptionResource(516);
                    }
                    if (res!=null)
                    {
                        res.size = size[j];
                        // The caller's buffer is reused when large enough, so res.size, not
                        // data.length, gives the valid length.
                        if (res.data == null || res.size > res.data.length)
                        {
                            res.data = new byte[res.size];
                        }
                        if (!readAll(res.data, size[j]))
                        {
                            throw new sldExceptionResource(516);
                        }
                    }
                    return;
                }
            }
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        // Reached when no record matches both class and index, or after an I/O error; both report
        // 516.
        throw new sldExceptionResource(516);
    }

    private void reset() throws IOException
    {
        is.seek(mark);
    }

    private boolean readAll(byte[] data, int size) throws IOException
    {
        is.readFully(data, 0, size);

        return true;
    }

    private boolean skipAll(long size) throws IOException
    {
        is.seek(is.getFilePointer() + size);

        return true;
    }

    /**
     * Inverse of the packing in getResource: turns the int back into four characters, high byte
     * first.
     */
    public static String getIndexStr(int i)
    {
        String res = "";
        res += (char)((i >> 24) & 0xFF);
        res += (char)((i >> 16) & 0xFF);
        res += (char)((i >> 8) & 0xFF);
        res += (char)(i & 0xFF);
        return res;
    }

    @Override
    public void close() throws sldExceptionResource
    {
        try
        {
            if (is != null)
                is.close();
        }
        catch (IOException e)
        {
            // A failed close reports 517; OpenFlag stays set either way.
            throw new sldExceptionResource(517);
        }
    }
}
