package com.evrivo.almawrid.arabic_english;

import android.util.Log;

import com.evrivo.engine.FuzzyFilter;
import com.evrivo.engine.IBrandDictionary;
import com.evrivo.engine.IDictionary;
import com.evrivo.engine.IDictionary2;
import com.evrivo.engine.IDictionaryInfo;
import com.evrivo.engine.IFilteredDictionary;
import com.evrivo.engine.IMultimediaDictionary;
import com.evrivo.engine.IPairDictionary;
import com.evrivo.engine.IRegex;
import com.evrivo.engine.RegexFilter;
import com.evrivo.engine.TopFuzzyFilter;
import com.evrivo.engine.sldException;
import com.evrivo.engine.sldExceptionInternal;
import com.evrivo.engine.sldExceptionResource;
import com.evrivo.engine.sldHeader;
import com.evrivo.engine.sldStr;
import com.evrivo.sound.SoundData;
import com.evrivo.wrappers.sound.ISoundCore;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

public class Dictionary implements IDictionaryLookup {
    int id;
    IDictionary engine;
    Sound.SoundBase sound;
    Morphology.MorphoBase morpho;
    private IResourceProvider images;
    private Pattern delim = Pattern.compile("\t");

    public Dictionary(IDictionary e, Sound.SoundBase s, Morphology.MorphoBase m) {
        engine = e;
        sound = s;
        morpho = m;
        id = e.getInfo().getDictID();
    }

    protected IPairDictionary getPair(IDictionary d) {
        IPairDictionary pengine = null;
        if (d instanceof IPairDictionary)
            pengine = ((IPairDictionary) d).getPair();
        return pengine;
    }

    public Dictionary getPair() {
        IPairDictionary pengine = getPair(this.engine);
        return (pengine == null) ? null : new Dictionary(pengine, this.sound != null ? sound.getPair() : null, this.morpho != null ? morpho.getPair() : null);
    }

    public boolean hasPair() {
        return getPair(this.engine) != null;
    }

    public int getId() {
        return id;
    }

    public Direction getDirection() {
        return new Direction(engine.getInfo().getLanguageCode(), engine.getInfo().getPairLanguageCode());
    }

    WordItem fillMorphologyItem(int action_id, MorphoState multiWord) {
        WordItem item = new WordItem();
        item.setId(action_id);
        item.setWord(multiWord.word);

        item.setWordId(multiWord.exactMatch ?
                multiWord.wordIndex :
                multiWord.translateIndex);
        fillEngineState(engine, item);
        item.setMorpho(new MorphoState(multiWord));
        try {
            item.setSoundId(getSoundId(item.getWord()));
            if (multiWord.exactMatch) {
                item.getMorpho().soundId = item.getSoundId();
            } else {
                if (multiWord.translateIndex != -1) {
                    for (int i = 0; i < multiWord.forms.length; ++i)
                        if (multiWord.forms[i].translate) {
                            item.getMorpho().soundId = getSoundId(multiWord.forms[i].word);
                            return item;
                        }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return item;
    }

    protected boolean updateFilterState(IDictionary d, String word) {
        boolean update = false;
        if (d instanceof IDictionary2) {
            int len = word.length();
            char[] buf = new char[len + 1];
            word.getChars(0, len, buf, 0);
            update = ((IDictionary2) d).doFilter(buf);
        }
        return update;
    }

    protected boolean updateFilterState(IDictionary d, char[] word) {
        boolean update = false;
        if (d instanceof IDictionary2)
            update = ((IDictionary2) d).doFilter(word);
        return update;
    }

    protected String getWordByIndex(IDictionary d, int index, int translate) throws sldExceptionResource, sldExceptionInternal {
        char buf[] = d.getWordCharsByIndex(index, translate);
        return new String(buf, 0, sldStr.strWLen(buf));
    }

    protected WordItem fillItemImpl(String word, int action_id, boolean fillMorphology) {
        WordItem item = new WordItem();
        item.setId(action_id);
        item.setWordId(action_id);
        fillEngineState(engine, item);
        int old = item.getFilterState();
        boolean update = false;
        if (word != null) {
            item.setWord(word);
            if (action_id == -1)
                try {
                    update = updateFilterState(engine, word);
                    item.setId(getWordIndex(word));
                    item.setWordId(getWordExactId(word));
                    if (item.getWordId() != -1)
                        item.setWord(getWordByIndex(engine, item.getWordId(), 0));
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
        }
        if (item.getWord() == null && item.getWordId() != -1) {
            try {
                item.setWord(getWordByIndex(engine, item.getWordId(), 0));
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
        if (item.getWord() == null)
            return null;
        try {
            item.setSoundId(getSoundId(item.getWord()));
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (fillMorphology)
            try {
                item.setMorpho(getMorphoState(item.getWord()));
                if (item.getWordId() == -1 && item.getMorpho() != null) {
                    item.setWordId(item.getMorpho().translateIndex);
                    if (item.getMorpho().soundId == -1)
                        try {
                            item.getMorpho().soundId = getSoundId(getWordByIndex(engine, item.getWordId(), 0));
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                }
            } catch (sldExceptionResource e) {
                e.printStackTrace();
            } catch (sldExceptionInternal e) {
                e.printStackTrace();
            }
        if (update) {
            IDictionary2 d = (IDictionary2) engine;
            item.setFilterState(d.getFilterState());
            d.setFilterState(old);
        }
        return item;
    }

    public WordItem fillItem(String word, int action_id, boolean fillMorphology) {
        return fillItemImpl(word, action_id, fillMorphology);
    }

    public WordItem fillItemOrPair(String word, int action_id, boolean fillMorphology) {
        WordItem item = fillItemImpl(word, action_id, fillMorphology);
        if ((item == null || (item.getWordId() == -1 && item.getMorpho() == null)) && hasPair()) {
            WordItem item2 = getPair().fillItemImpl(word, action_id, fillMorphology);
            if (item2 != null && (item2.getWordId() != -1 || item2.getMorpho() != null))
                return item2;
        }
        return item;
    }

    WordItem fillInfoItem(int action_id) {
        WordItem item = new WordItem();
        CharSequence cs = null;
        try {
            cs = getInfoName(action_id);
        } catch (sldExceptionResource e) {
            e.printStackTrace();
        }
        item.setWord(cs == null ? null : cs.toString());
        item.setWordId(action_id);
        item.setAdditionalInfo(true);
        fillEngineState(engine, item);
        return item;
    }

    protected void fillEngineState(IDictionary e, WordItem item) {
        item.setDictId(e.getInfo().getDictID());
        if (e instanceof IDictionary2) {
            item.setFilterState(((IDictionary2) e).getFilterState());
        }
    }

    public boolean isExactMatch(String word) {
        return getWordExactId(word) != -1;
    }

    @Override
    public synchronized int getWordIndex(String word) throws sldExceptionResource, sldExceptionInternal {
        char src[] = filterWord(word.toCharArray());
        return getWordByText(src);
    }

    private int getWordByText(char[] word) throws sldExceptionResource, sldExceptionInternal {
        return word.length > 255 ? 0 : engine.getWordByText(word);
    }

    protected int strWCMP(IDictionary d, char[] a, char[] b) {
        return d instanceof IDictionary2 ? ((IDictionary2) d).strWCMP(a, b) : d.getStringManager().strWCMP(a, b);
    }

    public boolean startsWith(char[] src, char[] prefix) {
        return this.engine.getStringManager().startsWith(src, prefix);
    }

    protected int wordFindCorrect(char[] word) {
        try {
            char[] filtered = filterWord(word);
            int cur_index = getWordByText(filtered);
            char[] cur_word = getWordChars(cur_index);
            if (strWCMP(engine, cur_word, filtered) == 0) {
                int found_index = cur_index;
                boolean exactmatch = false;
                do {
                    if (sldStr.strWCmp(cur_word, filtered) == 0) {
                        found_index = cur_index;
                        exactmatch = true;
                        break;
                    }
                    cur_index++;
                    if (cur_index >= getNumberOfWords())
                        break;
                    cur_word = getWordChars(cur_index);
                } while (strWCMP(engine, cur_word, filtered) == 0);
                // without an exact match the first loosely matching index is kept
                return found_index;
            }
        } catch (sldException e) {
            e.printStackTrace();
        }
        return -1;
    }

    public int getWordExactId(String word) {
        char buf[] = new char[word.length() + 1];
        word.getChars(0, word.length(), buf, 0);
        return wordFindCorrect(buf);
    }

    protected char[] getWordChars(int curIndex) throws sldExceptionResource, sldExceptionInternal {
        return filterWord(engine.getWordCharsByIndex(curIndex, 0));
    }

    public String getWord(int pos) throws sldExceptionResource, sldExceptionInternal {
        return getWordByIndex(engine, pos, 0);
    }

    public String getWordForWidget(int pos) throws sldExceptionResource, sldExceptionInternal {
        int old = 0;
        if (engine instanceof IDictionary2) {
            old = ((IDictionary2) engine).getFilterState();
            if (engine.getInfo().getLanguageCode() == Language.Chinese.getCode()) {
                ((IDictionary2) engine).setFilterState(0);
            }
            if (engine.getInfo().getLanguageCode() == Language.Japanese.getCode()) {
                ((IDictionary2) engine).setFilterState(1);
            } else {
                ((IDictionary2) engine).setFilterState(0);
            }
        }

        String res = getWordByIndex(engine, pos, 0);

        if (engine instanceof IDictionary2)
            ((IDictionary2) engine).setFilterState(old);
        return res;
    }

    public String filterInput(String word) {
        if (word == null)
            return word;
        if (word.length() >= 2) {
            char buf[] = word.toCharArray();
            buf = filterWord(buf);
            return new String(buf, 0, sldStr.strWLen(buf));
        }
        return word;
    }

    public String[] filterAllInput(String word) {
        return delim.split(word);
    }

    /* expect nullterminated string */
    protected char[] filterWord(char[] word) {
        char[] result = word;
        boolean use_stringmanager = false;
        if (engine instanceof IDictionary2) {
            IDictionary2 d = (IDictionary2) engine;
            if (d.hasSearchIndex())
                use_stringmanager = true;
        }
        if (word != null && word.length > 0)
            if (use_stringmanager || word[word.length - 1] != '\u0000') {
                result = new char[word.length + 1];
                engine.getStringManager().split(word, result, null);
            }
        return result;
    }

    public int getSoundId(String word) throws IOException {
        Log.d("$$Dictionary.getSoundId", "word = " + word + " Direction from : " + getDirection().getFromLang().getMediumForm());
        if (sound != null && sound.isActive()) {
            ISoundCore core = sound.getSoundCore();
            if (core != null) {

                //remove stress and get the first transcription
                String removedStress = Utils.removeStress(word);
                String[] result = filterAllInput(removedStress);

                //check for sound id using the first transcription in order of preference
                int res = core.findWord(result[0]);
                if (res == -1 && result.length > 1) {
                    res = core.findWord(result[1]);
                }

                if (res != -1 && getDirection().getFromLang() == Language.Chinese) {
                    try {
                        res = getWordIndex(removedStress);
                    } catch (sldExceptionResource e) {
                        e.printStackTrace();
                    } catch (sldExceptionInternal e) {
                        e.printStackTrace();
                    }
                }

                return res;
            }
        }
        return -1;
    }

    public MorphoState getMorphoState(String word) throws sldExceptionResource, sldExceptionInternal {
        if (morpho == null || !morpho.isActive())
            return null;
        return morpho.getMorphoInfo(filterInput(word), this);
    }

    public int getNumberOfWords() {
        return engine.getInfo().getNumberOfWords();
    }

    public String getTitle(int lang) {
        return engine.getInfo().getText(lang, 2);
    }

    public int getNumberOfInfo() {
        return engine instanceof IBrandDictionary ? ((IBrandDictionary) engine).getNumberOfInfo() : 0;
    }

    public void setFilterState(WordItem item) {
        if (engine instanceof IDictionary2) {
            ((IDictionary2) engine).setFilterState(item.getFilterState());
        }
    }

    public void setFilterState(int state) {
        if (engine instanceof IDictionary2) {
            ((IDictionary2) engine).setFilterState(state);
        }
    }

    public boolean setFilterState(String text) {
        return updateFilterState(this.engine, text);
    }

    public sldStr getStringManager() {
        return engine.getStringManager();
    }

    public int getFilterState() {
        if (engine instanceof IDictionary2) {
            return ((IDictionary2) engine).getFilterState();
        }
        return 0;
    }

    public CharSequence getInfoName(int index) throws sldExceptionResource {
        return engine instanceof IBrandDictionary ? ((IBrandDictionary) engine).getInfoName(index) : null;
    }

    public int getLanguage() {
        return engine.getInfo().getLanguageCode();
    }

    public void prepareSound(int soundIndex) {
        final int id = soundIndex;
        if (-1 != id && sound != null && sound.isActive()) {
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        sound.writeSound(id);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            t.start();
        }
    }

    public File getSoundFile(int id, String forChineseDict) throws Exception {
        if (getDirection().getFromLang() == Language.Chinese && forChineseDict != null) {
            WordItem item = fillItem(forChineseDict, -1, false);
            if (item == null)
                return null;

            String[] word = filterAllInput(item.getWord());

            int res = getSoundId(word[0]);
            return (res != -1) ? getSoundFile(word[0]) : (word.length > 1 ? getSoundFile(word[1]) : null);
        }

        return getSoundFile(id);
    }

    private File getSoundFile(int id) throws Exception {
        if (-1 != id && sound != null && sound.isActive()) {
            return sound.writeSound(id);
        }
        return null;
    }

    private File getSoundFile(String word) throws Exception {
        if (sound != null && sound.isActive()) {
            return sound.writeSound(word);
        }
        return null;
    }

    public byte[] getSoundStream(int id, File file) {
        if (-1 != id && sound != null && sound.isActive()) {
            try {
                return sound.getSoundStream(file);
            } catch (sldExceptionResource e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public byte[] getSoundStream(int id) {
        if (-1 != id && sound != null && sound.isActive()) {
            try {
                return sound.getSoundStream(id);
            } catch (sldExceptionResource e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public boolean writeSoundFile(int id, File file) {
        boolean res = true;

        if (-1 != id && sound != null && sound.isActive()) {
            try {
                if (getDirection().getFromLang() == Language.Chinese) {
                    String word = getWord(id);
                    String[] words = filterAllInput(word);
                    int res1 = getSoundId(words[0]);
                    if (res1 != -1)
                        sound.writeWord(words[0], file);
                    else
                        sound.writeWord(words[1], file);
                } else
                    sound.writeWord(id, file);
            } catch (Exception e) {
                e.printStackTrace();
                res = false;
            }
        }
        return res;
    }

    public boolean isSoundCached(int id) {
        return -1 != id && sound != null && sound.isActive() ? sound.isCached(id) : false;
    }

    public SoundData getSoundData(int id) {
        if (-1 != id && sound != null && sound.isActive()) {
            try {
                return sound.getSoundData(id);
            } catch (sldExceptionResource e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public String translateWord(int id) throws sldExceptionResource, sldExceptionInternal {
        return getWordByIndex(engine, id, 1);
    }

    public IDictionaryInfo getInfo() {
        return engine.getInfo();
    }

    public String getVersion() {
        return ((sldHeader) engine.getInfo()).getFileVersion();
    }

    public IDictionaryInfo getSoundInfo() {
        return sound != null && sound.isActive() ? sound.getSoundCore().getInfo() : null;
    }

    public IDictionaryInfo getMorphoInfo() {
        return morpho != null && morpho.isActive() ? morpho.getMorhoData().getInfo() : null;
    }

    public void getInfoText(int indexInfo) throws sldExceptionResource {
        if (engine instanceof IBrandDictionary)
            ((IBrandDictionary) engine).getInfoText(indexInfo);
    }

    public int getInfoCount() {
        return getNumberOfInfo();
    }

    @SuppressWarnings("UnusedDeclaration")
    public int countArticles(WordItem word) {

        return countListArticles(word).size();
    }

    public ArrayList<Integer> countListArticles(WordItem word) {
        ArrayList<Integer> out = new ArrayList<Integer>(1);
        if (word != null) {
            if (word.getWordId() != 0 && word.getWordId() != -1) {
                out.add(word.getWordId());

                String str = word.getWord();
                char[] buf = new char[str.length() + 1];
                str.getChars(0, str.length(), buf, 0);
                boolean update = false;
                if (engine instanceof IDictionary2) {
                    IDictionary2 d = (IDictionary2) engine;
                    d.saveFilterState();
                    updateFilterState(engine, buf);
                    update = true;
                }
                int max = getInfo().getNumberOfWords();
                int next = word.getWordId() + 1;
                try {
                    while (next < max) {
                        if (sldStr.strWCmp(buf, engine.getWordCharsByIndex(next, 0)) != 0)
                            break;
                        out.add(next);
                        next++;
                    }
                } catch (sldExceptionResource e) {
                    e.printStackTrace();
                } catch (sldExceptionInternal e) {
                    e.printStackTrace();
                }
                if (update) {
                    IDictionary2 d = (IDictionary2) engine;
                    d.restoreFilterState();
                }
            }
        }
        return out;
    }

    public int getInfoId(String name) {
        if (name == null || name.length() == 0)
            return -1;
        int count = getInfoCount();
        char[] title = new char[name.length() + 1];
        char[] test = new char[name.length() + 1];
        name.getChars(0, name.length(), title, 0);
        for (int i = 0; i < count; ++i) {
            String nameRow;
            try {
                nameRow = getInfoName(i).toString();
            } catch (sldExceptionResource e) {
                e.printStackTrace();
                return -1;
            }
            int l = Math.min(nameRow.length(), test.length - 1);
            nameRow.getChars(0, l, test, 0);
            test[l] = 0;
            if (strWCMP(engine, title, test) == 0)
                return i;
        }
        return -1;
    }

    public Dictionary getFuzzyFilter(String word, int maxDeviation, int maxWordsCount) throws sldExceptionResource, sldExceptionInternal {
        IDictionary d;
        if (maxWordsCount <= 0)
            d = new FuzzyFilter(engine, word.toCharArray(), maxDeviation);
        else
            d = new TopFuzzyFilter(engine, word.toCharArray(), maxDeviation, maxWordsCount);
        return new Dictionary(d, sound, morpho);
    }

    public Dictionary getPatternFilter(String pattern) throws sldExceptionResource, sldExceptionInternal {
        if (!pattern.equals("*"))
            return new Dictionary(new RegexFilter(engine, pattern.toCharArray(), new IRegex() {
                public boolean wordFound(char[] word, int index) {
                    return true;
                }
            }), sound, morpho);
        else
            return this;
    }

    public InputStream getResourceInputStream(String mime, int id) {
        if (engine instanceof IMultimediaDictionary)
            try {
                return ((IMultimediaDictionary) engine).getResourceInputStream(mime, id);
            } catch (sldExceptionResource e) {
                e.printStackTrace();
            }
        return null;
    }

    public IResourceProvider getImageProvider() {
        if (engine instanceof IMultimediaDictionary) {
            if (images == null) {
                images = new ImageProvider();
            }
        }
        return images;
    }

    public String getDirectionName(int lang) {
        String reverse = engine.getInfo().getText(lang, 5);
        if (reverse == null)
            reverse = getDirection().getFullForm();
        return reverse;
    }

    public int getOriginalWordId(int filteredIndex) {
        return engine instanceof IFilteredDictionary ? ((IFilteredDictionary) engine).getOriginalWordId(filteredIndex) : filteredIndex;
    }

    public int testStringForLanguage(String query, int language) {
        return query == null || query.trim().equals("") || !(engine instanceof IDictionary2) ? -1 :
                ((IDictionary2) engine).testStringForLanguage(query.toCharArray(), language);
    }

    /**
     * @param startWith array of words to search for
     * @param maxCount  number of found articles
     * @return Dictionary which contains filtered articles
     */
    public Dictionary getSetWordWithPrefixes(String[] startWith, final Integer maxCount) {

        final List<Integer> wordList = new ArrayList<Integer>();
        for (String s : startWith) {
            try {
                Dictionary fd;
                synchronized (engine) {
                    fd = new Dictionary(new RegexFilter(engine, s.toCharArray(), new IRegex() {

                        private Integer counter = 0;

                        @Override
                        public boolean wordFound(char[] word, int index) {
                            counter++;
                            return counter < maxCount - wordList.size();
                        }
                    }), sound, morpho);
                }
                int i = 0;
                while ((wordList.size() < maxCount && i < fd.getNumberOfWords()))
                    wordList.add(fd.getOriginalWordId(i++));
                if (wordList.size() > maxCount)
                    break;
            } catch (sldExceptionResource e) {
                e.printStackTrace();
            } catch (sldExceptionInternal e) {
                e.printStackTrace();
            }
        }
        final Integer[] arr = new Integer[wordList.size()];
        IDictionary d;
        synchronized (engine) {
            d = new FilteredDictionary(engine, wordList.toArray(arr));
        }
        return new Dictionary(d, sound, morpho);
    }

    public int countWordsStartWith(String argument, Integer maxCount) {

        final AtomicInteger counter = new AtomicInteger(0);
        try {
            new RegexFilter(engine, argument.toCharArray(), new IRegex() {

                private int mWordsCounter = counter.get();

                @Override
                public boolean wordFound(char[] word, int index) {
                    mWordsCounter = counter.addAndGet(1);

                    return mWordsCounter <= maxCount;
                }
            });
        } catch (sldExceptionResource ignored) {
            return 0;
        } catch (sldExceptionInternal ignored) {
            return 0;
        }
        return counter.get();
    }

    private class ImageProvider implements IResourceProvider {
        @Override
        public String getMimeType() {
            return "image/jpg";
        }

        @Override
        public InputStream getResourceAsStream(String url) {
            if (engine instanceof IMultimediaDictionary)
                try {
                    return ((IMultimediaDictionary) engine).getResourceInputStream(url.substring(0, 4), Integer.parseInt(url.substring(4), 16));
                } catch (sldExceptionResource e) {
                    e.printStackTrace();
                }
            return null;
        }

        @Override
        public boolean isThreadSafe() {
            return false;
        }
    }
}
