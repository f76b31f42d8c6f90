/*
 * Parses one markup tag string, either a closing or an opening tag, and reports it to the
 * IMetaHandler set through setHandler, which must be set before parse. An opening tag gives a
 * lowercased name and a map of attributes; a value written straight after the name, as in
 * <font="red">, is stored under the tag name itself. Tags named label and tags ending in "/>" get
 * an endTag right after startTag.
 */
package com.evrivo.almawrid.arabic_english;

import java.util.HashMap;
import java.util.Locale;

public class MetaParser {
    private IMetaHandler handler;

    public void parse(String src) {
        if (src == null || src.length() == 0 || src.charAt(0) != '<') //  every call to parse must start with an open label symbol
            return;
        int length = src.length();
        int i, j, quote;
        // A closing tag's name runs from after "</" up to the first '>' and, unlike opening tags,
        // is passed on without lowercasing.
        if (src.charAt(1) == '/') { // close tag
            handler.endTag(src.substring(2, src.indexOf('>')));
            return;
        } else { // open tag
            // Starts at index 2, so the tag name has at least one character. It ends at '=',
            // whitespace, '>' or '/'.
            for (i = 1; ++i < length &&
                    src.charAt(i) != '=' &&
                    !Character.isWhitespace(src.charAt(i)) &&
                    src.charAt(i) != '>' &&
                    src.charAt(i) != '/'
                    ;) ;
            String tag = src.substring(1, i).toLowerCase(Locale.ENGLISH);
            HashMap<String, String> attrs = new HashMap<String, String>();
            if (src.charAt(i) == '=') {
                // If the character after '=' is not a single quote, a double quote is assumed;
                // either way the value starts one character later and runs to the next matching
                // quote.
                quote = (src.charAt(++i) == '\'') ? '\'' : '\"';
                j = src.indexOf(quote, ++i);
                attrs.put(tag, src.substring(i, j));
                i = j + 1;
            }
            // For example <label x> and <br/> are both reported as start plus end at once.
            boolean nested = tag.equalsIgnoreCase("label") || src.endsWith("/>");
            // Each pass skips whitespace, reads a name up to whitespace, '=', '>' or '/', then
            // reads a quoted value if '=' follows. For <cell 30 align="left"> this gives width=30
            // and align=left.
            while (i < length) {
                for (; i < length && Character.isWhitespace(src.charAt(i)); ++i) ;
                if (i >= length) break;
                StringBuilder name = new StringBuilder();
                for (; i < length; ++i) {
                    char ch = src.charAt(i);
                    if (Character.isWhitespace(ch) || ch == '=' || ch == '>' || ch == '/') {
                        break;
                    }
                    name.append(ch);
                }
                if (i < length && src.charAt(i) == '=') {
                    quote = (src.charAt(++i) == '\'') ? '\'' : '\"';
                    j = src.indexOf(quote, ++i);
                    attrs.put(name.toString().toLowerCase(Locale.ENGLISH), src.substring(i, j));
                    i = j + 1;
                    continue;
                }
                if (name.length() > 0) {
                    if (tag.equalsIgnoreCase("cell")) {
                        attrs.put("width", name.toString());
                    } else {
                        // A bare word in any tag other than cell is stored under a key numbered by
                        // the map's current size, so in <b x> x is stored as attribute0.
                        attrs.put("attribute" + attrs.size(), name.toString().toLowerCase(Locale.ENGLISH));
                    }
                }
                if (i < length && Character.isWhitespace(src.charAt(i))) {
                    ++i;
                    continue;
                }
                // Any stop character other than whitespace, such as '>' or '/', ends the attribute
                // scan.
                break;
            }
            handler.startTag(tag, attrs);
            if (nested) {
                handler.endTag(tag);
            }
        }
    }

    public void setHandler(IMetaHandler handler) {
        this.handler = handler;
    }

    public IMetaHandler getHandler() {
        return handler;
    }
}
