package com.evrivo.almawrid.arabic_english;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.text.SpannableStringBuilder;

import com.evrivo.almawrid.arabic_english.translation.builder.SimpleSpannableBuilder;
import com.evrivo.engine.sldExceptionInternal;
import com.evrivo.engine.sldExceptionResource;
import com.evrivo.engine.sldStr;
import com.evrivo.engine.sldTranslatorListener;

public class SearchProvider extends ContentProvider {

    public static String AUTHORITY = "com.evrivo.almawrid.arabic_english";
    private static final int MAX_WORD = 20;
    private static final int MAX_CHARS = 50;

    private static final int SEARCH_SUGGEST             = 0;
    private static final int SHORTCUT_REFRESH           = 1;
    private static final UriMatcher sURIMatcher         = buildUriMatcher();
    private static final String[] COLUMNS = {"_id",
                                             SearchManager.SUGGEST_COLUMN_TEXT_1,
                                             SearchManager.SUGGEST_COLUMN_TEXT_2,
                                             SearchManager.SUGGEST_COLUMN_INTENT_DATA,
                                             SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID
                            };

    private Dictionary dictionary;
    Bundle bundle;

    private static UriMatcher buildUriMatcher() {
        UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);

        matcher.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_QUERY, SEARCH_SUGGEST);
        matcher.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_QUERY + "/*", SEARCH_SUGGEST);

        matcher.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_SHORTCUT, SHORTCUT_REFRESH);
        matcher.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_SHORTCUT + "/*", SHORTCUT_REFRESH);

        return matcher;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        switch (sURIMatcher.match(uri)) {
        case SEARCH_SUGGEST:
            return SearchManager.SUGGEST_MIME_TYPE;
        case SHORTCUT_REFRESH:
            return SearchManager.SHORTCUT_MIME_TYPE;
        default:
            throw new IllegalArgumentException("Unknown URL " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    private SimpleSpannableBuilder builder;

    @Override
    public boolean onCreate() {
        init();
        return true;
    }

    private boolean init(){
        builder = new SimpleSpannableBuilder (RegistrationHandler.getReadOnlyInstance(getContext()), getContext(),MAX_CHARS);
        sldTranslatorListener[] listeners = new sldTranslatorListener[] {builder, builder, builder};
        if (!ClientState.isLaunch()) {
            ClientState.loadFromXml(Start.getClientStatePreferences(getContext()));
        }
        StartThread startThread = new StartThread(getContext(), listeners);
        startThread.run();
        bundle = startThread.getBundle();
        if (bundle != null) {
            dictionary = bundle.getDefault();
        }

        return (dictionary == null) ? false : true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,String[] selectionArgs, String sortOrder) {
        Cursor c = null;
        if (dictionary == null) {
            if(!init())
                return c;
        }
        switch (sURIMatcher.match(uri)) {
        case SEARCH_SUGGEST:
            String query = null;
            if (uri.getPathSegments().size() > 1) {
                query = uri.getLastPathSegment().toLowerCase();
            }
            c = getMatches(query);
            break;
        case SHORTCUT_REFRESH:
            if (uri.getPathSegments().size() > 1) {
                uri.getLastPathSegment();
            }
            break;
        default:
            throw new IllegalArgumentException("Unknown URL " + uri);
        }

        return c;
    }

    private Cursor getMatches(String query) {
        MatrixCursor c = new MatrixCursor(COLUMNS);
        if ((dictionary != null) && (query != null)) {
            putWordToCursor(query, c, dictionary);
            if (dictionary.hasPair()) {
                putWordToCursor(query, c, dictionary.getPair());
            }
        }
        return c;
    }

    private void putWordToCursor(String query, MatrixCursor c, Dictionary dictionary) {
        int dict_id = dictionary.getId();
        try {
            query = query.replace("-", " ");
            Dictionary found = dictionary.getPatternFilter(query + "*");
            final int count = Math.min(found.getNumberOfWords(), MAX_WORD);
            if (count >= 1) {
                putToCursor(c, dictionary, found, 0, dict_id);
                // only the first word is listed when it matches the query exactly
                int s = sldStr.strWCmp((found.getWord(0)+"\u0000").toCharArray(), (query+"\u0000").toCharArray());
                if (s != 0) {
                    for (int i = 1; i < count; ++i) {
                        putToCursor(c, dictionary, found, i, dict_id);
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    private void putToCursor(MatrixCursor c, Dictionary dictionary, Dictionary found, int i, int dict_id) throws sldExceptionResource, sldExceptionInternal {
        String word = found.getWord(i);
        int idx = dictionary.getWordIndex(word);

        dictionary.translateWord(idx);

        SpannableStringBuilder defSpanned = builder.getSpannableResult();
        c.addRow(new Object[] { String.valueOf(i),
                             word + " (" + dictionary.getDirection().getShortForm() + ")",
                             defSpanned,
                             Uri.encode(word),
                             dict_id
                 });

    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,String[] selectionArgs) {
        return 0;
    }
}
