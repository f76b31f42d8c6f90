/*
 * Replaces a fixed set of accented Latin letters in a word with their plain ASCII letters.
 * removeAccent first finds the first char whose code is between 192 and 255 and returns the word
 * itself when there is none; otherwise it scans from that index and swaps each char found in
 * accentSymbols for its one-letter replacement. Characters in the range with no mapping stay as
 * they are.
 */
package com.evrivo.sound;

import java.util.HashMap;
import java.util.Map;

public class AccentRemover {
    /**
     * Inclusive bounds: codes from 192 to 255 count as accent symbols.
     */
    private static final int START_ACCENT_CODE = 192;
    private static final int END_ACCENT_CODE = 255;

    private Map<Character, String> accentSymbols;

    public AccentRemover() {
        // Only these 14 characters are replaced; others in the range pass through unchanged.
        accentSymbols = new HashMap<Character, String>();
        accentSymbols.put('\u00C0', "A");
        accentSymbols.put('\u00E0', "a");
        accentSymbols.put('\u00C8', "E");
        accentSymbols.put('\u00C9', "E");
        accentSymbols.put('\u00E8', "e");
        accentSymbols.put('\u00E9', "e");
        accentSymbols.put('\u00CC', "I");
        accentSymbols.put('\u00EC', "i");
        accentSymbols.put('\u00D2', "O");
        accentSymbols.put('\u00D3', "O");
        accentSymbols.put('\u00F2', "o");
        accentSymbols.put('\u00F3', "o");
        accentSymbols.put('\u00D9', "U");
        accentSymbols.put('\u00F9', "u");

    }

    public String removeAccent(String word) {
        // A null word throws NullPointerException at length(); a word with no char in the range
        // comes back as the same instance.
        int startCh = hasAccentSymbols(word);
        if (startCh != -1)
            return removeAccent(word, startCh);
        return word;
    }

    public int hasAccentSymbols(String word) {
        int len = word.length();
        for (int i = 0; i < len; i++) {
            // The loop steps one char at a time; for a surrogate pair codePointAt gives a value
            // above 255, so such characters never match.
            int code = word.codePointAt(i);
            if (isAccentSymbol(code))
                return i;
        }
        return -1;
    }

    private boolean isAccentSymbol(int ch) {
        return ch >= START_ACCENT_CODE && ch <= END_ACCENT_CODE;
    }

    private String removeAccent(String word, int start) {
        StringBuilder sb = new StringBuilder(word);
        int len = sb.length();
        // Every replacement is one char, so the length and the indices stay valid during the loop;
        // for example "Èra" becomes "Era".
        for (int i = start; i < len; i++) {
            if (isAccentSymbol(sb.codePointAt(i))) {
                String ch = accentSymbols.get(sb.charAt(i));
                if (ch != null) {
                    sb.replace(i, i + 1, ch);
                }
            }
        }
        return sb.toString();
    }
}
