/*
 * Turns a doubly linked list of styled blocks from a BlockContainer into HTML appended to the
 * HtmlBuilder parent. splitBlocks must run first: it cuts metadata blocks at tag boundaries and
 * text at separator changes, merges spannable text, and sets the isText, isRTL, isBidirectorial
 * and allowLink flags that printing reads. printBlocks then walks the list and emits each block.
 * Text becomes spans and clickable g(...) anchors. Metadata tags are handed to MetaParser and
 * rewritten by MetaHandler, and fallback or phonetic characters are rendered to base64 PNG images.
 * The canCompose, continueMetaData, counter, mTableState and table-provider fields are shared
 * between the printers and MetaHandler, so tags seen in metadata decide whether later text is
 * written at all.
 */
package com.evrivo.almawrid.arabic_english.translation.formatter;

import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.SubscriptSpan;
import android.text.style.SuperscriptSpan;
import android.text.style.UnderlineSpan;

import com.evrivo.almawrid.arabic_english.ClientState;
import com.evrivo.almawrid.arabic_english.Direction;
import com.evrivo.almawrid.arabic_english.IMetaHandler;
import com.evrivo.almawrid.arabic_english.Language;
import com.evrivo.almawrid.arabic_english.MetaParser;
import com.evrivo.almawrid.arabic_english.PhoneticRenderer;
import com.evrivo.almawrid.arabic_english.R;
import com.evrivo.almawrid.arabic_english.ResourceServer;
import com.evrivo.almawrid.arabic_english.Start;
import com.evrivo.almawrid.arabic_english.TranslationUtils;
import com.evrivo.almawrid.arabic_english.Utils;
import com.evrivo.almawrid.arabic_english.translation.ArabicGlyphUtils;
import com.evrivo.almawrid.arabic_english.translation.BlockContainer;
import com.evrivo.almawrid.arabic_english.translation.TranslationStyledBlock;
import com.evrivo.almawrid.arabic_english.translation.builder.HtmlBuilder;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

public class TranslationFormatter extends BaseFormatter {
    private TranslationUtils.TableProvider tables = new TranslationUtils.TableProvider();
    /**
     * Static and filled once from the first parent's dictionary, so every later instance reuses
     * that first answer whatever its own dictionary is.
     */
    private static Boolean isArabicDictionary = null;
    TableState mTableState;
    /**
     * Cleared by table and cell handling in MetaHandler and set again by the next visible cell or
     * table end; while false, text and phonetic blocks produce no output.
     */
    boolean canCompose;
    /**
     * Matches runs of whitespace and punctuation; splitBlocks strips them before testing a word
     * for right-to-left script.
     */
    Pattern pattern = Pattern.compile("[\\p{Space}\\p{Punct}]+");
    /**
     * Flipped by every metadata block whose text does not start with "<LABEL", so it is true
     * between a link's start and end tags. While true, text blocks neither open nor close their
     * own word anchors.
     */
    boolean continueMetaData = false;
    private HtmlBuilder parent;
    /**
     * Running sum of cell width percentages in the current table row, used as the column position
     * key for row spans and skipped cells.
     */
    private int counter;

    public TranslationFormatter(HtmlBuilder parent, BlockContainer container) {
        super(container);

        if (isArabicDictionary == null) {
            isArabicDictionary = Utils.isArabicDictionary(parent.getDictionary());
        }
        this.parent = parent;
    }

    @Override
    public void deleteBlocks() {
        super.deleteBlocks();
        tables.clean();
    }

    public void splitBlocks() {
        TranslationStyledBlock current = mContainer.getFirstBlock();
        // Read once because they decide, for the whole list, whether text blocks are merged and
        // kept whole instead of split at separators.
        final boolean additionalFlag = parent.getTranslateItem().isAdditionalInfo();
        final boolean canSpanToOther = parent.getTranslateItem().isCanSpannToOther();

        while (current != null) {
            if (current.mLength > 0) {
                if (current.mTypeBlock == TranslationStyledBlock.StyledBlockType.BlockTypeMetaData) {
                    char[] text = current.mText;
                    // The split happens after the '>' of one tag. Once a split is made, the
                    // block's length drops to that index, so later indices fail splitBlock's
                    // bounds check. The tail becomes the next block and is scanned on its own,
                    // leaving one tag per metadata block.
                    for (int i = 0; i < text.length - 2; i++) {
                        if (text[i] == '>' && text[i + 1] == '<')
                            splitBlock(current, i + 1);
                    }
                    current = current.mNext;
                    continue;
                }
                // check if www link, email and http:
                if (additionalFlag && current.mLength > 4) {
                    final String text = current.getText();
                    if (text.startsWith("www.") || text.contains("@") || text.startsWith("http:")) {
                        current.isWWWLink = true;
                    }
                }
                // In these modes text blocks are never split by separator. A block is merged into
                // the previous one when canSpanTo allows, and the loop then continues from the
                // merged block. isText mirrors isWWWLink, so only link blocks reach printTextBlock
                // and all others print as separators. The allowLink assignment below is skipped
                // here.
                if (additionalFlag || canSpanToOther) {
                    if (current.mTypeBlock == TranslationStyledBlock.StyledBlockType.BlockTypeText) {
                        if ((current.mPrevious != null) && (current.mPrevious.mLength > 0) && current.canSpanTo(current.mPrevious)) {
                            current = concatBlock(current, current.mPrevious);
                        }
                        current.isText = current.isWWWLink;
                        current = current.mNext;
                        continue;
                    }
                }
                // The first character decides the class of the whole block; the loop below splits
                // off the part where the class changes.
                boolean isSeparator = isSeparator(current, current.mText[0]);
                current.isText = !isSeparator;

                // For bidirectorial blocks
                String word = new String(current.mText, 0, current.mText.length);
                word = pattern.matcher(word).replaceAll("");
                current.isBidirectorial = TranslationUtils.isBidirectorialWord(current.mText);
                // A bidirectional block that follows an RTL block is also marked RTL, so numbers
                // or neutral runs between Arabic words stay inside the same right-to-left run.
                current.isRTL = (current.isText && TranslationUtils.isRTLWord(word))
                        || ((current.mPrevious != null) && current.mPrevious.isRTL && current.isBidirectorial);
                // split the block where the separator type changes
                for (int i = 0; i < current.mLength; ++i) {
                    if (isSeparator != isSeparator(current, current.mText[i])) {
                        splitBlock(current, i);
                        break;
                    }
                }
            }
            // Also reached by zero-length blocks; metadata blocks never get here.
            current.allowLink = parent.isAllowLink(current);
            current = current.mNext;
        }
    }

    private boolean isSeparator(TranslationStyledBlock block, char ch) {
        // Phonetic blocks use the phonetic separator set. Other blocks use the general set, and in
        // Arabic dictionaries the guillemets U+00AB and U+00BB also count as separators.
        return (block.mTypeBlock != TranslationStyledBlock.StyledBlockType.BlockTypePhonetic) ? (isArabicDictionary) ? TranslationUtils.isSeparator(ch) || (ch == '\u00AB' || ch == '\u00BB') : TranslationUtils.isSeparator(ch) : TranslationUtils.isPhoneticSeparator(ch);
    }

    private void splitBlock(TranslationStyledBlock block, int splitIndex) {
        if (splitIndex < block.mLength) {
            // The tail block is built from the original before mText is truncated, so this order
            // must be kept. Indices at or past mLength do nothing.
            TranslationStyledBlock newBlock = new TranslationStyledBlock(block, splitIndex);
            block.mLength = splitIndex;
            char[] tmp = block.mText;
            block.mText = new char[splitIndex];
            System.arraycopy(tmp, 0, block.mText, 0, splitIndex);
            if (block.mNext != null)
                block.mNext.mPrevious = newBlock;
            newBlock.mNext = block.mNext;
            block.mNext = newBlock;
            newBlock.mPrevious = block;
            // The shortened head may have a different first character class only in theory, but
            // isText is recomputed so it always matches the head's first character.
            if (block.mLength > 0)
                block.isText = !isSeparator(block, block.mText[0]);
        }
    }

    private TranslationStyledBlock concatBlock(TranslationStyledBlock current,
                                               TranslationStyledBlock previous) {
        TranslationStyledBlock newBlock;
        // The merged block copies previous text then current text, and takes language, type, link
        // flags and a copy of the style from the current block. It replaces both in the list, and
        // both originals are released to the container, so callers must continue with the returned
        // block.
        newBlock = new TranslationStyledBlock(previous.mLength + current.mLength);
        System.arraycopy(previous.mText, 0, newBlock.mText, 0, previous.mLength);
        System.arraycopy(current.mText, 0, newBlock.mText, previous.mLength, current.mLength);
        newBlock.mLanguage = current.mLanguage;
        newBlock.mTypeBlock = current.mTypeBlock;
        newBlock.allowLink = current.allowLink;
        newBlock.isWWWLink = current.isWWWLink;
        newBlock.mStyle = new TranslationStyledBlock.Style(current.mStyle);
        newBlock.mPrevious = previous.mPrevious;
        newBlock.mNext = current.mNext;

        if (newBlock.mPrevious != null) newBlock.mPrevious.mNext = newBlock;
        if (newBlock.mNext != null) newBlock.mNext.mPrevious = newBlock;

        mContainer.releaseBlock(previous);
        mContainer.releaseBlock(current);
        return newBlock;
    }

    public void printBlocks(TranslationStyledBlock first, TranslationStyledBlock last) {
        if (first != null && last != null) {
            // Cuts the list after last permanently; blocks after it are no longer reachable
            // through mNext.
            last.mNext = null;
            printBlocks(first);
        }
    }

    public void printBlock(TranslationStyledBlock current) {
        // Metadata and morpho-no-pressed blocks are printed regardless of canCompose; text and
        // phonetic blocks only while it is true.
        switch (current.mTypeBlock) {
            case BlockTypeText:
                if (canCompose) {
                    if (current.isText) {
                        printTextBlock(current);
                    } else {
                        printSeparatorBlock(current);
                    }
                }
                break;

            case BlockTypePhonetic:
                if (canCompose) {
                    if (current.isText) {
                        printPhoneticBlock(current);
                    } else {
                        printSeparatorBlock(current);
                    }
                }
                break;

            case BlockTypeMetaData:
                printMetaDataBlock(current);
                break;

            case BlockTypeMorphoNoPressed:
                printSeparatorBlock(current);
                break;

            default:
                break;
        }
    }

    public void printNormalBlocks(TranslationStyledBlock first) {
        TranslationStyledBlock current = first;
        canCompose = true;

        while (current != null) {
            printBlock(current);
            current = current.mNext;
        }
    }

    /**
     * Wraps each right-to-left run in a div; continueRTLBlock records that a div is open so a run
     * opens only one.
     */
    public void printArabicBlocks(TranslationStyledBlock first) {
        TranslationStyledBlock current = first;
        boolean continueRTLBlock = false;
        canCompose = true;

        while (current != null) {
            // True when the block is RTL and the previous block is absent or not RTL. It is also
            // true when the block contains "(" and the next block is RTL or bidirectional, so an
            // opening parenthesis before Arabic text joins its run.
            boolean beginRTLBlock = !(((current.mPrevious != null && current.mPrevious.isRTL) || !current.isRTL) && (!current.getText().contains("(") || current.mNext == null || (!current.mNext.isRTL && !current.mNext.isBidirectorial)));
            // The run closes after the last block, or before a following text block that is not
            // RTL.
            boolean endRTLBlock = current.mNext == null || (!current.mNext.isRTL && current.mNext.isText);

            // For blocks with "(" or "~"
            if ((current.getText().contains("~") || current.getText().contains("(")) && continueRTLBlock && current.mNext != null && !(current.mNext.isRTL)) {
                beginRTLBlock = false;
                endRTLBlock = false;
                continueRTLBlock = false;
                parent.appendToBuffer("</div>");
            }

            if (beginRTLBlock && !continueRTLBlock) {
                parent.appendToBuffer("<div //class=\"rtl\">");
                continueRTLBlock = true;
            }

            printBlock(current);

            if (endRTLBlock) {
                parent.appendToBuffer("</div>");
                continueRTLBlock = false;
            }

            current = current.mNext;
        }
    }

    public void printOnlyText() {
        TranslationStyledBlock current = mContainer.getFirstBlock();
        while (current != null) {
            if (current.mTypeBlock == TranslationStyledBlock.StyledBlockType.BlockTypeText) {
                // Plain text only: blocks of other types and canCompose are ignored, and no markup
                // is added here.
                parent.appendToBufferFlash(parent.getStringFromBlock(current));
            }
            current = current.mNext;
        }
    }

    @Override
    public void printBlocks() {
        printBlocks(mContainer.getFirstBlock());
    }

    private void printBlocks(TranslationStyledBlock first) {
        if (isArabicDictionary)
            printArabicBlocks(first);
        else
            printNormalBlocks(first);
    }

    private void printSeparatorBlock(TranslationStyledBlock block) {
        TranslationStyledBlock prevBlock = block.mPrevious;
        TranslationStyledBlock nextBlock = block.mNext;
        // The separator is dropped only when the previous block is absent or contains U+00AB and
        // the next block is absent, empty, or starts with U+00BB, as for a space between the two
        // guillemets.
        if (!((prevBlock != null && !String.valueOf(prevBlock.mText).contains(String.valueOf('\u00AB'))) || (nextBlock != null && nextBlock.mText.length > 0 && nextBlock.mText[0] != '\u00BB')))
            return;
        parent.appendToBuffer("<span class=\"S");
        parent.appendToBuffer(String.valueOf(parent.getStyleId(block.mStyle)));
        parent.appendToBuffer("\">");
        // replaced=true sends the text through replaceSymbol, so '<', '>' and line breaks are
        // escaped before output.
        String text = getTextByFormattedType(block, true, false);
        parent.appendToBuffer(text);
        parent.appendToBuffer("</span>");
    }

    private void printTextBlock(TranslationStyledBlock block) {
        // When the previous block is linkable text, the anchor opened for the run is still open,
        // so this block must not open another; inside a metadata link no word anchor is opened at
        // all.
        boolean disallowLink = ((block.mPrevious != null) && (block.mPrevious.mTypeBlock == TranslationStyledBlock.StyledBlockType.BlockTypeText) && (block.mPrevious.allowLink) && (block.mPrevious.isText)) || (continueMetaData);
        boolean useA = false;
        boolean disallowNext = false;
        if ((block.allowLink) && (!disallowLink) && (!block.isWWWLink)) {
            int lang = block.mLanguage;
            // Resolve language 5 according to the dictionary direction
            Direction direction = parent.getDictionary().getDirection();
            // Language 5 is remapped only when the source language is not Chinese: to 1 if the
            // target is Chinese, otherwise to 4.
            if (lang == 5 && !direction.getFromLang().equals(Language.Chinese)) {
                if (direction.getToLang().equals(Language.Chinese))
                    lang = 1;
                else
                    lang = 4;
            }
            useA = true;
            TranslationStyledBlock b = block;
            // useA stays true only if every block of the linkable run can span to this one. Then
            // the anchor itself carries the style class, no inner span is written, and the anchor
            // is closed after this block.
            while (b != null && b.mTypeBlock == TranslationStyledBlock.StyledBlockType.BlockTypeText && b.allowLink && b.isText) {
                useA &= b.canSpanTo(block);
                b = b.mNext;
            }
            // The g(...) call receives the URI-encoded text of the whole run from this block
            // onward and the resolved language number.
            String fullText = getWord(block);
            if (fullText != null) {
                StringBuffer buf = new StringBuffer();
                buf
                        .append("g('")
                        .append(Uri.encode(fullText))
                        .append("',")
                        .append(lang)
                        .append(");");
                parent.appendToBuffer("<a onClick=\"");
                parent.appendToBuffer(buf.toString());
                parent.appendToBuffer("\"");
                if (useA) {
                    parent.appendToBuffer(" class=\"S");
                    parent.appendToBuffer(String.valueOf(parent.getStyleId(block.mStyle)));
                    parent.appendToBuffer("\"");
                }
                parent.appendToBuffer("/>");
            }
        }
        if (block.isWWWLink) {
            parent.appendToBuffer("<a onClick=\"javascript: window.location='");
            String url = block.getText().trim();
            if (url.contains("@")) {
                parent.appendToBuffer("mailto:");
            } else {
                if (url.startsWith("http://")) {
                    url = url.substring("http://".length());
                }
                parent.appendToBuffer("http://");
            }

            parent.appendToBuffer(Uri.encode(url));
            parent.appendToBuffer("'\">");
        }
        if (!useA) {
            parent.appendToBuffer("<span class=\"S");
            parent.appendToBuffer(String.valueOf(parent.getStyleId(block.mStyle)));
            parent.appendToBuffer("\">");
        }
        String text = getTextByFormattedType(block, false, false);
        parent.appendToBuffer(text);
        if (!useA) parent.appendToBuffer("</span>");
        if (block.isWWWLink) parent.appendToBuffer("</a>");

        // The run's anchor closes at the last linkable text block: the list end, or a next block
        // that is not linkable text, unless inside metadata.
        if (block.mNext == null)
            disallowNext = true;
        else if ((block.mNext.mTypeBlock != TranslationStyledBlock.StyledBlockType.BlockTypeText) || (!block.mNext.allowLink) || (!block.mNext.isText)) {
            if (!continueMetaData)
                disallowNext = true;
        }

        // Closes the word anchor at the end of its run, or at once when the anchor was styled
        // itself.
        if (((block.allowLink) && disallowNext) || useA) parent.appendToBuffer("</a>");
    }

    private String getWord(TranslationStyledBlock block) {
        // Returns null only for non-linkable blocks; otherwise the concatenated text of this block
        // and the following linkable text blocks.
        if (!block.allowLink) return null;
        StringBuilder out = new StringBuilder();
        TranslationStyledBlock b = block;
        while (b != null && b.mTypeBlock == TranslationStyledBlock.StyledBlockType.BlockTypeText && b.allowLink && b.isText) {
            out.append(b.getText());
            b = b.mNext;
        }
        return out.toString();
    }

    private void printPhoneticBlock(TranslationStyledBlock block) {
        parent.appendToBuffer("<span class=\"S");
        parent.appendToBuffer(String.valueOf(parent.getStyleId(block.mStyle)));
        parent.appendToBuffer("\">");
        // phonetic=true makes getTextByFormattedType render the block as images in normal mode,
        // even without fallback characters.
        String text = getTextByFormattedType(block, false, true);
        parent.appendToBuffer(text);
        parent.appendToBuffer("</span>");
    }

    private void printMetaDataBlock(TranslationStyledBlock block) {
        String metaData = block.getText();
        StringBuffer buffer = new StringBuffer();
        MetaParser parcer = new MetaParser();
        parcer.setHandler(new MetaHandler(buffer, block));
        int start = 0;
        // Only the first "<...>" span is parsed; splitBlocks has already left one tag per metadata
        // block.
        if (start < metaData.length()) {
            start = metaData.indexOf('<', start);
            if (start != -1) {
                int end = metaData.indexOf('>', start);
                if (end != -1) {
                    if (start < end) {
                        String data = metaData.substring(start, end + 1);
                        parcer.parse(data);
                    }
                    start = end + 1;
                }
            }
        }
        // The prefix test is case-sensitive, so only upper-case LABEL tags leave continueMetaData
        // unchanged.
        if (!block.getText().startsWith("<LABEL")) {
            continueMetaData = !continueMetaData;
        }

        parent.appendToBuffer(buffer.toString());
    }

    public TableState getTableState() {
        return mTableState;
    }

    public void setTableState(TableState state) {
        mTableState = state;
    }

    public TranslationUtils.TableProvider getTableProvider() {
        return tables;
    }

    public String createImageUri(String proto, String name, String id, String tag) {
        Uri img = ResourceServer
                .getInstance(parent.getDictionary().getImageProvider())
                .getResourceUri(name, new SpannableStringBuilder(id));
        return img.toString().replaceFirst("http", "image");
    }

    public String createTableUri(String proto, TranslationUtils.Table data) {
        // Registers the table with the provider and returns the scheme, ":/" and the provider's
        // result, as in "table:/" followed by that value.
        return proto + ":/" + this.tables.addTable(data);
    }

    /**
     * Builds HTML in which ordinary characters are escaped into the output, while fallback
     * characters, or every character of a phonetic block, are gathered with style spans and
     * flushed as PNG images in text order.
     */
    private String textToDejavu(TranslationStyledBlock block) {
        StringBuffer out = new StringBuffer();
        SpannableStringBuilder phonetic = new SpannableStringBuilder();
        boolean isPhonetic = false;
        boolean newLine = false;
        if (block.mTypeBlock == TranslationStyledBlock.StyledBlockType.BlockTypePhonetic)
            isPhonetic = true;

        boolean mw = Utils.getBrand(parent.getContext()).equals("Merriam-Webster");

        if (isPhonetic) {
            // A phonetic block sits on its own line when both neighbours contain a newline or are
            // absent; its images then get no negative bottom margin.
            boolean start = true, end = true;
            if (block.mPrevious != null)
                start = block.mPrevious.getText().contains("\n");
            if (block.mNext != null)
                end = block.mNext.getText().contains("\n");
            newLine = (start && end);
        }

        char[] text = block.mText;
        int size = block.mLength;
        boolean wasFallback = false;
        boolean fallback = false;
        boolean freez = false;
        for (int i = 0; i < size; ++i) {
            char first = text[i];
            char second = (size > i + 1) ? text[i + 1] : 0;
            if (!isPhonetic) {
                fallback = parent.isFallback(first);
                // A character followed by a combining mark is frozen when either of them is a
                // fallback character. The pair goes into the image together, and the index skips
                // the mark.
                if ((fallback && TranslationUtils.isCombining(second))
                        || (TranslationUtils.isCombining(second) && parent.isFallback(second)))
                    freez = true;
                else freez = false;
                // Leaving a fallback run flushes the gathered image before the normal character is
                // written, keeping images and text in their original order.
                if (wasFallback && !fallback && !freez) {
                    dropPhonetic(out, phonetic, newLine);
                }
            }
            if (first == '\n') {
                dropPhonetic(out, phonetic, newLine);
                out.append("<BR>");
            } else {
                if (!isPhonetic && !fallback && !freez) {
                    append(out, first, mw);
                } else {
                    // A leading U+0317, a combining mark, gets a space before it as its base.
                    if (first == '\u0317' && i == 0)
                        phonetic.append(" ");
                    TranslationStyledBlock.Style style = block.mStyle;
                    phonetic.append(first);
                    if (freez) {
                        phonetic.append(second);
                        i++;
                    }

                    int spanLength = (freez) ? 2 : 1;
                    if ((style.getLevel() == TranslationStyledBlock.btLevelSub)) {
                        phonetic.setSpan(new SubscriptSpan(), phonetic.length() - spanLength, phonetic.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    if ((style.getLevel() == TranslationStyledBlock.btLevelSuper)) {
                        phonetic.setSpan(new SuperscriptSpan(), phonetic.length() - spanLength, phonetic.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    // Bold is applied only to non-phonetic text; italics, underline, size and
                    // level apply to both.
                    if (((style.getFontStyle() & Typeface.BOLD) != 0) && (!isPhonetic)) {
                        phonetic.setSpan(new StyleSpan(Typeface.BOLD), phonetic.length() - spanLength, phonetic.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }

                    if (((style.getFontStyle() & Typeface.ITALIC) != 0)) {
                        phonetic.setSpan(new StyleSpan(Typeface.ITALIC), phonetic.length() - spanLength, phonetic.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }

                    if (style.isUnderline()) {
                        phonetic.setSpan(new UnderlineSpan(), phonetic.length() - spanLength, phonetic.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    if ((style.getFontSize() == TranslationStyledBlock.bftLarge)) {
                        phonetic.setSpan(new RelativeSizeSpan(1.25f), phonetic.length() - spanLength, phonetic.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    if ((style.getFontSize() == TranslationStyledBlock.bftSmall)) {
                        phonetic.setSpan(new RelativeSizeSpan(0.8f), phonetic.length() - spanLength, phonetic.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    // The colour is forced fully opaque by OR-ing in an alpha of 0xFF.
                    phonetic.setSpan(new ForegroundColorSpan(0xFF000000 | style.getColor()), phonetic.length() - spanLength, phonetic.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
            wasFallback = fallback || freez;
        }

        dropPhonetic(out, phonetic, newLine);
        return out.toString();
    }

    private void dropPhonetic(StringBuffer buffer, SpannableStringBuilder span, boolean newLine) {
        // Empty builders render nothing; clearing after rendering lets the same builder gather the
        // next run.
        if (span.length() > 0) {
            addPhoneticBitmap(buffer, span, newLine);
            span.clear();
        }
    }

    private void append(StringBuffer buffer, char ch, boolean mw) {
        switch (ch) {
            case '<':
                buffer.append("&lt;");
                break;

            case '>':
                buffer.append("&gt;");
                break;

            case '\r':
            case '\n':
                buffer.append("<br>");
                break;

            // For the brand named above, '/' produces no output; for all others it is followed by
            // a <wbr> break opportunity.
            case '/':
                if (!mw) {
                    buffer.append("/<wbr>");
                }
                break;

            default:
                buffer.append(ch);
                break;
        }
    }

    protected String replaceSymbol(TranslationStyledBlock block) {
        StringBuffer buffer = new StringBuffer();
        boolean mw = Utils.getBrand(parent.getContext()).equals("Merriam-Webster");
        for (int i = 0; i < block.mLength; ++i) {
            char ch = block.mText[i];
            append(buffer, ch, mw);
        }

        return buffer.toString();
    }

    private void addPhoneticBitmap(StringBuffer buffer, SpannableStringBuilder span, boolean newLine) {
        // Images wrap to the web view width less 10, or to 400 when that is negative.
        int width = ClientState.getWebWidth() - 10;
        if (width < 0)
            width = 400;
        PhoneticRenderer renderer = PhoneticRenderer.getRenderer();
        float scale = renderer.getScale();
        // Target size scales the default of 16 by the font size percentage; at 100 it is 16. The
        // bottom shift is then (43 - 16) / 4.375 ≈ 6.17, giving a margin of about -3.83px.
        float current = ClientState.getFontSize() * 16/100;// phonetic default size 16
        final float defSize = 43;
        float shift = (defSize - current) / (4.375f);
        // Rendering happens at size times the renderer scale, and each width attribute divides by
        // that scale, so images show at CSS size. Bitmaps are recycled once encoded.
        List<Bitmap> pictures = renderer.renderText(span, current * scale, width);
        for (Bitmap bmp : pictures) {
            int w = (int) ((float) bmp.getWidth() / scale);
            String imageString = TranslationUtils.BitmapToStr(bmp);
            buffer.append("<img width='").append(w).append("' src=\"data:image/png;base64,");
            if (newLine)
                buffer.append(imageString + "\" style=\"margin-bottom:0px;\"/>");
            else
                buffer.append(imageString + "\" style=\"margin-bottom:-").append(10 - shift).append("px;\"/>");
            bmp.recycle();
        }
    }

    private String getTextByFormattedType(TranslationStyledBlock block, boolean replaced, boolean phonetic) {
        String text;

        if (replaced) text = replaceSymbol(block);
        else text = block.getText();

        StringBuffer textBuffer = new StringBuffer();
        int i;
        // Runs of letters and Arabic characters are passed through reshapeForHTML; after a run,
        // the character that ended it is copied here, and the loop step moves past it.
        for (i = 0; i < text.length(); i++) {
            //если буква
            if (Character.isLetter(text.charAt(i))) {
                int j = i;
                StringBuffer wordBuff = new StringBuffer();
                while (j < text.length() && ((Character.isLetter(text.charAt(j))) || (ArabicGlyphUtils.isArabicCharacter(text.charAt(j))))) {
                    wordBuff.append(text.charAt(j));
                    j++;
                }

                String word = ArabicGlyphUtils.reshapeForHTML(wordBuff.toString());
                i = j;
                textBuffer.append(word);
            }
            if (i >= text.length()) {
                break;
            } else {
                textBuffer.append(text.charAt(i));
            }
        }

        text = textBuffer.toString();

        // In normal mode, any fallback character or a phonetic block discards the reshaped text
        // and renders the raw block through textToDejavu, so the replaced flag has no effect then.
        if ((parent.getFormattedMode() == HtmlBuilder.FormattedMode.MODE_NORMAL)) {
            boolean isFall = false;
            for (i = 0; i < block.mLength; ++i)
                isFall = isFall || parent.isFallback(block.mText[i]);
            if (isFall || phonetic)
                text = textToDejavu(block);
        }

        return text;
    }

    public BlockContainer getContainer() {
        return mContainer;
    }

    /**
     * GONE shows a table as a link to its stored data; VISIBLE writes it inline as an HTML table.
     */
    public enum TableState {GONE, VISIBLE}

    protected class MetaHandler implements IMetaHandler {
        /**
         * Maps metadata tag names to HTML tags; names not listed are written unchanged.
         */
        private HashMap<String, String> tagMap = new HashMap<String, String>();
        private StringBuffer out;
        private TranslationStyledBlock currentBlock;

        public MetaHandler(StringBuffer out, TranslationStyledBlock block) {
            tagMap.put("label", "a");
            tagMap.put("link", "a");
            tagMap.put("table", "table");
            tagMap.put("img", "img");
            tagMap.put("row", "tr");
            tagMap.put("cell", "td");
            this.out = out;
            this.currentBlock = block;
        }

        @Override
        public void endTag(String tag) {
            // With tables collapsed, row and cell end tags are dropped. A table end records the
            // current block as the table's last block and lets text be written again after the
            // suppressed table body.
            if (getTableState() == TableState.GONE)
                if (tag.equalsIgnoreCase("row") || tag.equalsIgnoreCase("cell")) {
                    return;
                } else if (tag.equalsIgnoreCase("table")) {
                    tables.getCurrentTable().setLastBlock(currentBlock);
                    canCompose = true;
                }
            // The end tag of a cell skipped for an earlier rowspan is dropped once, matching the
            // start tag that was never written.
            if (tables.isSkip)
                tables.isSkip = false;
            else {
                // Closing a visible cell stops text output until the next cell starts, so text
                // between cells is not written.
                if (getTableState() == TableState.VISIBLE && getTagName(tag).equals("td"))
                    canCompose = false;
                out.append("</").append(getTagName(tag)).append('>');
            }
        }

        private String getTagName(String tag) {
            // Lower-casing with an English locale keeps the lookup independent of the device's
            // language casing rules.
            String val = tagMap.get(tag.toLowerCase(Locale.ENGLISH));
            if (val == null)
                val = tag;
            return val;
        }

        @Override
        public void startTag(String tag, HashMap<String, String> attr) {
            String word = attr.get("link");
            String label = attr.get("label");
            String dir = attr.get("dir");
            if (tag.equalsIgnoreCase("link")) {
                // A link to the entry already shown jumps to the named anchor in the page instead
                // of loading it again.
                if (word.equals(parent.getTranslateItem().getWord())) {
                    out.append("<a href=\"#" + label + "\">");
                } else {
                    out.append("<a onClick=\"javascript: window.location='");
                    int dictId;
                    try {
                        // dir values other than "0" and "2" target the dictionary's paired
                        // dictionary. Missing dir, or a null pair path, falls back to the current
                        // entry's dictionary id, and dir "2" or "3" builds an info URI instead of
                        // a link.
                        if (dir != null && !dir.equals("0") && !dir.equals("2")) {
                            dictId = parent.getDictionary().getPair().getId();
                        } else
                            dictId = parent.getTranslateItem().getDictId();
                    } catch (NullPointerException e) {
                        dictId = parent.getTranslateItem().getDictId();
                    }
                    boolean info = (dir != null && (dir.equals("2") || dir.equals("3"))) ? true : false;
                    Uri url = Start.createMetaDataUri(info ? "info" : "link", dictId, label, word);
                    out.append(url);
                    out.append("'\">");
                }
            } else if (tag.equalsIgnoreCase("label")) {
                out.append("<a name=\"" + label + "\">");
            } else if (tag.equalsIgnoreCase("table")) {
                // Collapsed tables suppress their body text and write a link to the stored table
                // data with a localized caption instead.
                if (getTableState() == TableState.GONE) {
                    canCompose = false;
                    out.append("<a onClick=\"javascript: window.location='");
                    out.append(createTableUri("table",
                            new TranslationUtils.Table(this.currentBlock)));
                    out.append("'\">");
                    out.append("<U><font color=\"#00008B\">" + parent.getContext().getString(R.string.shdd_enc_click_table) + "<BR><BR></font></U> ");
                    out.append("</a>");
                } else
                    out.append("<table width=100% border=1 cellpadding=1 cellspacing=0 rules=all frame=box bordercolor=gray>");
            } else if (tag.equalsIgnoreCase("row")) {
                counter = 0;
                tables.getCurrentTable().pos = 0;
                if (getTableState() == TableState.VISIBLE)
                    out.append("<tr>");
            } else if (tag.equalsIgnoreCase("cell")) {
                String width = attr.get("width");
                String rowspan = attr.get("rowspan");
                // counter becomes the cumulative right edge of the cell: widths 30% and 70% give
                // positions 30 and 100, which key the span and skip lookups.
                counter += Integer.valueOf(width.replace("%", ""));
                int span = tables.getRowSpan(counter);
                int skipCell = tables.getCurrentTable().getSkipCell(counter);

                // A column still covered by a rowspan from an earlier row writes no cell. The
                // remaining count drops by one, and isSkip makes the matching end tag vanish.
                if (skipCell > 0) {
                    tables.getCurrentTable().addSkipCell(counter, skipCell - 1);
                    tables.isSkip = true;
                } else {
                    // A cell spanning the full width becomes a header cell.
                    String tagT = (Integer.valueOf(width.replace("%", "")) == 100) ? "th" : "td";
                    if (getTableState() == TableState.GONE) {
                        tables.getCurrentTable().addWidth(counter);
                    } else {
                        out.append("<" + tagT + " width=\"" + width + "\" ");
                        if (rowspan != null) {
                            // The written rowspan is the given value plus one. The given value is
                            // registered as skips for this column in the rows that follow.
                            out.append("rowspan=\"" + (Integer.parseInt(rowspan) + 1) + "\" ");
                            tables.getCurrentTable().addSkipCell(counter, Integer.parseInt(rowspan));
                        }
                        if (span > 1)
                            out.append(" colspan=" + span);
                        out.append(">");
                        canCompose = true;
                    }
                }
            } else if (tag.equalsIgnoreCase("img")) {
                String url = attr.get("url");
                String id = attr.get("id");
                String tmpUrl = createImageUri("image", url, id, "img");
                Uri uri = Uri.parse(tmpUrl);

                out.append("<img style='max-width: 90%;' src=\"")
                        .append(new Uri.Builder().scheme("http")
                                .encodedAuthority(uri.getAuthority())
                                .encodedPath(uri.getPath())
                                .build().toString());
                out.append("\" onClick=\"javascript: window.location='");
                out.append(tmpUrl);
                out.append("'\">");
            }
        }
    }
}
