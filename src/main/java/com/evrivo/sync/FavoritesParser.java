/*
 * Turns a sync response into favorites words, each with its optional action.
 */
package com.evrivo.sync;

import java.util.List;

public class FavoritesParser extends HttpResponseParser {

    FavoritesParser (SyncResponseParserFactory factory){
        super(factory);
    }

    public List<IWordFaforitesSync> parse() {
        return getWords(factory.getDocument());
    }
}
