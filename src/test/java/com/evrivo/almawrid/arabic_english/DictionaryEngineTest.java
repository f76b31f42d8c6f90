/*
 * Drives the sample word base in target/bases through sldDecoder and the app's Bundle and
 * Dictionary, recording every event the engine sends to its listeners. Each test starts with the
 * base opened and registration data stored for AMAE. Each ends with that data deleted and the
 * bundle closed, so no test inherits another's registration state. The listener array puts main at
 * positions 0 and 2 and refusal at 1. The tests show that registered articles reach main while an
 * unregistered one reaches refusal.
 */
package com.evrivo.almawrid.arabic_english;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evrivo.engine.sldBundle;
import com.evrivo.engine.sldDecoder;
import com.evrivo.engine.sldInfo;
import com.evrivo.engine.sldTranslatorListener;
import com.evrivo.engine.sldTree;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The sample word base through the engine as the app's Bundle and Dictionary join it: look-up in
 * both directions, articles, info articles, images, filters, and the refusal of an unregistered base.
 */
public class DictionaryEngineTest {

    /** Records each event as "state chunks", or "1 kind text" for a chunk; false once stopAfter events came. */
    static class Recorder implements sldTranslatorListener {
        final List<String> events = new ArrayList<String>();
        final List<sldTree> trees = new ArrayList<sldTree>();
        int stopAfter = Integer.MAX_VALUE;
        String title;

        @Override
        public boolean translate(sldInfo info, sldTree tree, char[] text, int state, int chunks) {
            // State 1 carries a text chunk with its style tree; other states carry the chunk
            // count. A tree is recorded for every event, so trees.get(i) belongs to events.get(i).
            events.add(state == 1 ? "1 " + tree.getLanguage() + " " + new String(text) : state + " " + chunks);
            trees.add(tree);
            // At state 2 the info's text for code 2 is kept as title.
            if (state == 2)
                title = info.getText(0, 2);
            // Returning false stops the article. With stopAfter 3, the third event returns false.
            return events.size() < stopAfter;
        }

        @Override
        public boolean getRegistrationData(int dictId, int[] data) {
            // Registration is read from and saved to the shared RegistrationHandler, so what open,
            // close or a test stores there decides what the engine sees.
            return RegistrationHandler.getInstance(null).getRegistrationData(dictId, data);
        }

        @Override
        public void saveRegistrationData(int dictId, int[] data) {
            RegistrationHandler.getInstance(null).setRegistrationData(dictId, data);
        }
    }

    private final Recorder main = new Recorder();
    private final Recorder refusal = new Recorder();
    private sldDecoder engine;
    private Dictionary arabic;
    private Dictionary english;

    @Before
    public void open() throws Exception {
        engine = new sldDecoder();
        engine.open("target/bases", "AMAE", new sldTranslatorListener[]{main, refusal, main}, new sldPRCFile());
        // arabic is the bundle's default direction, and english is its pair.
        Bundle bundle = new Bundle(engine, new sldBundle(), null, null);
        arabic = bundle.getDefault();
        english = arabic.getPair();
        // The base is registered before any look-up, so articles go to main.
        RegistrationHandler.getInstance(null).setRegistrationData(Utils.getDictId("AMAE"), new int[]{1, 2, 3});
    }

    @After
    public void close() {
        RegistrationHandler.getInstance(null).deleteRegistrationData(Utils.getDictId("AMAE"));
        // A new Bundle around the same engine is used only to close it.
        new Bundle(engine, null, null, null).close();
    }

    @Test
    public void looksUpWordsInBothDirections() throws Exception {
        assertEquals("Arabic-English", arabic.getDirection().getFullForm());
        assertEquals(arabic.getId(), english.getPair().getId());
        assertEquals("book", english.getWord(english.getWordExactId("book")));
        assertEquals("water", english.getWord(english.getWordIndex("wat")));
        // An exact look-up of a bare Arabic key finds the vowelled word, yet ذَهَبَ and ذَهَب stay
        // two words. getWordIndex gives the nearest word, so "wat" lands on "water", while an
        // unknown exact word gives -1.
        assertEquals("كِتاب", arabic.getWord(arabic.getWordExactId("كتاب")));
        assertEquals("ذَهَبَ", arabic.getWord(arabic.getWordExactId("ذَهَبَ")));
        assertEquals("ذَهَب", arabic.getWord(arabic.getWordExactId("ذَهَب")));
        assertEquals(-1, english.getWordExactId("went"));
    }

    @Test
    public void translatesAnArticleIntoStyledChunks() throws Exception {
        assertEquals("saw", english.translateWord(english.getWordExactId("saw")));
        // The events are a start "0 n" carrying the chunk count, n chunk events, and an end "2 0",
        // so n is the event count less two.
        int n = main.events.size() - 2;
        assertEquals("0 " + n, main.events.get(0));
        assertEquals("1 0 saw", main.events.get(1));
        assertTrue(main.trees.get(1).isBold());
        assertEquals(1, main.trees.get(1).getFontSize());
        assertTrue(main.events.contains("1 2 sɔː"));
        assertTrue(main.events.contains("1 1 مِنْشار"));
        // A link comes as three chunks: the opening tag in style 3, the label in style 0 and
        // underlined, and the closing tag.
        int link = main.events.indexOf("1 3 <link link='see' label='see' dir='0'>");
        assertEquals("1 0 see", main.events.get(link + 1));
        assertTrue(main.trees.get(link + 1).isUnderline());
        assertEquals("1 3 </link>", main.events.get(link + 2));
        assertEquals("2 0", main.events.get(n + 1));
        assertEquals("Al-Mawrid English-Arabic", main.title);
        // With registration data present, nothing reaches refusal.
        assertTrue(refusal.events.isEmpty());
    }

    @Test
    public void selfClosingTagGivesItsStartAndEnd() {
        final List<String> events = new ArrayList<String>();
        MetaParser parser = new MetaParser();
        parser.setHandler(new IMetaHandler() {
            public void startTag(String tag, HashMap<String, String> attributes) {
                events.add("<" + tag + attributes);
            }

            public void endTag(String tag) {
                events.add("</" + tag);
            }
        });
        // A self-closing tag yields a start with an empty attribute map followed by an end.
        parser.parse("<row/>");
        assertEquals("[<row{}, </row]", events.toString());
    }

    @Test
    public void listenerFalseStopsTheArticle() throws Exception {
        main.stopAfter = 3;
        english.translateWord(english.getWordExactId("saw"));
        // The third event returns false, and no further events follow.
        assertEquals(3, main.events.size());
    }

    @Test
    public void translatesInfoArticlesAndServesImages() throws Exception {
        assertEquals(2, english.getInfoCount());
        assertEquals(1, english.getInfoId("using the dictionary"));
        english.getInfoText(0);
        // An info article starts with state 3 instead of 0.
        assertTrue(main.events.get(0).startsWith("3 "));
        assertTrue(main.events.contains("1 3 <link link='Using the dictionary' label='use' dir='2'>"));
        // The image is asked for by class and four-digit index, and its first four bytes must be
        // the PNG signature.
        InputStream png = arabic.getImageProvider().getResourceAsStream("IMAG0000");
        byte[] head = new byte[4];
        assertEquals(4, png.read(head));
        assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G'}, head);
    }

    @Test
    public void fuzzyAndPatternFiltersSelectWords() throws Exception {
        Dictionary fuzzy = english.getFuzzyFilter("bok", 1, 0);
        // "bok" brings back book and boy, in that order. The filter keeps the id of the dictionary
        // it filters.
        assertEquals(2, fuzzy.getNumberOfWords());
        assertEquals("book", fuzzy.getWord(0));
        assertEquals("boy", fuzzy.getWord(1));
        assertEquals(english.getId(), fuzzy.getId());
        assertEquals("run", english.getFuzzyFilter("rum", 2, 1).getWord(0));
        Dictionary pattern = english.getPatternFilter("s?w*");
        assertEquals(1, pattern.getNumberOfWords());
        // getOriginalWordId maps a filtered position back to the word's id in the full list.
        assertEquals(english.getWordExactId("saw"), pattern.getOriginalWordId(0));
        assertEquals("كِتاب", arabic.getPatternFilter("كت?ب").getWord(0));
        Dictionary found = english.getSetWordWithPrefixes(new String[]{"wa*", "s?n", "b*"}, 4);
        // Results follow the order of the patterns, not the alphabet: water, sun, big, up to the
        // limit of 4.
        assertEquals(4, found.getNumberOfWords());
        assertEquals("water", found.getWord(0));
        assertEquals("sun", found.getWord(1));
        assertEquals("big", found.getWord(2));
        assertEquals(english.getWordExactId("sun"), found.getOriginalWordId(1));
    }

    @Test
    public void unregisteredArticleGoesToTheRefusalListener() throws Exception {
        // With the data deleted, the article goes to refusal, whose events still run from "0 n" to
        // "2 0".
        RegistrationHandler.getInstance(null).deleteRegistrationData(Utils.getDictId("AMAE"));
        arabic.translateWord(0);
        assertTrue(main.events.isEmpty());
        assertEquals("0 " + (refusal.events.size() - 2), refusal.events.get(0));
        assertEquals("2 0", refusal.events.get(refusal.events.size() - 1));
    }
}
