/*
 * Builds an HTML page for a dictionary article from the chunks the engine pushes through
 * translate(). The start state resets the buffers and writes the page head. Each continue chunk
 * becomes a TranslationBlock whose style is interned and written as a .trN CSS class, and the
 * finish state composes the collected plain text into the body. ComposeTranslation splits that
 * text into words, PrintWord decides whether each word becomes a go() link, and PrintFormatted
 * wraps runs in styled spans or renders phonetic and fallback characters as inline bitmap images.
 * Metadata tags in language-3 blocks are parsed and handed to MetaHandler, which emits links,
 * anchors, images and tables; in normal state a table becomes a link to a stored block range that
 * getTableTranslation later renders as its own page in table state. The fields sb, tr, blocks,
 * styles, bufres, endLen and indBlock carry state between these steps, so start() must run before
 * any chunk is added.
 */
package com.evrivo.almawrid.arabic_english;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.SubscriptSpan;
import android.text.style.SuperscriptSpan;
import android.text.style.UnderlineSpan;

import com.evrivo.engine.sldInfo;
import com.evrivo.engine.sldStr;
import com.evrivo.engine.sldTranslatorListener;
import com.evrivo.engine.sldTree;
import com.evrivo.morphology.WordForm;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Translation implements sldTranslatorListener {
    /**
     * Static, so it is shared by every instance; tables registered while composing an article stay
     * here until clearResult, so a later getTableTranslation call can find them by id.
     */
    private static TranslationUtils.TableProvider tables = new TranslationUtils.TableProvider();
    /**
     * Set while a single table page is rendered; in this state only text between a cell's start
     * tag and its td end tag is printed.
     */
    private static final int STATE_TABLE = 2;
    public static final int STATE_NORMAL = 1;
    protected boolean isNextBlockAtNewLine = false;
    private boolean ignoreMorpho;
    protected ITranslationProgress progressHandler;
    public StringBuffer sb;
    public StringBuffer tr;
    /**
     * Plain text of every chunk except phonetic (language 2) and metadata (language 3) blocks,
     * with tabs, fallback characters and zero-width joiners turned into spaces; returned by
     * getResult.
     */
    public StringBuffer translateTextForFlashCard;
    public ArrayList<TranslationBlock> blocks;
    /**
     * Interned styles of the current page; a style's id in this cache is the N of its .trN CSS
     * class, so the CSS and the spans must use the same cache.
     */
    private Cache<TranslationBlock.Style> styles;
    private TranslationBlock.Style lastSpan;
    /**
     * Set by translation state 3 and cleared at the end of doFinish; while set, the title, sound,
     * morphology and word links are left out and www and e-mail addresses in the text become
     * links.
     */
    private boolean AdditionalEntryFlag;
    protected int state;
    /**
     * Forward-only cursor into the block list used by PrintWord; ComposeTranslation resets it to 0
     * before each pass.
     */
    private int indBlock;
    /**
     * True between a metadata start tag and its end tag; PrintWord makes no word links while it is
     * set.
     */
    private boolean isMetaData = false;
    /**
     * True while inside a table tag in normal state; ComposeTranslation then skips the words,
     * since the table is shown through a link instead.
     */
    private boolean isTable = false;
    /**
     * Running sum of cell widths in percent within the current table row; cells are identified by
     * this cumulative value.
     */
    private int counter;
    /**
     * In table state, words are printed only while this is true, that is inside a cell.
     */
    private boolean canCompose;
    /**
     * End offset of the text range being composed; getNextWord stops at it and ComposeTranslation
     * breaks once the returned index passes it.
     */
    int endLen;
    /**
     * Running length of tr, used as the start offset of the next block.
     */
    int nextStart = 0;
    private Context ctx;
    private Launcher launcher;
    /**
     * Characters that are drawn into a bitmap with the phonetic renderer instead of being written
     * as HTML text.
     */
    private String fallbackChars;
    /**
     * Collects styled characters for the bitmap currently being built; fonetic_new_line picks the
     * bottom margin of the images rendered from it.
     */
    private SpannableStringBuilder fonetic;
    private boolean fonetic_new_line;
    /**
     * Text that PrintWord and PrintFormatted read by offset; set by ComposeTranslation to whatever
     * text it is composing.
     */
    StringBuffer bufres;
    private enum TypeAdress {WWW, E_MAIL};
    private Dictionary currentDict;
    /**
     * HTML length above which clearResult requests a garbage collection.
     */
    static final int MAX_SIZE = 100000;

    public Translation(Context context) {
        this.ctx = context;
        // The application context must be an EvriVoApplication, otherwise this cast throws.
        launcher = ((EvriVoApplication) getContext().getApplicationContext())
                .getLauncher();
    }

    public String createImageUri(String assetName, String url, String id, String tag) {
        // The resource server of the current dictionary's image provider resolves url and id;
        // replacing the first "http" with "image" gives a URI the page uses for click navigation,
        // while startTag rebuilds an http form for the img src.
        Uri uri = ResourceServer.getInstance(getCurrentDict().getImageProvider()).getResourceUri(url, new SpannableStringBuilder(id));
        return uri.toString().replaceFirst("http", "image");
    }

    public String createTableUri(String table, TranslationUtils.Table data) {
        // Registers the table and returns the prefix joined to the id from addTable, for example
        // "table:/" followed by that id.
        return table + ":/" + tables.addTable(data);
    }

    private static TranslationUtils.Table getTable(String id) {
        return tables.getTable(id);
    }

    /**
     * Renders one stored table as its own page. It uses the blocks and styles left by the last
     * composed article, so it must run before clearResult nulls styles. The order matters: head,
     * the cached style classes, closing the style element and opening the body, then the table
     * rows.
     */
    public String getTableTranslation(String data) {
        TranslationUtils.Table table = getTable(data);
        setState(STATE_TABLE);
        tables.setCurrentTable(table);
        // Composing stays off until the first cell start tag turns it on.
        canCompose = false;
        StringBuffer sbTranslation = new StringBuffer();
        AddHTMLHeaderStart(sbTranslation, false);
        addSimpleHeader(sbTranslation);
        addSimpleEnd(sbTranslation);
        addTableTranslate(sbTranslation, table);
        return sbTranslation.toString();
    }

    private void addSimpleHeader(StringBuffer sb) {
        // Writes every cached style with its position as the class index, so the class names match
        // the ids that styles.getId gives the spans.
        List<TranslationBlock.Style> styleList = styles.values();
        for (int i = 0, len = styleList.size(); i < len; i++) {
            writeStyle(sb, styleList.get(i), i);
        }
    }

    private void addSimpleEnd(StringBuffer sb) {
        // Closes the style element that AddHTMLHeaderStart left open and opens the body, without
        // the title and sound rules of AddHTMLHeaderEnd.
        sb.append("body {\n\tfont-size: 12pt;\n\tfont-family: Droid, sanserif, sans;\n}\n");
        sb.append("th { font: normal 12pt Droid, sanserif, sans;} </style>\n\n<body>\n\n");
    }

    private void addTableTranslate(StringBuffer sb, TranslationUtils.Table table) {
        // Composes only the blocks startTreeIndex..endTreeIndex, end included; e.g. 4 and 6 give
        // subList(4, 7), three blocks, over the text from blocks[4].start to blocks[6].start +
        // blocks[6].lentext.
        ComposeTranslation(blocks.subList(table.startTreeIndex, table.endTreeIndex + 1), sb, tr,
                blocks.get(table.startTreeIndex).start, blocks.get(table.endTreeIndex).start
                        + blocks.get(table.endTreeIndex).lentext);
        sb.append("</body></HTML>");
    }

    public void setProgressHandler(ITranslationProgress progressHandler) {
        this.progressHandler = progressHandler;
    }

    protected final StringBuffer getWebBuilder() {
        return sb;
    }

    protected final StringBuffer getTranslationBuilder() {
        return tr;
    }

    public CharSequence getHtmlResult() {
        return sb.toString();
    }

    public void clearResult() {
        // The length is taken before the buffer is replaced so the size check below still sees the
        // old page.
        int size = sb.length();
        sb = new StringBuffer();
        tables.clean();
        blocks = new ArrayList<TranslationBlock>();
        styles = null;
        // For fix unnecessary garbage
        if (size > MAX_SIZE) System.gc();
    }

    public CharSequence getResult() {
        return translateTextForFlashCard.toString();
    }

    public WordItem getCurrentTranslationItem() {
        return ClientState.getTranslatedItem();
    }

    public int getCurrentMorphoState() {
        WordItem curItem = getCurrentTranslationItem();
        // 0 when no item is being translated or it has no morphology.
        return (curItem != null && curItem.getMorpho() != null) ? curItem.getMorpho()
                .getTranslationState() : 0;
    }

    /**
     *
     * Automatically called when a portion of the translation is ready to be
     * built.
     *
     * @param info
     *            Dictionary information
     * @param tree
     *            Current style
     * @param text
     *            Next chunk of translated text
     * @param TranslationState
     *            gives information about a portion of text: 0 - start,
     *            1 - continue, 2 - finish, 3 - start of the additional
     *            entry text translation.
     * @param chunksNum
     *            number of chunks remained to be translated
     * @return true if translation should be continued otherwise false
     */
    @Override
    public boolean translate(sldInfo info, sldTree tree, char[] text,
                             int TranslationState, int chunksNum) {
        boolean result = true;
        // States 0 and 3 share the start path (3 first marks an additional entry), 1 adds a chunk
        // and 2 builds the page; unknown states change nothing and return true.
        switch (TranslationState) {
            case 0:
                result = doStart(getCurrentMorphoState(), chunksNum);
                break;
            case 1:
                result = doContinue(tree, text);
                break;
            case 2:
                result = doFinish(getCurrentMorphoState(), getCurrentTranslationItem(), info);
                break;
            case 3:
                AdditionalEntryFlag = true;
                result = doStart(getCurrentMorphoState(), chunksNum);
                break;
            default:
                break;
        }
    return result;
    }

    private boolean doStart(int mode, int count) {
        // Resets all per-page state and buffers before the head is written.
        start();
        AddHTMLHeaderStart(sb, false);
        progress(count);
        // The morphology style classes are written only for a main entry whose state later calls
        // addMorphology, which reads those two styles.
        if (!AdditionalEntryFlag && !ignoreMorpho) {
            switch (mode) {
                case Morphology.STATE_WORD_YES_AND_BASEFORM_YES:
                case Morphology.STATE_BASEFORM_YES_AND_TRANSLATE_YES:
                    addMorphologyHeader(sb);
                    break;
                default:
                    break;
            }
        }
        return true;
    }

    /**
     * Each chunk becomes a block whose start is its offset in tr (nextStart is the running length of
     * tr). A block that can span to the previous one is merged into it instead of being added.
     */
    private boolean doContinue(sldTree tree, char[] text) {
        // The style element is still open (doFinish closes it), so a new style's CSS class can be
        // written into sb here.
        TranslationBlock blockTemp = new TranslationBlock(text, tree);
        // Only a style seen for the first time gets a CSS class; a repeated style reuses the class
        // written earlier.
        if (internStyle(blockTemp))
            writeStyle(sb, blockTemp.tree, styles.getId(blockTemp.tree));
        tr.append(String.valueOf(blockTemp.text));
        // Phonetic (2) and metadata (3) blocks stay out of the flashcard text.
        if (blockTemp.Language != 2
                && blockTemp.Language != 3) {
            translateTextForFlashCard.append(charToNormalChar(blockTemp.text));
        }
        // Offsets follow tr; e.g. chunks of length 5 and 3 get starts 0 and 5, and nextStart ends
        // at 8.
        blockTemp.start = nextStart;
        nextStart += blockTemp.getLen();
        TranslationBlock last;
        int size = blocks.size();
        if (size > 0) {
            last = blocks.get(size - 1);
        } else {
            last = null;
        }
        // When merged, the previous block's text is rebuilt from tr starting at its offset, so it
        // now also covers this chunk; nextStart was already advanced, so later offsets still match
        // tr.
        if ((last != null) && blockTemp.canSpanTo(last)) {
            last.text = tr.substring(last.start).toCharArray();
            last.lentext = last.text.length;
        } else {
            blocks.add(blockTemp);
        }
        return true;
    }

    private boolean doFinish(int morphoState, WordItem currentItem, sldInfo info) {
        // Closes the CSS and opens the body; everything below is body content.
        AddHTMLHeaderEnd(sb);
        // Title, sound icon and leading morphology belong only to a main entry.
        if (!AdditionalEntryFlag) {
            if (!ignoreMorpho) {
                switch (morphoState) {
                    case Morphology.STATE_BASEFORM_YES_AND_TRANSLATE_YES:
                        addMorphology(sb, currentItem);
                        break;
                    default:
                        break;
                }
            }
            if (ClientState.getTranslatedItem().isShowTitle()) {
                AddTitle(sb, prepareTitle(info));
            }
            // -1 means the article has no sound.
            int soundId = (currentItem == null) ? -1 : currentItem.getSoundIdForArticle();
            if (soundId != -1) {
                getSound(sb, currentItem.getDictId(), soundId);
            }
        }
        // Composes the whole of tr; this also resets bufres and endLen, which addMorphology above
        // had set for its own text.
        ComposeTranslation(blocks, sb, tr, 0, tr.length());
        // In this state the morphology block goes after the article instead of before it.
        if ((morphoState == Morphology.STATE_WORD_YES_AND_BASEFORM_YES) && !ignoreMorpho) {
            addMorphology(sb, currentItem);
        }
        sb.append("</body></HTML>");
        // Cleared here so the next entry is treated as a main entry unless state 3 starts it.
        AdditionalEntryFlag = false;
        finish();
        return true;
    }

    /**
     * Returns true only when intern hands back the block's own style object, which doContinue
     * takes as a first sighting; otherwise the block adopts the cached instance, so getId works on
     * the object the cache holds.
     */
    private boolean internStyle(TranslationBlock block) {
        TranslationBlock.Style style = styles.intern(block.tree);
        boolean result = true;
        if (style != block.tree) {
            block.tree = style;
            result = false;
        }
        return result;
    }

    private void writeStyle(StringBuffer pData, TranslationBlock.Style tree, int index) {
        // Emits ".tr" plus the index, a space, then the style's own text, e.g. ".tr0 " followed by
        // that text.
        pData.append(".tr").append(index).append(" ").append(tree.toString())
                .append('\n');
    }

    protected void start() {
        blocks = new ArrayList<TranslationBlock>();
        sb = new StringBuffer();
        tr = new StringBuffer();
        translateTextForFlashCard = new StringBuffer();
        nextStart = 0;
        indBlock = 0;
        setState(STATE_NORMAL);
        // Registers this object as the current translation in the client state.
        ClientState.translation = this;
        initCaches();
        if (progressHandler != null) {
            progressHandler.start();
        }
        // One brand name reported by Utils.getBrand turns morphology off for the whole page.
        ignoreMorpho = Utils.getBrand(getContext()).equals("Merriam-Webster");
    }

    private void initCaches() {
        lastSpan = null;
        styles = new Cache<TranslationBlock.Style>();
    }

    protected void finish() {
        if (progressHandler != null) {
            progressHandler.finish();
        }
    }

    protected void progress(int counter) {
        if (progressHandler != null) {
            progressHandler.setChunksToGo(counter);
        }
    }

    @Override
    public boolean getRegistrationData(int in_dictId, int[] data) {
        return RegistrationHandler.getInstance(getContext()).getRegistrationData(in_dictId, data);
    }

    @Override
    public void saveRegistrationData(int in_dictId, int[] data) {
        RegistrationHandler.getInstance(getContext()).setRegistrationData(in_dictId, data);
    }

    public void appendHtml(String text) {
        sb.append(text);
    }

    public String charArray2String(char[] c) {
        int len = sldStr.strWLen(c);
        char[] text = new char[len];
        int ind = 0;
        for (int i = 0; i < len; i++) {
            if (c[i] == '\t') {
                text[ind++] = ' ';
            } else if (isFallback(c[i])) {
                text[ind++] = ' ';
            } else if (c[i] == '\u200D') {
                // zero-width joiner is dropped
            } else {
                text[ind++] = c[i];
            }
        }
        return new String(text, 0, ind);
    }

    /**
     * Same mapping as charArray2String, except a zero-width joiner becomes a space, so the output
     * always has the length strWLen reports.
     */
    private char[] charToNormalChar(char[] c) {
        int len = sldStr.strWLen(c);
        char[] text = new char[len];
        for (int i = 0; i < len; i++) {
            char ch = c[i];
            if (ch == '\t') {
                ch = ' ';
            } else if (isFallback(ch)) {
                ch = ' ';
            } else if (ch == '\u200D') {
                ch = ' ';
            }
            text[i] = ch;
        }
        return text;
    }

    /**
     * Builds a page that holds only the morphology block; addMorphologyHeader must run before
     * addMorphology because addMorphology reads styles 0 and 1 from the cache.
     */
    public String translateMorphology(WordItem currentItem) {
        start();
        AddHTMLHeaderStart(sb, false);
        initCaches();
        addMorphologyHeader(sb);
        AddHTMLHeaderEnd(sb);
        addMorphology(sb, currentItem);
        finish();
        return sb.toString();
    }

    public static synchronized boolean getRegistrationData(int in_dictId,
                                                           int[] data, int[][] regData) {
        return RegistrationService.getRegistrationData(in_dictId, data, regData);
    }

    public static synchronized int[][] setRegistrationData(int in_dictId,
                                                           int[] data, int[][] key) {
        return RegistrationService.setRegistrationData(in_dictId, data, key, false);
    }

    private String prepareTitle(sldInfo info) {
        String title;
        // Engine text index 2 is used as the title for the current language.
        title = info.getText(ClientState.getCurrentLanguage().getCode(),
                2);
        // For one brand, text index 5 with spaces removed is wrapped in nobr wherever it occurs in
        // the title so it does not wrap; other brands re-read index 2 with the language code
        // mapped by Utils.
        if (Utils.getBrand(getContext()).equals("Van Dale")) {
            String inversTitleTemp = info.getText(ClientState.getCurrentLanguage().getCode(),
                    5);
            inversTitleTemp = inversTitleTemp.replace(" ", "");
            title = title.replace(inversTitleTemp, "<nobr>" + inversTitleTemp + "</nobr>");
        } else {
            title = info.getText(Utils.getLanguageCode(ctx, ClientState.getCurrentLanguage().getCode()),
                    2);
        }
        return title;
    }

    private void AddTitle(StringBuffer pData, String title) {
        pData.append("<div class='line title'>");
        pData.append(title);
        pData.append("</div>\n");
    }

    /**
     * Leaves the style element open so writeStyle calls can add classes; isAddPair leaves out the
     * go() script and the link colour rule.
     */
    protected void AddHTMLHeaderStart(StringBuffer pData, boolean isAddPair) {
        pData.append("<HTML>\n");
        if (!isAddPair) {
            addWordsScript(pData);
        }
        pData.append("<style>\n");
        if (!isAddPair) {
            pData.append("a {\n color: #000000;\n text-decoration: none;\n}\n");
        }
    }

    private void getSound(StringBuffer pData, int dictId, int soundId) {
        // The icon is embedded as base64 PNG; clicking it navigates to the sound URI built from
        // the dictionary id and sound id.
        pData.append("<img class='sound' src=\"data:image/png;base64,");
        pData.append(TranslationUtils.BitmapToStr(TranslationUtils.getSoundBitmap(getContext().getResources())))
                .append("\" onclick=\"javascript: window.location='");
        pData.append(Start.createWordUri("sound", dictId, soundId));
        pData.append("'\"/>");
    }

    /**
     * Builds a plain text of the found-word message, each form's word and its form names, records
     * a block per piece with its offset, then composes it like an article. Example: one form "go"
     * with names "verb" and "past" after a message of length L appends " go," at L (length 4), "
     * verb," at L+4 (length 6) and " past.\n" at L+10 (length 7).
     */
    protected void addMorphology(StringBuffer pData, WordItem item) {
        MorphoState morpho = item.getMorpho();
        if (ClientState.getTranslatedItem().isShowTitle()) {
            AddTitle(pData, Utils.getLocalizeMorphologyTitle(getContext(),
                    getCurrentDict().getMorphoInfo()));
        }
        StringBuffer morphText = new StringBuffer(getContext().getString(R.string.shdd_translate_morph_find, morpho.word));
        int startMorph = 0;
        WordForm[] wordForm = morpho.forms;
        int lenBaseForm = morpho.forms.length;
        ArrayList<TranslationBlock> blocksMorph = new ArrayList<TranslationBlock>();
        List<TranslationBlock.Style> values = styles.values();
        // Index 0 and 1 are the styles addMorphologyHeader interned first into a fresh cache.
        TranslationBlock.Style normal = values.get(0);
        TranslationBlock.Style formatted = values.get(1);
        blocksMorph.add(new TranslationBlock(startMorph, morphText.length(), normal, MorphologyTree.DECODER_LANGUAGE_MORPHOLOGY_NO_PRESSED));
        startMorph += morphText.length();
        for (int i = 0; i < lenBaseForm; i++) {
            String tempStr = addFormatText(wordForm[i].word, false);
            // A form is clickable only when it is marked translatable and the entry is not already
            // showing the base form with its translation; PrintWord links only blocks that are not
            // NO_PRESSED.
            int translate = wordForm[i].translate && morpho.getTranslationState() != Morphology.STATE_BASEFORM_YES_AND_TRANSLATE_YES ?
                    MorphologyTree.DECODER_LANGUAGE_MORPHOLOGY_PRESSED : MorphologyTree.DECODER_LANGUAGE_MORPHOLOGY_NO_PRESSED;
            blocksMorph.add(new TranslationBlock(startMorph, tempStr.length(), normal, translate));
            startMorph += tempStr.length();
            morphText.append(tempStr);
            String[] formName = wordForm[i].formNames;
            int lenMorphArray = formName.length;
            for (int j = 0; j < lenMorphArray; j++) {
                tempStr = addFormatText(formName[j], j == (lenMorphArray - 1));
                blocksMorph.add(new TranslationBlock(startMorph, tempStr.length(), formatted, MorphologyTree.DECODER_LANGUAGE_MORPHOLOGY_NO_PRESSED));
                startMorph += tempStr.length();
                morphText.append(tempStr);
            }
        }
        ComposeTranslation(blocksMorph, pData, morphText, 0, morphText.length());
        pData.append("</body></HTML>");
    }

    private String addFormatText(String word, boolean end) {
        // Gives " word," or, for the last form name, " word.\n".
        return new StringBuilder().append(" ")
                .append(word).append(end ? ".\n" : ",").toString();
    }

    protected void addMorphologyHeader(StringBuffer pData) {
        // Interned first into the cache that start() creates fresh, so these get ids 0 and 1,
        // matching the class indexes written below.
        TranslationBlock.Style normal = styles.intern(new TranslationBlock.Style(new MorphologyTree(false)));
        TranslationBlock.Style italic = styles.intern(new TranslationBlock.Style(new MorphologyTree(true)));
        writeStyle(pData, normal, 0);
        writeStyle(pData, italic, 1);
    }

    protected void AddHTMLHeaderEnd(StringBuffer pData) {
        // Finishes the CSS with the line and title rules, the sound icon size, and the body rule,
        // then closes the style element and opens the body.
        pData.append("div.line {\n   border-width: 6px 6px 6px 6px;\n" + "\tmax-width: 100%\n}\n\n");
        pData.append("div.line.title {\n");
        pData.append("\tborder-width: 6px 6px 6px 6px;\n");
        pData.append("\t-webkit-border-image: url('");
        pData.append("data:image/png;base64,");
        pData.append("iVBORw0KGgoAAAANSUhEUgAAABQAAAAnCAYAAAAPZ2gOAAAABGdBTUEAAK/INwWK6QAAABl0RVh0U29mdHdhcmUAQWRvYmUgSW1hZ2VSZWFkeXHJZTwAAAHBSURBVHja7JdLLwNRFMfPfbRTivFINK0iyNhYiUjsSCQW1tZ2NpY+gq/hK/gEEgs7ImLBqp7R0pAI1U7MdHrvdc5UhUWlWss5d/7zODnnl/vY/Icdnd0BxvTTY3EDteC9e7ZStRi0EELIINGVKA2n0oeoHUzlJN4Gb64utqtBsDQx6Qwlk0kZi7XEgyAIwHXdWqGQd9xKZXRiytmUt9eX64nunlUnO9JLRQaltQETvjUPhkNICbZtS1QqX7hfJRZ/KZW2RjKZXm0MKAQppfGpQ+hvopp6LX5jLzGIJe3+gXQ4F0waA38O89XEgFhSciFNO6Qf0PpmEYvjhOG/glic9r7TGX4tHS8O/xwRMAJGwAgYASNgBOwEaD49V+e+gcQbbqoT90C9DQ4PajiqVTC6fY9DvcQgFi+Xy8ee70EVE7oNKPVQLzGIxc5zeZG7unPj8bhlJSyIxyzgnAPjLPR8zfbLhEtEWOCD7/kE9aenxpJyxsmq55fS+EPx6dT33tNCCOAoxnhTW0x22Bh0uUqhi1UIrRUz6eFZYrHvh7F3cDL/+lZZ01oto8O3flsq/in4nIv9/r6e3ZXFueNG/kOAAQCrsxKgdYqGXAAAAABJRU5ErkJggg==");
        pData.append("') 6 6 6 6;\n");
        pData.append("  font: bold 12pt Droid, sanserif, sans;\n");
        pData.append("  margin-left: auto;\n");
        pData.append("  margin-right: auto;\n");
        pData.append("\ttext-align: center;\n");
        pData.append("\tmin-height: 22px;\n");
        pData.append("\tclear: both;\n");
        pData.append("}\n\n");
        float scale = ctx.getResources().getDisplayMetrics().density;
        // Icon size follows screen density; e.g. density 2.0 gives 64px.
        int newSize = (int) (32 * scale);
        pData.append("img.sound { float: right; margin:0px 0px 0px 2px; width: ")
                .append(newSize).append("px; ")
                .append("height: ").append(newSize).append("px;}\n\n");
        pData.append("body {\n\tfont-size: 12pt;\n\tfont-family: Droid, sanserif, sans;\n}\n</style>\n\n<body>\n\n");
    }

    private void addWordsScript(StringBuffer pData) {
        // Defines go(w, l), which navigates to dict:/<dictionary id>?lang=l#w; PrintWord's word
        // links call it.
        pData.append("<script>").append("function go(w,l){")
                .append("var d=").append(getCurrentDict().getId()).append(";")
                .append("window.location='dict:/' ")
                .append("+ d +'?lang=' + l + '#' + w;")
                .append("}</script>");
    }



    /**
     * Walks translateText word by word from first to balanceEnd. endLen and bufres are fields read
     * by getNextWord, PrintWord and PrintFormatted, so they must be set here before the loop.
     * indexBlock tracks the block holding indexOld. indBlock is reset so PrintWord scans from the
     * first block of bloc.
     */
    private void ComposeTranslation(List<TranslationBlock> bloc, StringBuffer sb, StringBuffer translateText, int first, int balanceEnd) {
        int indexOld = first;
        int i = first;
        int indexBlock = indBlock = 0;
        List<TranslationBlock> blocks = bloc;
        endLen = balanceEnd;
        bufres = translateText;
        HashMap<ArrayList<MatchResult>, TypeAdress> matchList = getLinkText(translateText);
        int endBlock;
        int size = matchList.size();
        currentDict = getCurrentDict();
        // getNextWord returns index + 1 once the index reaches endLen, which is what ends the
        // loop.
        for (; ; ) {
            i = getNextWord(translateText, sb, i, 0, indexBlock, -1);
            // if end
            if (i > endLen) break;
            TranslationBlock tempBlock = blocks.get(indexBlock);
            //shift on TreeList
            for (endBlock = tempBlock.start + tempBlock.getLen(); indexOld >= endBlock; endBlock = tempBlock.start + tempBlock.getLen()) {
                tempBlock = blocks.get(++indexBlock);
            }
            if (tempBlock.Language == 2) {
                // Re-splits the phonetic text from indexOld on phonetic separators, bounded by the
                // block end so a word does not run into the next block.
                i = getNextWord(translateText, sb, indexOld, 2, indexBlock, endBlock);
            } else if (tempBlock.Language == 3) {
                // A metadata block is parsed as a tag and MetaHandler writes its output, so
                // nothing is printed here and indexOld moves past the tag.
                i = indexOld = getNextWord(translateText, sb, indexOld, 3, indexBlock, -1);
                continue;
            }
            // In table state, text outside a cell is skipped.
            if (( getState() == STATE_TABLE) && !canCompose) {
                indexOld = i;
                continue;
            }
            boolean isLink = false;
            // In an additional entry, a word ending strictly inside a www or e-mail match is
            // widened to the whole match and wrapped in a link; e.g. a match at 4..14 ending in
            // '.' moves i to 14 and then to 13, so the period is printed outside the link.
            if (AdditionalEntryFlag) {
                for (ArrayList<MatchResult> key : matchList.keySet()) {
                    TypeAdress mType = matchList.get(key);
                    for (MatchResult matchResult : key) {
                        int matchStart = matchResult.start();
                        int matchEnd = matchResult.end();
                        if (i > matchStart && i < matchEnd) {
                            isLink = true;
                            i = matchEnd;
                            String sub = translateText.substring(matchStart, matchEnd);
                            if (sub.endsWith(".")) {
                                sub = sub.substring(0, sub.length() - 1);
                                i--;
                            }
                            sb.append("<a onClick=\"javascript: window.location='");
                            switch (mType) {
                                case WWW:
                                    sb.append("http://");
                                    break;
                                case E_MAIL:
                                    sb.append("mailto:");
                                    break;
                            }
                            // The single-argument URLEncoder.encode uses the platform default
                            // charset.
                            sb.append(URLEncoder.encode(sub));
                            sb.append("'\">");
                        }
                    }
                }
            }
            // Words inside a table tag in normal state are not printed; the table link emitted by
            // startTag stands in for them.
            if (isTable && (getState() != STATE_TABLE)) {
                indexOld = i;
                continue;
            } else PrintWord(sb, indexOld, i, blocks);
            if (isLink) {
                sb.append("</a>");
            }
            indexOld = i;
        }
    }

    private HashMap<ArrayList<MatchResult>, TypeAdress> getLinkText(StringBuffer sb) {
        // Each list of matches is the key and the address kind is the value, so ComposeTranslation
        // can pick the link prefix for each match.
        HashMap<ArrayList<MatchResult>, TypeAdress> result = new HashMap<ArrayList<MatchResult>, TypeAdress>();
        result.put(getMatchers("(www\\S+)", sb), TypeAdress.WWW);
        result.put(getMatchers("(\\S+@\\S+)", sb), TypeAdress.E_MAIL);
        return result;
    }

    private ArrayList<MatchResult> getMatchers(String pattern, StringBuffer target) {
        // Collects every non-overlapping match as a snapshot, so the matcher is no longer needed.
        ArrayList<MatchResult> list = new ArrayList<MatchResult>();
        Pattern p = Pattern.compile(pattern);
        Matcher m = p.matcher(target);
        while (m.find()) {
            list.add(m.toMatchResult());
        }
        return list;
    }

    private int getNextWord(StringBuffer translate, StringBuffer outBuffer, int index, int mode, int indexBlock, int endBlock) {
        boolean type;
        int i;
        // At or past endLen the index moves by one, which the caller reads as the end of the text.
        if ((i = index) >= endLen) {
            i++;
        } else {
            switch (mode) {
                case 0:
                    // Mode 0 takes a run of non-separators, or exactly one separator: the loop
                    // stops once a separator run moves past index. E.g. in "ab  c", 0 gives 2, 2
                    // gives 3 and 3 gives 4.
                    type = TranslationUtils.isSeparator(translate.charAt(i));
                    while (i < endLen
                            && TranslationUtils.isSeparator(translate.charAt(i)) == type
                            && !(type && (index != i))) {
                        i++;
                    }
                    break;
                case 2:
                    // Mode 2 takes a run of characters that are all phonetic separators or all
                    // not, stopping at endBlock.
                    type = TranslationUtils.isPhoneticSeparator(translate.charAt(i));
                    while (i < endBlock
                            && TranslationUtils.isPhoneticSeparator(translate.charAt(i)) == type) {
                        i++;
                    }
                    break;
                case 3:
                    i = parse(translate, outBuffer, i, indexBlock);
                default:
            }
        }
        return i;
    }

    private int parse(StringBuffer translate, StringBuffer outBuffer, int index, int indexBlock) {
        // The index just past the next '>' after index; when there is none, indexOf gives -1 and
        // this becomes 0.
        int mIndex = translate.indexOf(">", index + 1) + 1;
        String metaData;
        // Only text that starts with '<' and has a closing '>' is parsed as a tag; e.g. "<b>x" at
        // 0 returns 3. Otherwise a single character is skipped.
        if (mIndex > index && translate.charAt(index) == '<') {
            metaData = translate.substring(index, mIndex);
            MetaParser parcer = new MetaParser();
            parcer.setHandler(new MetaHandler(outBuffer, indexBlock));
            parcer.parse(metaData);
        } else {
            mIndex = index + 1;
        }
        return mIndex;
    }

    /**
     * Scans a run of characters of the same link-supported kind from start, counting dots and
     * stopping at a third dot; returns the run end when at least two dots were seen, otherwise
     * start. E.g. "a.b.c", if every character is link-supported, gives 5.
     */
    private int getLinkFromText(int start, StringBuilder www) {
        int i, include = i = start;
        int len = www.length();
        int points = 0;
        boolean type = TranslationUtils.isLinkSupported(www.charAt(start));
        while (i < len
                && TranslationUtils.isLinkSupported(www.charAt(i)) == type
                && !(www.charAt(i) == '.' && ++points > 2)) {
            i++;
        }
        return (points < 2) ? include : i;
    }

    /**
     * Writes the word start..end, which may cross several blocks, one block portion at a time.
     * Ordinary text goes into a span with that block's class. Phonetic text and fallback
     * characters are gathered in fonetic and emitted as images. A url wraps the whole word in one
     * anchor.
     */
    private boolean PrintFormatted(StringBuffer pData,
                                   List<TranslationBlock> bloc, int start, int end, int indexBlock, String url) {
        TranslationBlock block;
        int i = 0;
        fonetic_new_line = false;
        boolean isSingleBlock;
        block = bloc.get(indexBlock);
        // With a url, the word counts as single-block when the blocks up to the word end can all
        // span to the first one; then the anchor carries the class and no inner spans are written.
        isSingleBlock = url != null;
        if (isSingleBlock) {
            int blockInd = indexBlock;
            TranslationBlock b = block;
            while (isSingleBlock && (blockInd < bloc.size())
                    && ((b.start) < end)
                    && (b.canSpanTo(block))) {
                b = bloc.get(blockInd++);
            }
            isSingleBlock = (b.start >= end);
        }
        if (url != null) {
            pData.append("<a onClick=\"").append(url).append("\"");
            if (isSingleBlock) {
                pData.append(" class=\"tr").append(styles.getId(block.tree))
                        .append("\"");
            }
            pData.append("/>");
        }
        while ((start + i) < end) {
            TranslationBlock block1 = bloc.get(indexBlock);
            int len = block1.getLen();
            int iStart = 0;
            int iEnd;
            int sLen = end - start;
            // When the block ends before the word does, this portion runs to the block end and the
            // next pass moves to the next block; e.g. a block at 10 of length 5 and a word 12..18
            // give iEnd 3, covering 12..14, and the next portion starts at i = 3.
            if ((block1.start + len) < (start + sLen)) {
                // i keeps its value from the previous portion, so each portion continues where the
                // last one stopped.
                iStart = i;
                iEnd = len - (start - block1.start);
                indexBlock++;
            } else {
                iStart = i;
                iEnd = sLen;
            }
            boolean isPhonetics = isPhonetics(block1);
            if (isPhonetics) {
                fonetic = new SpannableStringBuilder();
                // A phonetic run bounded by newlines (or the text's start or end) on both sides
                // gets a zero bottom margin on its images instead of a negative one.
                if ((bufres.charAt(start + iStart) == '\n' || start + iStart == 0 || bufres.charAt(start + iStart - 1) == '\n') && (bufres.charAt(start + iEnd - 1) == '\n' || start + iEnd == bufres.length() || bufres.charAt(start + iEnd) == '\n'))
                    fonetic_new_line = true;
            } else if (!isSingleBlock) {
                pData.append("<span class=\"tr").append(styles.getId(block1.tree)).append("\">");
            }
            boolean wasFallbak = false;
            for (i = iStart; i < iEnd; i++) {
                int ch = bufres.charAt(start + i);
                int ch1 = 0;
                if (i + 1 < iEnd) {
                    ch1 = bufres.charAt(start + i + 1);
                }
                // freez keeps a fallback character and the combining mark after it together in one
                // bitmap, so the mark is not split from its base.
                boolean freez = ((isFallback((char) ch) && isCombining((char) ch1)) || (isCombining((char) ch1) && isFallback((char) ch1)));
                boolean isFallbak = isFallback((char) ch);
                // Leaving a fallback run flushes the gathered bitmap before ordinary text
                // continues.
                if (wasFallbak && !isFallbak && ch != '\n' && !freez) {
                    dropPhonetic(true, pData, "");
                }
                if (ch == '\n') {
                    // A newline flushes any phonetic or fallback bitmap and then breaks the line.
                    dropPhonetic((isPhonetics | wasFallbak), pData, "<BR>\n");
                } else if (TranslationUtils.isSupported(ch)) {
                    if (isPhonetics || isFallbak || freez) {
                        // &#791; ship
                        if (ch == '\u0317' && i == iStart) //singl ship
                            fonetic.append(" ");
                        TranslationBlock.Style myTree = block1.tree;
                        if (fonetic == null)
                            fonetic = new SpannableStringBuilder();
                        fonetic.append((char) ch);
                        if (freez) {
                            fonetic.append((char) ch1);
                            i++;
                        }
                        // The spans below cover the last one or two appended characters, two when
                        // a combining mark was taken with its base.
                        int n = freez ? 2 : 1;
                        // Level 1 makes the characters subscript and level 2 superscript.
                        if (myTree.getLevel() == 1)
                            fonetic
                                    .setSpan(new SubscriptSpan(),
                                            fonetic.length() - n,
                                            fonetic.length(),
                                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        if (myTree.getLevel() == 2)
                            fonetic.setSpan(new SuperscriptSpan(), fonetic
                                    .length()
                                            - n, fonetic.length(),
                                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        // Bit 1 of the font style is bold, which phonetic text does not get; bit 2
                        // is italic.
                        if ((myTree.getFontStyle() & 1) != 0 && !isPhonetics) {
                            fonetic.setSpan(new StyleSpan(
                                            android.graphics.Typeface.BOLD), fonetic.length() - n, fonetic.length(),
                                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                        if ((myTree.getFontStyle() & 2) != 0) {
                            fonetic
                                    .setSpan(new StyleSpan(
                                                    android.graphics.Typeface.ITALIC), fonetic.length() - n, fonetic.length(),
                                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                        if (myTree.isUnderline())
                            fonetic.setSpan(new UnderlineSpan(), fonetic
                                    .length()
                                            - n, fonetic.length(),
                                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        fonetic.setSpan(new ForegroundColorSpan(
                                        (0xFF << 24) | myTree.getColor()), fonetic.length()
                                        - n, fonetic.length(),
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    } else {
                        // Characters doAppend does not escape are written as they are.
                        if (!doAppend(pData, ch)) {
                            pData.append((char) ch);
                        }
                    }
                }
                wasFallbak = isFallbak || freez;
            }
            // A single-block anchor holds no spans, so nothing is closed between portions.
            if ((start + i) < end && isSingleBlock) {
                continue;
            }
            // Flushes any bitmap and closes the span opened for this portion; phonetic portions
            // opened none.
            dropPhonetic((isPhonetics | wasFallbak), pData, isPhonetics ? "" : "</span>");
        }
        if (url != null) pData.append("</a>");
        return true;
    }

    protected boolean isFallback(char ch) {
        // fallbackChars must be set through setFallbackChars before composing, since indexOf is
        // called on it.
        return fallbackChars.indexOf(ch) > -1;
    }

    private boolean doAppend(StringBuffer pData, int ch) {
        boolean doAppend = false;
        // Escapes the two HTML markup characters and writes a zero-width joiner as an entity;
        // returns false for any other character so the caller writes it unchanged.
        switch (ch) {
            case '<':
                pData.append("&lt;");
                doAppend = true;
                break;
            case '>':
                pData.append("&gt;");
                doAppend = true;
                break;
            case '\u200D':
                pData.append("&#xfeff;");
                doAppend = true;
                break;
        }
        return doAppend;
    }

    private void dropPhonetic(boolean isPhonetics, StringBuffer pData,
                              String string) {
        // Renders and resets only when the flag is set and something was gathered; the closing
        // text is appended either way.
        if (isPhonetics) {
            if (fonetic.length() != 0) {
                getPhoneticBitmap(pData);
                fonetic = new SpannableStringBuilder();
            }
        }
        pData.append(string);
    }

    private boolean isCombining(char ch) {
        // U+0300 to U+036F is the Unicode combining diacritical marks block.
        return (ch >= '\u0300' && ch <= '\u036f');
    }

    private boolean isPhonetics(TranslationBlock block) {
        return block.Language == 2;
    }

    private void getPhoneticBitmap(StringBuffer pData) {

        // Images fit the web view width less 10px, or a fixed maximum when that width is unknown
        // and comes out negative.
        int width = ClientState.getWebWidth() - 10;
        String sbmp;
        if (width < 0)
            width = TranslationUtils.MAX_PHONETIC_WIDTH;
        PhoneticRenderer renderer = PhoneticRenderer.getRenderer();
        float scale = renderer.getScale();
        // Text size and bottom margin follow the font setting; e.g. font size 100 gives tmp 16, dm
        // (43 - 16) / 4.375 ≈ 6.17 and a margin of about -3.83px.
        float tmp = (ClientState.getFontSize() * 16) / 100;
        float dm = (43F - tmp) / 4.375F;
        List<Bitmap> pictures = renderer.renderText(fonetic, (tmp * scale), width);
        for (Bitmap bmp : pictures) {
            // Dividing by the renderer scale gives the width in page pixels, so high-density
            // bitmaps are not shown larger.
            int bmpWidth = (int) (bmp.getWidth() / scale);
            sbmp = TranslationUtils.BitmapToStr(bmp);
            pData.append("<img width='").append(bmpWidth)
                    .append("' src=\"data:image/png;base64,");
            if (fonetic_new_line) {
                pData.append(sbmp + "\" style=\"margin-bottom:0px;\"/>");
            } else {
                pData.append(sbmp + "\" style=\"margin-bottom:-").append(10F - dm).append("px;\"/>");
            }
            // Each bitmap is recycled once encoded, since only its base64 text is kept.
            bmp.recycle();
        }
    }

    /**
     *
     * @param pData
     *            Buffer of translation (HTML)
     * @param start
     *            Start of the word into the translation
     * @param end
     *            End of the word into the translation
     * @param bloc
     *            Blocks of the translation
     */
    private void PrintWord(StringBuffer pData, int start, int end,
                           List<TranslationBlock> bloc) {
        TranslationBlock block;
        // advance to the block containing start
        block = bloc.get(indBlock);
        // indBlock only moves forward, so words must arrive in increasing offset order within one
        // ComposeTranslation pass.
        while (start >= (block.start + block.getLen())) {
            block = bloc.get(++indBlock);
        }
        Dictionary dict = currentDict;
        String word = bufres.substring(start, end);
        // A word links only when it is not a separator, not phonetics, metadata, language 4 or
        // unclickable morphology, the item shows a title and supports links, and the entry is not
        // additional; language 1 also needs a pair dictionary.
        boolean isLink = !TranslationUtils.isSeparator(bufres.charAt(start)) &&
                (block.Language != 2) && !isMetaData &&
                block.Language != 4 &&
                block.Language != MorphologyTree.DECODER_LANGUAGE_MORPHOLOGY_NO_PRESSED &&
                (dict.hasPair() || (block.Language != 1)) &&
                ClientState.getTranslatedItem().isShowTitle() &&
                !AdditionalEntryFlag &&
                ClientState.getTranslatedItem().isSupportLink();
        String url = null;
        if (isLink) {
            int lang = block.Language;
            Direction direction = dict.getDirection();
            // Language 5 is mapped when the source language is not Chinese: to 1 if the target is
            // Chinese, otherwise to 4.
            if (block.Language == 5 && !direction.getFromLang().equals(Language.Chinese)) {
                if (direction.getToLang().equals(Language.Chinese)) {
                    lang = 1;
                } else lang = 4;
            }
            String encodedWord = Uri.encode(word);
            StringBuffer buf = new StringBuffer();
            // E.g. the word "cat" in language 1 gives "go('cat',1);".
            buf.append("go('").append(encodedWord).append("',").append(lang)
                    .append(");");
            url = buf.toString();
        }
        // A word of only whitespace is written directly, with each newline turned into a br tag.
        if (word.trim().length() > 0) {
            PrintFormatted(pData, bloc, start, end, indBlock, url);
        } else {
            word = word.replace("\n", "<br/>\n");
            pData.append(word);
        }
    }

    /**
     * Turns parsed metadata tags into HTML written to out. Tag names are mapped through tagMap,
     * and currentTreeIndex, the index of the block holding the tag, marks where a table's block
     * range begins and ends.
     */
    protected class MetaHandler implements IMetaHandler {

        private HashMap<String, String> tagMap = new HashMap<String, String>();
        private StringBuffer out;
        private int currentTreeIndex;

        public MetaHandler(StringBuffer out, int indexBlock) {
            tagMap.put("label", "a");
            tagMap.put("link", "a");
            tagMap.put("table", "table");
            tagMap.put("img", "img");
            tagMap.put("row", "tr");
            tagMap.put("cell", "td");
            this.out = out;
            currentTreeIndex = indexBlock;
        }

        @Override
        public void endTag(String tag) {
            isMetaData = false;
            // In normal state, row and cell end tags write nothing, and a table end tag records
            // the block where the table's range ends.
            if ((getState() == STATE_NORMAL)) {
                if (tag.equalsIgnoreCase("row") || tag.equalsIgnoreCase("cell")) {
                    return;
                } else if (tag.equalsIgnoreCase("table")) {
                    tables.getCurrentTable().setEndTree(currentTreeIndex);
                    isTable = false;
                }
            }
            // A cell skipped by startTag also skips its end tag, once.
            if (tables.isSkip) {
                tables.isSkip = false;
                return;
            }
            if (getState() == STATE_TABLE) {
                // Closing a cell stops composing until the next cell starts.
                if (getTagName(tag).equals("td"))
                    canCompose = false;
            }
            out.append("</").append(getTagName(tag)).append('>');
        }

        private String getTagName(String tag) {
            // Lookup is case-insensitive with an English locale; tags not in the map keep their
            // own name.
            String val = tagMap.get(tag.toLowerCase(Locale.ENGLISH));
            if (val == null) {
                val = tag;
            }
            return val;
        }

        @Override
        public void startTag(String tag, HashMap<String, String> attr) {
            isMetaData = true;
            String word = attr.get("link");
            String label = attr.get("label");
            String dir = attr.get("dir");
            if (tag.equalsIgnoreCase("link")) {
                // A link to the word already shown becomes an in-page jump to its label anchor.
                if (word.equals(ClientState.getTranslatedItem().getWord())) {
                    out.append(new StringBuilder().append("<a href=\"#")
                            .append(label).append("\">").toString());
                } else {
                    out.append("<a onClick=\"javascript: window.location='");
                    int dictId;
                    try {
                        // dir null, 0 or 2 points into the current item's dictionary and anything
                        // else into the pair dictionary; if the pair is missing the resulting
                        // NullPointerException falls back to the item's dictionary.
                        if ((dir == null) || dir.equals("0") || dir.equals("2")) {
                            dictId = ClientState.getTranslatedItem().getDictId();
                        } else {
                            dictId = getCurrentDict().getPair().getId();
                        }
                    } catch (NullPointerException e) {
                        dictId = ClientState.getTranslatedItem().getDictId();
                    }
                    // dir 2 or 3 makes an info URI instead of a link URI.
                    boolean info = dir != null && (dir.equals("2") || dir.equals("3"));
                    Uri url = Start.createMetaDataUri(info ? "info"
                            : "link", dictId, label, word);
                    out.append(url);
                    out.append("'\">");
                }
            } else if (tag.equalsIgnoreCase("label")) {
                out.append(new StringBuilder().append("<a name=\"")
                        .append(label).append("\">").toString());
            } else if (tag.equalsIgnoreCase("table")) {
                // In normal state the table is registered from this block and shown as a clickable
                // note; in table state the real table element is opened.
                if ((getState() == STATE_NORMAL)) {
                    isTable = true;
                    out.append("<a onClick=\"javascript: window.location='");
                    out.append(createTableUri("table", new TranslationUtils.Table(currentTreeIndex)));
                    out.append("'\">");
                    out.append("<U><font color=\"#00008B\">"
                            + getContext().getString(R.string.shdd_enc_click_table)
                            + "<BR><BR></font></U> ");
                    out.append("</a>");
                } else {
                    out.append("<table width=100% border=1 cellpadding=1 cellspacing=0 rules=all frame=box bordercolor=gray>");
                }
            } else if (tag.equalsIgnoreCase("row")) {
                // A new row resets the cumulative width used to identify cells.
                counter = 0;
                tables.getCurrentTable().pos = 0;
                if (getState() == STATE_TABLE) out.append("<tr>");
            } else if (tag.equalsIgnoreCase("cell")) {
                String width = attr.get("width");
                String rowspan = attr.get("rowspan");
                // Cells are keyed by cumulative width; e.g. widths 30% and 70% give counters 30
                // and 100.
                counter += Integer.valueOf(width.replace("%", ""));
                int col_span = tables.getRowSpan(counter);
                int isSkip = tables.getCurrentTable().getSkipCell(counter);
                // A cell covered by a rowspan from an earlier row is skipped and its remaining row
                // count drops by one; e.g. rowspan "1" writes rowspan=2, records 1, skips the next
                // row's cell at that counter, and records 0.
                if (isSkip > 0) {
                    tables.getCurrentTable().addSkipCell(counter, isSkip - 1);
                    tables.isSkip = true;
                    return;
                }
                // A full-width cell is written as a header cell.
                String tagT = (Integer.valueOf(width.replace("%", "")) == 100) ? "th" : "td";
                // In the normal state this pass only records widths, which later drive the
                // colspan values.
                if (getState() == STATE_NORMAL) {
                    tables.getCurrentTable().addWidth(counter);
                } else {
                    out.append(new StringBuilder().append("<").append(tagT)
                            .append(" width=\"").append(width).append("\" ").toString());
                    if (rowspan != null) {
                        out.append("rowspan=\"" + (Integer.parseInt(rowspan) + 1) + "\" ");
                        tables.getCurrentTable().addSkipCell(counter, Integer.parseInt(rowspan));
                    }
                    if (col_span > 1) {
                        out.append(new StringBuilder().append(" colspan=").append(col_span).toString());
                    }
                    out.append(">");
                    canCompose = true;
                }
            } else if (tag.equalsIgnoreCase("img")) {
                String url = attr.get("url");
                String id = attr.get("id");
                String tmpUrl = createImageUri("image", url, id, "img");
                Uri uri = Uri.parse(tmpUrl);
                // The img src gets the http scheme with the image URI's authority and path, while
                // the click goes to the image URI itself.
                out.append("<img style='max-width: 90%;' src=\"").append(new Uri.Builder()
                    .scheme("http")
                    .encodedAuthority(uri.getAuthority())
                    .encodedPath(uri.getPath())
                    .build().toString());
                out.append("\" onClick=\"javascript: window.location='");
                out.append(tmpUrl);
                out.append("'\">");
            }
        }
    }

    protected Dictionary getCurrentDict() {
        // Resolved on each call from the launcher for the item being translated.
        return launcher.getDictionary(ClientState.getTranslatedItem());
    }

    protected Context getContext() {
        return ctx;
    }

    public String getFallbackChars() {
        return fallbackChars;
    }

    public void setFallbackChars(String serviceSet, String symset) {
        // Both sets are joined into one string that isFallback searches.
        this.fallbackChars = serviceSet + symset;
        if (this.fallbackChars == null) {
            fallbackChars = "";
        }
    }

    protected void setState(int state) {
        this.state = state;
    }

    protected int getState() {
        return state;
    }
}
