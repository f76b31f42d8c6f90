/*
 * Writes a small container in a temporary directory and checks both container readers, sldPRCFile
 * and FastSldFile. Each must find records by class and index, accept a null resource, and throw on
 * a missing one; FastSldFile's close must also leave no descriptor open on the file. The layout is
 * 76 zero bytes, a 16-bit record count, then ten bytes per record (a four-byte class, a 16-bit
 * index and a 32-bit offset), then the record data end to end.
 */
package com.evrivo.almawrid.arabic_english;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.evrivo.engine.sldExceptionResource;
import com.evrivo.engine.sldPRC;
import com.evrivo.engine.sldResource;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Test;

/** The container readers find resources by class and index in a container written here. */
public class ContainerReadersTest {

    /** Records ("TEXT",0) "ab", ("IMAG",5) "cde", ("TEXT",1) "fghi": TEXT comes back after IMAG. */
    private static File container() throws IOException {
        File dir = Files.createTempDirectory("prc").toFile();
        String[][] records = {{"TEXT", "0", "ab"}, {"IMAG", "5", "cde"}, {"TEXT", "1", "fghi"}};
        try (DataOutputStream os = new DataOutputStream(new FileOutputStream(new File(dir, "TEST.prc")))) {
            os.write(new byte[76]);
            os.writeShort(records.length);
            // Data starts after the 78 header bytes and the 10-byte entries. With three records
            // that is 78 + 30 = 108, so "ab" sits at 108, "cde" at 110 and "fghi" at 113.
            int offset = 78 + 10 * records.length;
            for (String[] r : records) {
                // writeBytes keeps each char's low byte, giving the four ASCII class bytes.
                // DataOutputStream writes the index and the offset big-endian.
                os.writeBytes(r[0]);
                os.writeShort(Integer.parseInt(r[1]));
                os.writeInt(offset);
                offset += r[2].length();
            }
            // No lengths are written. The assertions expect "fghi", the last record, to run to the
            // end of the file.
            for (String[] r : records)
                os.writeBytes(r[2]);
        }
        return dir;
    }

    private static void check(sldPRC prc) throws Exception {
        prc.open(container().getPath(), "TEST");
        sldResource res = new sldResource();
        // TEXT 1 lies after an IMAG record, so a match must use both class and index, not position
        // within the class alone.
        prc.getResource(res, "TEXT", 1);
        assertEquals("fghi", new String(res.data, 0, res.size, "US-ASCII"));
        prc.getResource(res, "IMAG", 5);
        assertEquals("cde", new String(res.data, 0, res.size, "US-ASCII"));
        // A null resource must be accepted without an exception.
        prc.getResource(null, "TEXT", 0);
        try {
            prc.getResource(res, "IMAG", 0);
            fail("missing resource");
        } catch (sldExceptionResource e) {
            // expected
        }
        prc.close();
    }

    @Test
    public void sldPRCFileReadsByClassAndIndex() throws Exception {
        check(new sldPRCFile());
    }

    @Test
    public void fastSldFileReadsByClassAndIndex() throws Exception {
        check(new FastSldFile());
    }

    @Test
    public void fastSldFileCloseReleasesTheFile() throws Exception {
        File dir = container();
        FastSldFile prc = new FastSldFile();
        prc.open(dir.getPath(), "TEST");
        prc.close();
        int open = 0;
        // Counts this process's descriptors whose link points into the container's directory. This
        // relies on the Linux /proc file system.
        for (File fd : new File("/proc/self/fd").listFiles())
            try {
                open += Files.readSymbolicLink(fd.toPath()).startsWith(dir.toPath()) ? 1 : 0;
            } catch (IOException e) {
                // the listing's own descriptor, closed by now
            }
        assertEquals(0, open);
    }
}
