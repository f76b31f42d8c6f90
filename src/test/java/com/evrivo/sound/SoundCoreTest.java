/*
 * Tests SoundCore against the packed AMSE base in target/bases and the source files in data/AMSE.
 * Word lookup is checked against the line order of WORD_0.txt, and the WAV that writeSoundData
 * streams is checked field by field and byte by byte against the matching SPCM_<id>.pcm file.
 * JUnit builds a new instance, and so a new SoundCore, for every test; open and close bracket each
 * one. The last test also opens JavaSoundCore on the same base and compares the file it writes
 * with the core's stream output.
 */
package com.evrivo.sound;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.evrivo.almawrid.arabic_english.sldPRCFile;
import com.evrivo.engine.sldStr;
import com.evrivo.wrappers.sound.JavaSoundCore;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The sound core as Sound and Dictionary call it, on the packed sample base AMSE. */
public class SoundCoreTest {

    private SoundCore core = new SoundCore();

    @Before
    public void open() throws Exception {
        core.open("target/bases", "AMSE", null, new sldPRCFile());
        core.setStringHandler(new sldStr());
    }

    @After
    public void close() throws Exception {
        core.close();
    }

    /** Every word is found at its place in dictionary order, whatever its case; others miss. */
    @Test
    public void findWordInDictionaryOrder() throws Exception {
        List<String> words = Files.readAllLines(Paths.get("data/AMSE/WORD_0.txt"));
        for (int i = 0; i < words.size(); i++) {
            // The line index is the expected word id, so WORD_0.txt must list the words in the
            // base's dictionary order. The word itself is the failure message.
            assertEquals(words.get(i), i, core.findWord(words.get(i)));
        }
        // A capitalised query must give the same id as its lower-case entry.
        assertEquals(words.indexOf("water"), core.findWord("Water"));
        // A word that is not in the base gives -1, not the place where it would sort.
        assertEquals(-1, core.findWord("went"));
        assertEquals(-1, core.findWord("zoo"));
    }

    /** A whole WAV: the 44-byte header of 16-bit mono PCM at the base's rate, then the word's PCM. */
    @Test
    public void writeSoundDataWritesWav() throws Exception {
        int id = core.findWord("go");
        // The id names the source file, so SPCM_<id>.pcm holds exactly the samples that the base
        // packs for the word.
        byte[] pcm = Files.readAllBytes(Paths.get("data/AMSE/SPCM_" + id + ".pcm"));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        core.writeSoundData(id, new DataOutputStream(out));
        // WAV header fields are little-endian, so the absolute getInt and getShort reads below
        // need this byte order.
        ByteBuffer wav = ByteBuffer.wrap(out.toByteArray()).order(ByteOrder.LITTLE_ENDIAN);
        // The header is 44 bytes: the RIFF header (12), the fmt chunk (8 + 16) and the data chunk
        // header (8).
        assertEquals(44 + pcm.length, wav.limit());
        assertEquals("RIFF", new String(out.toByteArray(), 0, 4, StandardCharsets.US_ASCII));
        // The RIFF size counts everything after its own first 8 bytes: 44 - 8 + PCM length.
        assertEquals(36 + pcm.length, wav.getInt(4));
        assertEquals("WAVEfmt ", new String(out.toByteArray(), 8, 8, StandardCharsets.US_ASCII));
        assertEquals(16, wav.getInt(16));
        assertEquals(1, wav.getShort(20)); // PCM
        assertEquals(1, wav.getShort(22)); // mono
        assertEquals(8000, wav.getInt(24));
        // The byte rate is 8000 samples/s × 1 channel × 2 bytes = 16000. The block align of 2 is
        // one 16-bit mono sample.
        assertEquals(16000, wav.getInt(28));
        assertEquals(2, wav.getShort(32));
        assertEquals(16, wav.getShort(34));
        assertEquals("data", new String(out.toByteArray(), 36, 4, StandardCharsets.US_ASCII));
        assertEquals(pcm.length, wav.getInt(40));
        assertArrayEquals(pcm, Arrays.copyOfRange(out.toByteArray(), 44, wav.limit()));
    }

    /** The wrapper's WAV written over a longer file left in its place has nothing after it. */
    @Test
    public void wavWrittenOverALongerFileEndsWithTheSound() throws Exception {
        JavaSoundCore wrapper = new JavaSoundCore();
        wrapper.open("target/bases", "AMSE", null, new sldPRCFile());
        try {
            int id = core.findWord("go");
            ByteArrayOutputStream wav = new ByteArrayOutputStream();
            // The core's stream output is the expected content of the file the wrapper writes.
            core.writeSoundData(id, new DataOutputStream(wav));
            File file = File.createTempFile("AMSE_" + id, ".wav");
            file.deleteOnExit();
            // The file is first filled with 1000 more zero bytes than the WAV, so the comparison
            // below fails if the wrapper overwrites in place without cutting the file to length.
            Files.write(file.toPath(), new byte[wav.size() + 1000]);
            wrapper.writeSoundData(id, file.getPath());
            assertArrayEquals(wav.toByteArray(), Files.readAllBytes(file.toPath()));
        } finally {
            // In finally, so the wrapper is closed even when an assertion fails.
            wrapper.close();
        }
    }
}
