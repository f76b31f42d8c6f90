package com.evrivo.almawrid.arabic_english;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evrivo.engine.FuzzyFilter;
import com.evrivo.engine.IBrandDictionary;
import com.evrivo.engine.IDictionary;
import com.evrivo.engine.IMultimediaDictionary;
import com.evrivo.engine.RegexFilter;
import com.evrivo.engine.TopFuzzyFilter;
import com.evrivo.engine.sldDecoder;
import com.evrivo.engine.sldInfo;
import com.evrivo.engine.sldStr;
import com.evrivo.engine.sldTranslatorListener;
import com.evrivo.engine.sldTree;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The sample word base through the engine: look-up, articles, info articles, filters, refusal. */
public class DictionaryEngineTest {

    /** Records each event as "state kind text"; false once stopAfter events were taken. */
    static class Recorder implements sldTranslatorListener {
        final List<String> events = new ArrayList<String>();
        final List<sldTree> trees = new ArrayList<sldTree>();
        int stopAfter = Integer.MAX_VALUE;
        String title;

        @Override
        public boolean translate(sldInfo info, sldTree tree, char[] text, int state, int chunks) {
            events.add(state == 1 ? "1 " + tree.getLanguage() + " " + new String(text) : state + " " + chunks);
            trees.add(tree);
            if (state == 2)
                title = info.getText(0, 2);
            return events.size() < stopAfter;
        }

        @Override
        public boolean getRegistrationData(int dictId, int[] data) {
            return RegistrationHandler.getInstance(null).getRegistrationData(dictId, data);
        }

        @Override
        public void saveRegistrationData(int dictId, int[] data) {
            RegistrationHandler.getInstance(null).setRegistrationData(dictId, data);
        }
    }

    private final Recorder main = new Recorder();
    private final Recorder refusal = new Recorder();
    private sldDecoder arabic;
    private sldDecoder english;

    @Before
    public void open() throws Exception {
        arabic = new sldDecoder();
        arabic.open("target/bases", "AMAE", new sldTranslatorListener[]{main, refusal, main}, new sldPRCFile());
        RegistrationHandler.getInstance(null).setRegistrationData(arabic.getInfo().getDictID(), new int[]{1, 2, 3});
        english = (sldDecoder) arabic.getPair();
    }

    @After
    public void close() throws Exception {
        RegistrationHandler.getInstance(null).deleteRegistrationData(arabic.getInfo().getDictID());
        arabic.close();
    }

    private static String word(IDictionary d, int i) throws Exception {
        char[] w = d.getWordCharsByIndex(i, 0);
        return new String(w, 0, sldStr.strWLen(w));
    }

    private static String at(IDictionary d, String text) throws Exception {
        return word(d, d.getWordByText((text + "\0").toCharArray()));
    }

    @Test
    public void looksUpWordsInBothDirections() throws Exception {
        assertEquals(arabic, english.getPair());
        assertEquals("book", at(english, "book"));
        assertEquals("water", at(english, "wat"));
        assertEquals("كِتاب", at(arabic, "كتاب"));
        assertEquals(0, arabic.strWCMP("كِتاب\0".toCharArray(), "كتاب\0".toCharArray()));
        assertFalse("went".equals(at(english, "went")));
        assertTrue(english.testStringForLanguage("book".toCharArray(), 0) > english.testStringForLanguage("book".toCharArray(), 1));
        assertTrue(arabic.testStringForLanguage("كتاب".toCharArray(), 0) > arabic.testStringForLanguage("كتاب".toCharArray(), 1));
    }

    @Test
    public void translatesAnArticleIntoStyledChunks() throws Exception {
        char[] saw = english.getWordCharsByIndex(english.getWordByText("saw\0".toCharArray()), 1);
        assertEquals("saw", new String(saw, 0, sldStr.strWLen(saw)));
        int n = main.events.size() - 2;
        assertEquals("0 " + n, main.events.get(0));
        assertEquals("1 0 saw", main.events.get(1));
        assertTrue(main.trees.get(1).isBold());
        assertEquals(1, main.trees.get(1).getFontSize());
        assertTrue(main.events.contains("1 2 sɔː"));
        assertTrue(main.events.contains("1 1 مِنْشار"));
        int link = main.events.indexOf("1 3 <link link='see' label='see' dir='0'>");
        assertEquals("1 0 see", main.events.get(link + 1));
        assertTrue(main.trees.get(link + 1).isUnderline());
        assertEquals("1 3 </link>", main.events.get(link + 2));
        assertEquals("2 0", main.events.get(n + 1));
        assertEquals("Al-Mawrid English-Arabic", main.title);
        assertTrue(refusal.events.isEmpty());
    }

    @Test
    public void listenerFalseStopsTheArticle() throws Exception {
        main.stopAfter = 3;
        english.getWordCharsByIndex(english.getWordByText("saw\0".toCharArray()), 1);
        assertEquals(3, main.events.size());
    }

    @Test
    public void translatesInfoArticlesAndServesImages() throws Exception {
        IBrandDictionary info = (IBrandDictionary) english;
        assertEquals(2, info.getNumberOfInfo());
        assertEquals("Abbreviations", info.getInfoName(0).toString());
        info.getInfoText(0);
        assertTrue(main.events.get(0).startsWith("3 "));
        assertTrue(main.events.contains("1 3 <link link='Using the dictionary' label='use' dir='2'>"));
        InputStream png = ((IMultimediaDictionary) arabic).getResourceInputStream("IMAG", 0);
        byte[] head = new byte[4];
        assertEquals(4, png.read(head));
        assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G'}, head);
    }

    @Test
    public void fuzzyAndPatternFiltersSelectWords() throws Exception {
        IDictionary fuzzy = new FuzzyFilter(english, "bok".toCharArray(), 1);
        assertEquals(2, fuzzy.getInfo().getNumberOfWords());
        assertEquals("book", word(fuzzy, 0));
        assertEquals("boy", word(fuzzy, 1));
        assertEquals(english.getInfo().getDictID(), fuzzy.getInfo().getDictID());
        IDictionary top = new TopFuzzyFilter(english, "rum".toCharArray(), 2, 1);
        assertEquals("run", word(top, 0));
        final List<String> found = new ArrayList<String>();
        RegexFilter pattern = new RegexFilter(english, "s?*".toCharArray(), (w, i) -> found.add(new String(w)) && found.size() < 3);
        assertEquals(3, pattern.getInfo().getNumberOfWords());
        assertEquals("saw", word(pattern, 0));
        assertEquals(english.getWordByText("saw\0".toCharArray()), pattern.getOriginalWordId(0));
        assertEquals("كِتاب", word(new RegexFilter(arabic, "كت?ب".toCharArray(), (w, i) -> true), 0));
    }

    @Test
    public void unregisteredArticleGoesToTheRefusalListener() throws Exception {
        RegistrationHandler.getInstance(null).deleteRegistrationData(arabic.getInfo().getDictID());
        arabic.getWordCharsByIndex(0, 1);
        assertTrue(main.events.isEmpty());
        assertEquals("0 " + (refusal.events.size() - 2), refusal.events.get(0));
        assertEquals("2 0", refusal.events.get(refusal.events.size() - 1));
    }
}
