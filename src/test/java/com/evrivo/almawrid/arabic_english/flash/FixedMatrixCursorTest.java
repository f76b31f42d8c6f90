package com.evrivo.almawrid.arabic_english.flash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evrivo.almawrid.arabic_english.widget.Hex;

import org.junit.Test;

public class FixedMatrixCursorTest {

    /** Rows as FlashCardContentProvider adds them, read back, then released for the next query. */
    @Test
    public void rowsReadUntilCleaned() {
        FixedMatrixCursor cursor = new FixedMatrixCursor(new String[] { "word", "sound_data", "sound_freq" });
        cursor.addRow(new Object[] { "book", new String(Hex.encode(new byte[] { 0x1f, (byte) 0xa0, 0 })), 16000 });
        cursor.addRow(new Object[] { "box", null, -1 });

        assertEquals(2, cursor.getCount());
        assertTrue(cursor.moveToFirst());
        assertEquals("1fa000", cursor.getString(cursor.getColumnIndexOrThrow("sound_data")));
        assertEquals(16000, cursor.getInt(2));
        assertTrue(cursor.moveToNext());
        assertEquals("box", cursor.getString(0));
        assertTrue(cursor.isNull(1));
        assertEquals(-1, cursor.getLong(2));

        cursor.cleanData();
        assertEquals(0, cursor.getCount());
        assertFalse(cursor.moveToFirst());
    }
}
