/*
 * Turns a sync response into history words, using the shared element parsing in
 * HttpResponseParser.
 */
package com.evrivo.sync;

import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Document;

public class HistoryParser extends HttpResponseParser {

    HistoryParser(SyncResponseParserFactory factory){
        super(factory);
    }

    public List<IWordSync> parse() {
        // The parsed list is copied into a new LinkedList typed as IWordSync, because a List of
        // IWordFaforitesSync cannot be returned as a List of IWordSync directly.
        return new LinkedList<IWordSync>(getWords(factory.getDocument()));
    }

    private List<IWordSync> parseHistoryResponse(Document document) {
        return null;
    }

    private class TAGS {

        private static final String HISTORY_EL = "history_el";

        private static final String W = "w";
        private static final String BASE = "base";
        private static final String TIME = "time";
        private static final String FROM = "from";
        private static final String TO = "to";
    }

}
